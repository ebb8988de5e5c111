/*
 * Checks the Play features reached through the page bridge: Play Games and Firebase sign-in with
 * the cloud save, in-app purchases, the billing connection's retry timing, app review and flexible
 * updates. Each test sets up PlayGames, PlayBillingStore and PlayUpdateStore before start(), and
 * tearDown resets all three so that no test sees another's players, products or offers. restart()
 * closes the host and runs MainApplication.onCreate again, keeping storage. ok and error assert a
 * call's outcome and return its data or error object.
 */
package com.dordalix.solitairehomestory

import android.app.Activity
import android.os.Looper.getMainLooper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayBillingStore
import com.dordalix.solitairehomestory.host.PageHost
import com.dordalix.solitairehomestory.plugin.iap.BillingConnectionWithRetry
import com.google.android.gms.games.PlayGames
import com.google.android.play.core.appupdate.PlayUpdateStore
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class PlayJobsTest {
    /**
     * Null until start(); tearDown closes it when set and otherwise stops Koin.
     */
    private var host: PageHost? = null

    @After
    fun tearDown() {
        host?.close() ?: stopKoin()
        PlayGames.reset()
        PlayBillingStore.reset()
        PlayUpdateStore.reset()
    }

    private fun start(): PageHost = PageHost().start().also { host = it }

    /** The app's process ends and starts again: storage and the Firebase user stay. */
    private fun restart(): PageHost {
        host!!.close()
        (RuntimeEnvironment.getApplication() as MainApplication).onCreate()
        return start()
    }

    /**
     * Fails with the whole answer as the message when success is false; otherwise returns data.
     */
    private fun PageHost.ok(pluginId: String, method: String, options: JSONObject = JSONObject()) =
        call(pluginId, method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }
            .getJSONObject("data")

    private fun PageHost.error(pluginId: String, method: String, options: JSONObject = JSONObject()) =
        call(pluginId, method, options).also { assertFalse(it.toString(), it.getBoolean("success")) }
            .getJSONObject("error")

    @Test
    fun `sign-in at start goes through Play Games and Firebase, and the cloud save is restored`() {
        val first = start()
        // Sign-in runs during start, so the user is already known at the first call.
        val user = first.ok("FirebasePlayGamesAuthPlugin", "getPlatformUserId")
        assertEquals(PlayGames.PLAYER_DISPLAY_NAME, user.getString("displayName"))
        assertTrue(user.getString("avatar").contains(PlayGames.PLAYER_ID))
        assertNotEquals("null", user.getString("id"))
        // Nothing has been saved yet, so restore answers an empty object.
        assertEquals(0, first.ok("FirebasePersistencePlugin", "restore").length())
        first.ok("FirebasePersistencePlugin", "save", JSONObject("""{"saveData": {"coins": 120}}"""))

        // The Firebase user outlives the process: the next start needs no Play Games.
        PlayGames.isPlayerSignedIn = false
        val second = restart()
        // The same id, name and avatar come back after the restart, although Play Games now
        // reports no signed-in player.
        assertEquals(user.toString(), second.ok("FirebasePlayGamesAuthPlugin", "getPlatformUserId").toString())
        assertEquals(120, second.ok("FirebasePersistencePlugin", "restore").getInt("coins"))
    }

    @Test
    fun `a player not signed in is rejected`() {
        // Set before start, because the sign-in attempt runs at launch.
        PlayGames.isPlayerSignedIn = false
        val host = start()
        val error = host.error("FirebasePlayGamesAuthPlugin", "getPlatformUserId")
        assertTrue(error.toString(), error.getString("message").endsWith("FirebasePlayGameAutoLoginFailed"))
    }

    @Test
    fun `a player who cancels the access screen is rejected`() {
        PlayGames.isAccessConsentRequired = true
        val host = start()
        // The access screen was launched through an IntentSender; answering its request code with
        // RESULT_CANCELED ends the manual sign-in.
        val screen = shadowOf(host.activity).lastIntentSenderRequest!!
        shadowOf(host.activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null)
        val error = host.error("FirebasePlayGamesAuthPlugin", "getPlatformUserId")
        assertTrue(error.toString(), error.getString("message").endsWith("FirebaseManualAuthenticationFailed"))
    }

    @Test
    fun `in-app purchases load, buy, list and consume the store's products`() {
        // Only these two products exist; prices are in micros, so 2990000 is 2.99.
        PlayBillingStore.listProducts(
            """[{"productId": "coins_100", "type": "inapp", "oneTimePurchaseOfferDetails":
                {"priceAmountMicros": 2990000, "formattedPrice": "€2.99", "priceCurrencyCode": "EUR"}},
               {"productId": "coins_500", "type": "inapp", "oneTimePurchaseOfferDetails":
                {"priceAmountMicros": 9990000, "formattedPrice": "€9.99", "priceCurrencyCode": "EUR"}}]"""
        )
        val host = start()
        val iap = "InAppPurchasePlugin"
        val items = """{"items": [{"productId": "coins_100", "type": "CONSUMABLE"},
            {"productId": "unlisted", "type": "NON_CONSUMABLE"}]}"""
        // unlisted is dropped because the store has no such product, which leaves only coins_100.
        val products = host.ok(iap, "loadIAPProduct", JSONObject(items)).getJSONArray("products")
        assertEquals(1, products.length())
        val product = products.getJSONObject(0)
        // priceAmount reads 2, the whole units of 2990000 micros, while price keeps the formatted
        // text.
        assertEquals("coins_100 €2.99 2 EUR", listOf("productId", "price", "priceAmount", "priceCurrencyCode")
            .joinToString(" ") { product.getString(it) })

        val buy = JSONObject().put("productId", "coins_100")
        // Before payNextPurchase the store answers USER_CANCELED, and that code ends the error
        // message.
        assertTrue(host.error(iap, "purchaseAsync", buy).getString("message")
            .endsWith("BillingServicePurchaseError: ${BillingResponseCode.USER_CANCELED}"))
        // coins_500 is listed in the store but was not loaded above, so it is reported as not
        // available.
        assertTrue(host.error(iap, "purchaseAsync", JSONObject().put("productId", "coins_500"))
            .getString("message").endsWith("BillingServiceProductNotAvailable: coins_500"))
        // Only the next purchase is paid, so this must come right before the buy that succeeds.
        PlayBillingStore.payNextPurchase()
        val purchase = host.ok(iap, "purchaseAsync", buy)
        // Here price is the micros divided by one million: 2990000 becomes 2.99.
        assertEquals(2.99, purchase.getDouble("price"), 0.0)
        val token = purchase.getString("purchaseToken")

        // Each unconsumed entry carries the purchase's orderId as transactionID, together with its
        // token.
        val unconsumed = host.ok(iap, "getUnconsumedPurchasesAsync").getJSONArray("unconsumedPurchases")
        assertEquals(
            JSONArray().put(JSONObject().put("productId", "coins_100")
                .put("transactionID", purchase.getString("orderId")).put("purchaseToken", token)).toString(),
            unconsumed.toString()
        )
        val consume = JSONObject().put("purchaseToken", token)
        host.ok(iap, "consumePurchaseAsync", consume)
        assertTrue(PlayBillingStore.unconsumedPurchases.isEmpty())
        // Consuming the same token again fails, with ITEM_NOT_OWNED as the error code.
        assertEquals("${BillingResponseCode.ITEM_NOT_OWNED}", host.error(iap, "consumePurchaseAsync", consume).getString("code"))
    }

    @Test
    fun `the billing connection retries transient codes three times after 1, 2 and 4 s`() {
        // Retries are timed on the main looper, so the test advances its clock instead of
        // sleeping.
        val looper = shadowOf(getMainLooper())
        fun connect(vararg codes: Int): CompletableFuture<Unit> {
            // The queued codes answer the next connection attempts in order.
            PlayBillingStore.answerNextConnections(*codes)
            val client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener { _, _ -> }.enablePendingPurchases().build()
            return BillingConnectionWithRetry(client).setupConnection()
        }
        // Done after exactly ms of the main looper's time, not a millisecond earlier; gives the failure.
        fun CompletableFuture<Unit>.doneAfter(ms: Long): String? {
            // Idles to one millisecond short of the expected time and then the last millisecond,
            // which pins the delay exactly.
            looper.idleFor(Duration.ofMillis(ms - 1))
            assertFalse(isDone)
            looper.idleFor(Duration.ofMillis(1))
            assertTrue(isDone)
            // get wraps the failure in an ExecutionException, so the message of its cause holds
            // the billing code.
            return runCatching { get() }.exceptionOrNull()?.cause?.message
        }

        // One transient failure and no code left: the retry after 1 s succeeds.
        assertNull(connect(BillingResponseCode.NETWORK_ERROR).doneAfter(1000))
        // The third answer is not transient and fails at once.
        assertEquals(
            "${BillingResponseCode.BILLING_UNAVAILABLE}",
            connect(BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.ERROR,
                BillingResponseCode.BILLING_UNAVAILABLE).doneAfter(3000)
        )
        // Three transient answers use up all three retries, 1 + 2 + 4 = 7 s, and the fourth
        // answer's failure is returned.
        assertEquals(
            "${BillingResponseCode.ERROR}",
            connect(BillingResponseCode.ERROR, BillingResponseCode.NETWORK_ERROR,
                BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.ERROR).doneAfter(7000)
        )
    }

    @Test
    fun `app review resolves once the review flow has run`() {
        val host = start()
        // Counted before and after the call, because tearDown does not reset this count.
        val shown = ReviewManagerFactory.reviewFlowsShown.get()
        host.ok("AppRatingPlugin", "requestAppReview")
        assertEquals(shown + 1, ReviewManagerFactory.reviewFlowsShown.get())
    }

    @Test
    fun `an offered update starts the flexible flow once per version code`() {
        // True once start has launched the update flow's IntentSender.
        fun PageHost.updateFlowStarted() = shadowOf(activity).lastIntentSenderRequest != null
        PlayUpdateStore.offerUpdate(42)
        val first = start()
        assertTrue(first.updateFlowStarted())
        // Lets the download finish before restarting.
        first.waitFor { (PlayUpdateStore.installStatus == InstallStatus.DOWNLOADED).takeIf { it } }

        // The same version code 42 does not start the flow again after the restart.
        assertFalse(restart().updateFlowStarted())

        PlayUpdateStore.offerUpdate(43)
        // A new version code, 43, starts the flow once more.
        assertTrue(restart().updateFlowStarted())
    }
}

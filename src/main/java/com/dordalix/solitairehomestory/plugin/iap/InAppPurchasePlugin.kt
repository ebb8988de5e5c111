/*
 * Exposes Google Play billing to the Capacitor JavaScript layer. Each plugin method reads its
 * arguments from the call and hands them to one shared InAppPurchase instance. It then resolves or
 * rejects the call when the returned future completes. Only product loading calls setupConnection
 * before doing its work; purchase, consume and unconsumed-purchase lookups go straight to the
 * instance. Every failure path records the exception in Crashlytics before rejecting the call.
 */
package com.dordalix.solitairehomestory.plugin.iap

import com.android.billingclient.api.Purchase
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dordalix.solitairehomestory.plugin.iap.InAppPurchase.BillingServiceConsumeProductError
import org.json.JSONArray

@CapacitorPlugin
class InAppPurchasePlugin : Plugin() {

    /**
     * Created on first use and then kept for the life of the plugin, so every method works on the
     * same InAppPurchase and any state it holds between calls.
     */
    private val inAppPurchase by lazy {
        InAppPurchase()
    }

    @PluginMethod
    fun loadIAPProduct(call: PluginCall) {
        val data = call.data
        // The cast assumes "items" holds a JSON array; any other value throws here, before any
        // future is started.
        val items = data[PRODUCT_ITEMS] as JSONArray

        val gson: Gson = GsonBuilder().create()
        // Gson maps each element's productId and type onto RequestedItem; type must match an
        // ItemType constant name, such as "CONSUMABLE".
        val productsListStructure: List<RequestedItem> = gson.fromJson(items.toString(), Array<RequestedItem>::class.java).toList()

        val connectionFuture = inAppPurchase.setupConnection(activity)
        // thenCompose starts loading only after the connection future completes; if connecting
        // fails, loading is skipped and the failure reaches exceptionally below.
        val loadProductsFuture = connectionFuture.thenCompose { inAppPurchase.loadProductDetails(productsListStructure) }
        loadProductsFuture
            .thenAccept { products ->
                val obj = JSObject().apply {
                    // The resolved object has the shape { products: [...] }.
                    put(PRODUCTS, products.toJSArray())
                }
                call.resolve(obj)
            }
            .exceptionally {
                FirebaseCrashlytics.getInstance().recordException(it)
                call.reject(it.toString())
                // exceptionally must return a value for the chained future, so null is returned
                // after rejecting.
                null
            }
    }

    @PluginMethod
    fun purchaseAsync(call: PluginCall) {
        val data = call.data
        val productId = data[PRODUCT_ID] as String

        val purchaseFuture = inAppPurchase.purchaseProduct(activity, productId)

        purchaseFuture.whenComplete { response, e ->
            if (response != null) {
                val obj = response.toJSObject().apply {
                    // The price comes from inAppPurchase, not from the purchase response.
                    put(PRICE, inAppPurchase.getProductPrice(productId))
                }
                call.resolve(obj)
            } else {
                FirebaseCrashlytics.getInstance().recordException(e)
                call.reject(e.toString())
            }
        }
    }

    @PluginMethod
    fun consumePurchaseAsync(call: PluginCall) {
        val data = call.data
        val purchaseToken = data[PURCHASE_TOKEN] as String

        val consumeFuture = inAppPurchase.consumePurchase(purchaseToken)

        consumeFuture
            .thenAccept {
                call.resolve()
            }
            .exceptionally { e ->
                FirebaseCrashlytics.getInstance().recordException(e)
                // The billing error arrives wrapped by the future; unwrap it to report its own code
                val realException = e.cause as? BillingServiceConsumeProductError
                if (realException != null) {
                    call.reject(realException.message, realException.code)
                } else {
                    // Any failure not caused by a BillingServiceConsumeProductError is reported
                    // with the generic "unknownError" code.
                    call.reject(e.toString(), DEFAULT_ERROR_CODE)
                }
                null
            }
    }

    @PluginMethod
    fun getUnconsumedPurchasesAsync(call: PluginCall) {
        val unconsumedPurchasesFuture = inAppPurchase.fetchUnconsumedPurchases()
        unconsumedPurchasesFuture.thenAccept { purchaseRecords ->
            val mappedPurchaseRecords = mapUnconsumedPurchaseResponse(purchaseRecords)
            call.resolve(mappedPurchaseRecords)
        }.exceptionally {
            FirebaseCrashlytics.getInstance().recordException(it)
            call.reject(it.toString())
            null
        }
    }

    /**
     * Reads each purchase's raw JSON with Gson into PurchaseModel and emits { unconsumedPurchases:
     * [{ productId, transactionID, purchaseToken }, ...] }, where orderId is renamed to
     * transactionID; an empty list gives an empty array.
     */
    private fun mapUnconsumedPurchaseResponse(purchaseRecords: List<Purchase>): JSObject {
        val mappedPurchaseRecords = JSArray()
        purchaseRecords.forEach { purchase ->
            GsonBuilder().create().fromJson(purchase.originalJson, PurchaseModel::class.java).apply {
                val record = JSObject().apply {
                    put(PRODUCT_ID, productId)
                    put(TRANSACTION_ID, orderId)
                    put(PURCHASE_TOKEN, purchaseToken)
                }
                mappedPurchaseRecords.put(record)
            }
        }
        return JSObject().apply { put(UNCONSUMED_PURCHASES, mappedPurchaseRecords) }
    }

    /**
     * Keys read from and written to the JavaScript call data, plus the fallback reject code.
     */
    companion object {
        const val PRODUCT_ITEMS = "items"
        const val PRODUCT_ID = "productId"
        const val PRODUCTS = "products"
        const val TRANSACTION_ID = "transactionID"
        const val UNCONSUMED_PURCHASES = "unconsumedPurchases"
        const val PRICE = "price"
        const val PURCHASE_TOKEN = "purchaseToken"
        const val DEFAULT_ERROR_CODE = "unknownError"
    }
}

// Stand-in for AndroidX FragmentManager: wraps the platform's android.app.FragmentManager.
package androidx.fragment.app

/**
 * Has none of the AndroidX FragmentManager methods, such as beginTransaction.
 */
@Suppress("DEPRECATION")
class FragmentManager internal constructor(
    internal val platformManager: android.app.FragmentManager
)

// Stand-in for AndroidX DialogFragment: the platform's DialogFragment, shown through the AndroidX
// FragmentManager stand-in.
package androidx.fragment.app

@Suppress("DEPRECATION")
open class DialogFragment : android.app.DialogFragment() {
    fun show(manager: FragmentManager, tag: String?) {
        show(manager.platformManager, tag)
    }
}

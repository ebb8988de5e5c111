// Stand-in for AndroidX ViewCompat and OnApplyWindowInsetsListener: an insets listener on the
// platform's View.
package androidx.core.view

import android.view.View

fun interface OnApplyWindowInsetsListener {
    fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat
}

object ViewCompat {
    @JvmStatic
    fun setOnApplyWindowInsetsListener(v: View, listener: OnApplyWindowInsetsListener?) {
        if (listener == null) {
            v.setOnApplyWindowInsetsListener(null)
            return
        }
        v.setOnApplyWindowInsetsListener { view, insets ->
            listener.onApplyWindowInsets(view, WindowInsetsCompat.toWindowInsetsCompat(insets))
                .toWindowInsets()
        }
    }
}

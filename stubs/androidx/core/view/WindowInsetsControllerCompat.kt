// Stand-in for AndroidX WindowInsetsControllerCompat: hands on to the window's platform
// WindowInsetsController (API 30+).
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

/**
 * Lacks show and the light-bar setters that AndroidX offers.
 */
class WindowInsetsControllerCompat(
    private val window: Window,
    @Suppress("UNUSED_PARAMETER") view: View
) {

    var systemBarsBehavior: Int
        get() = window.insetsController?.systemBarsBehavior
            ?: WindowInsetsController.BEHAVIOR_DEFAULT
        set(value) {
            window.insetsController?.systemBarsBehavior = value
        }

    fun hide(types: Int) {
        window.insetsController?.hide(types)
    }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE =
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

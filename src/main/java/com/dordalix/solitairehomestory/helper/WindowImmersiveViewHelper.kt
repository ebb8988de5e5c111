/*
 * Puts a window into full-screen immersive mode by hiding the system bars, which can then be
 * swiped back into view for a moment. One path uses the AndroidX compat controller and hides the
 * bars again every time insets are applied. The other hides them once, using the platform
 * controller on API 30 and later or the legacy visibility flags on older versions.
 */
package com.dordalix.solitairehomestory.helper

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

fun Window.enableImmersiveViewForWindow() {
    // Enabling immersive mode
    val insetsController = WindowCompat.getInsetsController(this, decorView)

    // Swiping from the screen edge shows the system bars temporarily.
    insetsController.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    // Hiding again on each insets dispatch keeps the bars hidden after later inset changes. The
    // view's own insets handling then runs and produces the result.
    decorView.setOnApplyWindowInsetsListener { view, windowInsets ->
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        view.onApplyWindowInsets(windowInsets)
    }
}

fun Window.hideSystemBar() {
    val controller = decorView
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowInsetsController = controller.windowInsetsController
        // The controller is nullable, so both calls are skipped when it is absent.
        windowInsetsController?.hide(WindowInsets.Type.systemBars())
        windowInsetsController?.systemBarsBehavior =
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
        // With IMMERSIVE_STICKY, a navigation bar shown by swiping hides itself again without app
        // code.
        @Suppress("DEPRECATION")
        controller.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
    }
}

fun View.applyPadding() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        view.setPadding(
            view.paddingLeft,
            view.paddingTop,
            view.paddingRight,
            view.paddingBottom
        )
        // The insets are returned unconsumed, so they still pass on to the view's children.
        insets
    }
}

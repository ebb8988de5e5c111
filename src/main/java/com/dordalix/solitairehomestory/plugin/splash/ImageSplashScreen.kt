/*
 * Shows a drawable splash image and hides it with timed alpha animations. configure must run
 * before hide, since hide reads both lateinit views. hide fades the image over FADE_MS, then
 * removes it from layout and starts the overlay animation.
 */
package com.dordalix.solitairehomestory.plugin.splash

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import com.dordalix.solitairehomestory.R

class ImageSplashScreen {

    companion object {
        const val FADE_MS = 500L
    }

    /**
     * Unset until configure; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var imageView: ImageView
    lateinit var webViewOverlay: View

    fun configure(imageView: ImageView, webViewOverlay: View) {
        this.webViewOverlay = webViewOverlay
        this.imageView = imageView
        this.imageView.setImageResource(R.drawable.splash_screen)
    }

    fun hide() {
        // Create first fade in animation that fades into the WebView
        val webViewFadeIn = AlphaAnimation(1.0f, 0.0f).apply {
            duration = FADE_MS
            // fillAfter keeps the overlay at the animation's final alpha instead of snapping back.
            fillAfter = true
        }

        // First fade out the splash screen
        val imageViewFadeOut = AlphaAnimation(1.0f, 0.0f).apply {
            duration = FADE_MS
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    // Once splash screen is hidden, fade in the WebView
                    imageView.visibility = View.GONE
                    webViewOverlay.startAnimation(webViewFadeIn)
                }
            })
        }

        imageView.startAnimation(imageViewFadeOut)
    }
}

// Stand-in for AndroidX WindowInsetsCompat: wraps the platform's WindowInsets and its Type masks.
package androidx.core.view

import android.view.WindowInsets

class WindowInsetsCompat private constructor(private val insets: WindowInsets) {

    fun toWindowInsets(): WindowInsets = insets

    class Type private constructor() {
        companion object {
            @JvmStatic
            fun systemBars(): Int = WindowInsets.Type.systemBars()
        }
    }

    companion object {
        @JvmStatic
        fun toWindowInsetsCompat(insets: WindowInsets) = WindowInsetsCompat(insets)
    }
}

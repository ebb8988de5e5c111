// Stand-in for AndroidX FragmentActivity: its fragment manager hands on to the platform's.
package androidx.fragment.app

import androidx.activity.ComponentActivity

open class FragmentActivity : ComponentActivity() {
    @Suppress("DEPRECATION")
    val supportFragmentManager: FragmentManager by lazy { FragmentManager(fragmentManager) }
}

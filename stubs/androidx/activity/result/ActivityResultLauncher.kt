// Stand-in for AndroidX ActivityResultLauncher and ActivityResultCallback: starts a registered
// contract, and receives its parsed result.
package androidx.activity.result

/**
 * Has only launch(input); AndroidX also has unregister and launch with options.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

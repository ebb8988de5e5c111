// Stand-in for the Firebase core app: holds the application context and the app's own instance of
// each Firebase part, made anew when a new application initializes it.
package com.google.firebase

import android.content.Context
import android.util.Log

class FirebaseApp private constructor(val applicationContext: Context) {

    private val components = mutableMapOf<Class<*>, Any>()

    /**
     * The instance of one Firebase part that belongs to this app, made on first use.
     */
    internal fun <T : Any> component(type: Class<T>, create: () -> T): T =
        synchronized(components) { type.cast(components.getOrPut(type, create)) }

    companion object {
        @Volatile
        private var default: FirebaseApp? = null

        /**
         * Returns the default app of this application; a new application (a new process on a
         * device) gets a new app.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            // The real initializeApp reads options from the app's resources and gives null without
            // them; here null never comes, and a different application replaces the default.
            val application = context.applicationContext ?: context
            synchronized(this) {
                default?.takeIf { it.applicationContext === application }?.let { return it }
                Log.i("FirebaseApp", "Default FirebaseApp initialized")
                return FirebaseApp(application).also { default = it }
            }
        }

        /**
         * The default app, or a new one for this context's application if none is initialized.
         */
        internal fun getOrInitialize(context: Context): FirebaseApp = default ?: initializeApp(context)!!

        @JvmStatic
        fun getInstance(): FirebaseApp =
            default ?: throw IllegalStateException(
                "Default FirebaseApp is not initialized in this process. " +
                    "Make sure to call FirebaseApp.initializeApp(Context) first."
            )
    }
}

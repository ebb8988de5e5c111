// Stand-in for Capacitor's @CapacitorPlugin: marks a plugin class; name is its id (empty: the
// class's simple name).
package com.getcapacitor.annotation

/**
 * Only name here, while Capacitor's annotation also has permissions.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String = "")

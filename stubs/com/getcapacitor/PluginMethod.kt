// Stand-in for Capacitor's @PluginMethod: marks a plugin method the page may call.
package com.getcapacitor

/**
 * Takes no returnType, unlike Capacitor's annotation.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod

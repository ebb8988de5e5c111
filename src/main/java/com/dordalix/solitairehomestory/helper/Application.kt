/*
 * Tells whether the app's manifest marks it as debuggable.
 */
package com.dordalix.solitairehomestory.helper

import android.app.Application
import android.content.pm.ApplicationInfo

fun Application.isDebuggable() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

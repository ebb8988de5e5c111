// Stand-in for Google Play services CommonStatusCodes: the status codes the app compares against.
package com.google.android.gms.common.api

object CommonStatusCodes {
    const val SIGN_IN_REQUIRED = 4
}

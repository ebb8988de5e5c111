// Stand-in for the User Messaging Platform form error: why consent could not be requested or shown.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String) {
    object ErrorCode {
        const val INTERNAL_ERROR = 1
        const val INVALID_OPERATION = 3
    }
}

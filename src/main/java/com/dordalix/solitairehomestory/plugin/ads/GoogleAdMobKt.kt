package com.dordalix.solitairehomestory.plugin.ads

import com.getcapacitor.JSObject
import com.google.android.gms.ads.rewarded.RewardItem

/**
 * Builds a Capacitor JSObject with the keys amount and type.
 */
internal fun RewardItem.toJSObject(): JSObject {
    return JSObject().apply {
        put("amount", this@toJSObject.amount)
        put("type", this@toJSObject.type)
    }
}

package com.dordalix.solitairehomestory.plugin.remoteConfig.impl

import com.getcapacitor.JSObject
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

fun Map<String, FirebaseRemoteConfigValue>.toJSObject(): JSObject {
    var jsObject = JSObject()
    for (remoteConfigVariable in this) {
        jsObject.put(remoteConfigVariable.key, remoteConfigVariable.value.asString())
    }
    return jsObject
}

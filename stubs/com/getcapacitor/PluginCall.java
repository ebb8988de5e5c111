// Stand-in for Capacitor's PluginCall: one call from the page with its options, answered through
// the bridge.
package com.getcapacitor;

import android.util.Log;

public class PluginCall {

    private final Bridge bridge;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;

    public PluginCall(
        Bridge bridge, String pluginId, String callbackId, String methodName, JSObject data
    ) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        return data.getBoolean(name, defaultValue);
    }

    public JSObject getObject(String name) {
        return data.getJSObject(name);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        bridge.sendToPage(answer().put("success", true).put("data", data));
    }

    public void reject(String message) {
        reject(message, (String) null);
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject().put("message", message).put("code", code);
        bridge.sendToPage(answer().put("success", false).put("error", error));
    }

    public void reject(String message, Exception exception) {
        Log.e("Capacitor/Plugin", message, exception);
        reject(message, (String) null);
    }

    private JSObject answer() {
        return new JSObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName);
    }
}

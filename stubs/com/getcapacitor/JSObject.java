// Stand-in for Capacitor's JSObject: a JSONObject whose getters answer null for a missing key and
// whose put returns itself.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public JSObject(JSONObject obj, String[] names) throws JSONException {
        super(obj, names);
    }

    public static JSObject fromJSONObject(JSONObject obj) throws JSONException {
        List<String> keys = new ArrayList<>();
        Iterator<String> keysIter = obj.keys();
        while (keysIter.hasNext()) {
            keys.add(keysIter.next());
        }
        return new JSObject(obj, keys.toArray(new String[0]));
    }

    @Override
    public String getString(String key) {
        // In this stub, a number or boolean stored under the key gives null, unlike Capacitor's
        // JSObject, which returns its text form through JSONObject.getString.
        Object value = opt(key);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        // In this stub, the strings "true" and "false" give defaultValue, unlike Capacitor, whose
        // call to JSONObject.getBoolean reads them as booleans.
        Object value = opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getJSObject(String key) {
        Object value = opt(key);
        if (value instanceof JSONObject) {
            try {
                return fromJSONObject((JSONObject) value);
            } catch (JSONException ex) {
                return null;
            }
        }
        return null;
    }

    @Override
    public JSObject put(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
            // not reachable for a boolean
        }
        return this;
    }

    @Override
    public JSObject put(String key, int value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
            // not reachable for an int
        }
        return this;
    }

    @Override
    public JSObject put(String key, long value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
            // not reachable for a long
        }
        return this;
    }

    @Override
    public JSObject put(String key, double value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
            // NaN and infinities are left out
        }
        return this;
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
            // NaN and infinities are left out
        }
        return this;
    }

    public JSObject put(String key, String value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
            // not reachable for a string
        }
        return this;
    }
}

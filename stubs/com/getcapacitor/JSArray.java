// Stand-in for Capacitor's JSArray: the JSONArray plugins hand back to the page.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {

    public JSArray() {
        super();
    }
}

/*
 * Wraps an org.json JSONObject so callers can build or parse JSON without checked exceptions,
 * chaining put calls and reading back either the text or the wrapped object.
 */
package org.cocos2dx.lib.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class BadamJsonObject {

    private JSONObject jsonObject;

    public BadamJsonObject() {
        jsonObject = new JSONObject();
    }

    public BadamJsonObject(String str) {
        try {
            // A parse failure is printed and replaced by an empty object, so the field is never
            // null.
            jsonObject = new JSONObject(str);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = new JSONObject();
        }
    }

    public <T> BadamJsonObject put(String key, T value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String string() {
        return jsonObject.toString();
    }

    public JSONObject value() {
        return jsonObject;
    }
}

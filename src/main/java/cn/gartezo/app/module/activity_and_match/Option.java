/*
 * Holds a label and a value read from a JSON object with optString.
 */
package cn.gartezo.app.module.activity_and_match;

import org.json.JSONObject;

final class Option {
    public String label;
    public String value;

    public Option(JSONObject obj) {
        label = obj.optString("label");
        value = obj.optString("value");
    }
}

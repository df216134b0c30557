// Stand-in for the Umeng push SDK (com.umeng.message) entity.UMessage: a push message read from its JSON,
// {"body":{"title":..., "text":..., "custom":...}, ...}.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {

    public String title;
    public String text;
    public String custom;

    public UMessage(JSONObject json) throws JSONException {
        JSONObject body = json.getJSONObject("body");
        this.title = body.optString("title");
        this.text = body.optString("text");
        this.custom = body.optString("custom");
    }
}

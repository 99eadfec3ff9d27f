// Stand-in for the JieLi DV-control SDK's device notification (stubs/, written for this project, not
// the vendor's code). On the wire a notification is one JSON line:
// {"topic":..,"errorType":N,"params":{..}}; errorType 0 means no error (see Code).
package com.jieli.lib.dv.control.json.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NotifyInfo {
    private final String topic;
    private final int errorType;
    private final Map<String, String> params;

    public NotifyInfo(String topic, int errorType, Map<String, String> params) {
        this.topic = topic;
        this.errorType = errorType;
        this.params = params;
    }

    public static NotifyInfo fromJson(String line) throws JSONException {
        JSONObject o = new JSONObject(line);
        Map<String, String> params = new LinkedHashMap<>();
        JSONObject p = o.optJSONObject("params");
        if (p != null) {
            Iterator<String> keys = p.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, p.getString(key));
            }
        }
        return new NotifyInfo(o.optString("topic"), o.optInt("errorType"), params);
    }

    public String toJson() {
        try {
            return new JSONObject().put("topic", topic).put("errorType", errorType)
                    .put("params", new JSONObject(params)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTopic() {
        return topic;
    }

    public int getErrorType() {
        return errorType;
    }

    public Map<String, String> getParams() {
        return params;
    }
}

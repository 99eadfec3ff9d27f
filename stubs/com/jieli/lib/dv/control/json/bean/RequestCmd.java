// Stand-in for the JieLi DV-control SDK's request command (stubs/, written for this project, not the
// vendor's code). On the wire a command is one JSON line: {"topic":..,"op":..,"params":{..}}.
package com.jieli.lib.dv.control.json.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestCmd {
    private String topic;
    private String operation;
    protected final Map<String, String> params = new LinkedHashMap<>();

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String toJson() {
        try {
            return new JSONObject().put("topic", topic).put("op", operation)
                    .put("params", new JSONObject(params)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

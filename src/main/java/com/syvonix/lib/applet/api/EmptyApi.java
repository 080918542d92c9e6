package com.syvonix.lib.applet.api;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * Answers no event; stands in where an api is needed but none is registered.
 */
public class EmptyApi extends BaseApi {

    public EmptyApi() {
        // There is no context, so getContext() returns null for this api.
        super(null);
    }

    @Override
    public String[] apis() {
        // An empty list, so no event name ever maps to this api.
        return new String[0];
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
    }
}

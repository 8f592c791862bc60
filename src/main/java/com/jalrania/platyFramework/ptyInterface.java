package com.jalrania.platyFramework;

import org.json.JSONObject;

/**
 * Callbacks for the framework's server calls: each receives the server's JSON reply.
 */
public interface ptyInterface {
    interface OnSuccess {
        void onSuccess(JSONObject json);
    }

    interface OnFail {
        void onFail(JSONObject json);
    }
}

// Stand-in for the VK SDK's VKResponse (not rebuilt: VK sign-in is a sign-in service).
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    /** The answer's JSON. */
    public final JSONObject json;

    VKResponse(JSONObject json) {
        this.json = json;
    }
}

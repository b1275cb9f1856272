// Stand-in for the VK SDK's VKApiUsers (not rebuilt: VK sign-in is a sign-in service).
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKRequest;

public class VKApiUsers {

    /** users.get for the signed-in user */
    public VKRequest get() {
        // A bare VKRequest here; the VK SDK builds a users.get request.
        return new VKRequest();
    }
}

// Stand-in for the VK SDK's VKCallback (not rebuilt: VK sign-in is a sign-in service).
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
    void onResult(RESULT res);

    void onError(VKError error);
}

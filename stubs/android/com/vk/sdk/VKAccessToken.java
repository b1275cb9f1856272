// Stand-in for the VK SDK's VKAccessToken (not rebuilt: VK sign-in is a sign-in service).
package com.vk.sdk;

public class VKAccessToken {
    /** The account's e-mail, null when the account has none. */
    public final String email;

    /**
     * Only the e-mail, with no token string or user id, unlike the real token.
     */
    VKAccessToken(String email) {
        this.email = email;
    }
}

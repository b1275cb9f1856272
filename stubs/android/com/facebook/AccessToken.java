// Stand-in for the Facebook SDK's AccessToken (not rebuilt: Facebook sign-in is a sign-in service).
package com.facebook;

/** The signed-in account; a me request answers with it. */
public final class AccessToken {
    final String userId;
    final String name;
    final String email;

    /**
     * Unlike the SDK's token, this one holds a name and e-mail but no token string.
     */
    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }
}

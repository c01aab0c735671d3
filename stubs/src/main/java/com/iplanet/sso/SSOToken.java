/*
 * Stand-in for the sign-in service's SSOToken, which is not available: the token of a signed-in
 * session.
 */
package com.iplanet.sso;

public class SSOToken {
    private String tokenID = null;

    SSOToken(String tokenID) {
        this.tokenID = tokenID;
    }

    public String getTokenID() {
        return tokenID;
    }
}

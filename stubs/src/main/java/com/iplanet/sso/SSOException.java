/*
 * Stand-in for the sign-in service's SSOException, which is not available: the request has no
 * signed-in session.
 */
package com.iplanet.sso;

public class SSOException extends Exception {

    public SSOException(String msg) {
        super(msg);
    }
}

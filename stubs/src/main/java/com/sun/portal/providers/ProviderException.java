/*
 * Stand-in for the portal desktop's ProviderException, which is not available: a channel
 * provider failed.
 */
package com.sun.portal.providers;

public class ProviderException extends Exception {

    public ProviderException(String msg) {
        super(msg);
    }
}

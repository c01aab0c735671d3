/*
 * Stand-in for the portal desktop's ProviderContextException, which is not available: the
 * desktop context could not answer, for example for a template that does not exist.
 */
package com.sun.portal.providers.context;

public class ProviderContextException extends Exception {

    public ProviderContextException(String msg) {
        super(msg);
    }
}

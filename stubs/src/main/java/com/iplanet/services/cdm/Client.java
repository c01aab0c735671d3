/*
 * Stand-in for the client detection service's Client, which is not available: the device type
 * that a page is rendered for.
 */
package com.iplanet.services.cdm;

public class Client {
    private String clientType = null;

    public Client(String clientType) {
        this.clientType = clientType;
    }
}

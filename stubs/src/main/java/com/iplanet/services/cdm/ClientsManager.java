/*
 * Stand-in for the client detection service's ClientsManager, which is not available.
 */
package com.iplanet.services.cdm;

public class ClientsManager {

    /**
     * @return the Client for a client type name
     */
    public static Client getInstance(String clientType) {
        return new Client(clientType);
    }
}

/*
 * Stand-in for the sign-in service's SSOTokenManager, a sign-in service that is not available:
 * the request's HTTP session counts as signed in.
 */
package com.iplanet.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SSOTokenManager {
    private static SSOTokenManager manager = new SSOTokenManager();

    public static SSOTokenManager getInstance() {
        return manager;
    }

    /**
     * @return a token for the request's HTTP session
     * @exception SSOException when the request has no session
     */
    public SSOToken createSSOToken(HttpServletRequest request) throws SSOException {
        HttpSession session = request.getSession(false);
        if (session == null) {
            throw new SSOException("SSOTokenManager: the request has no session");
        }
        return new SSOToken(session.getId());
    }
}

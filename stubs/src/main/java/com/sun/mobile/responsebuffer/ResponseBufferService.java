/*
 * Stand-in for the response buffer service, which is not available. It keeps one entry, with its
 * Cache, per token and request URL, in memory.
 */
package com.sun.mobile.responsebuffer;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class ResponseBufferService {
    private static ResponseBufferService service = new ResponseBufferService();
    private Hashtable<String, ResponseBufferEntry> entries = new Hashtable<>();

    public static ResponseBufferService getInstance() {
        return service;
    }

    /**
     * @return the entry for the token and URL, made on first use
     */
    public synchronized ResponseBufferEntry createEntry(SSOToken token, String url,
                                                        HttpServletRequest request)
        throws SSOException {
        String key = token.getTokenID() + " " + url;
        ResponseBufferEntry entry = entries.get(key);
        if (entry == null) {
            entry = new ResponseBufferEntry();
            entries.put(key, entry);
        }
        return entry;
    }
}

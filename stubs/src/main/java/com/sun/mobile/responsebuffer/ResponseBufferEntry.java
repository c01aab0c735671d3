/*
 * Stand-in for the response buffer's ResponseBufferEntry, which is not available: what is
 * buffered for one signed-in session and request URL.
 */
package com.sun.mobile.responsebuffer;

import com.aligo.util.Cache;

public class ResponseBufferEntry {
    private Cache cache = new Cache();

    public Cache getCache() throws StaleResponseBufferDataException {
        return cache;
    }
}

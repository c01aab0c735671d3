/*
 * Stand-in for the mobile rendering engine, a renderer that is not available. It does not adapt
 * markup to the client: a full page comes back as the markup inside an html document, a fragment
 * as the markup inside a div, so that a reader can tell which was asked.
 */
package com.aligo.portal.wireless.services.rendering;

import com.aligo.engine.Content;
import com.aligo.util.Cache;
import com.iplanet.services.cdm.Client;

public class RenderingEngine {
    private Cache cache = null;
    private String name = null;

    RenderingEngine(Cache cache, String name) {
        this.cache = cache;
        this.name = name;
    }

    /**
     * @param markup    the channel's markup
     * @param client    the client to render for
     * @param cache     whether the rendered page is kept in the engine's cache
     * @param reserved  not used by the stand-in
     * @param fragment  whether a fragment rather than a full page is wanted
     */
    public Content renderContent(String markup, Client client, boolean cache,
                                 boolean reserved, boolean fragment) throws RenderingException {
        String rendered = fragment ? "<div>" + markup + "</div>"
                                   : "<html><body>" + markup + "</body></html>";
        if (cache && this.cache != null) {
            this.cache.put(name, rendered);
        }
        return new Content(rendered);
    }
}

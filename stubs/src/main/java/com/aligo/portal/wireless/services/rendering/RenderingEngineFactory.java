/*
 * Stand-in for the mobile rendering engine's RenderingEngineFactory, which is not available.
 */
package com.aligo.portal.wireless.services.rendering;

import com.aligo.util.Cache;

public class RenderingEngineFactory {
    private static RenderingEngineFactory factory = new RenderingEngineFactory();

    public static RenderingEngineFactory getInstance() {
        return factory;
    }

    /**
     * @param cache  where pages rendered with caching on are kept, or null for none
     * @param name   the channel whose markup the engine renders
     */
    public RenderingEngine getEngine(Cache cache, String name) {
        return new RenderingEngine(cache, name);
    }
}

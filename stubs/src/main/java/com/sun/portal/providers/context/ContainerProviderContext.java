/*
 * Stand-in for the portal desktop's ContainerProviderContext, which is not available: a
 * ProviderContext that also knows how channels are nested in containers.
 */
package com.sun.portal.providers.context;

import com.sun.portal.providers.ProviderException;
import com.sun.portal.providers.jsp.JSPProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ContainerProviderContext extends ProviderContext {

    /**
     * @return the provider of the channel, created and initialised on first use
     */
    JSPProvider getProvider(HttpServletRequest request, String container, String channel)
        throws ProviderException;

    /**
     * @return the name of the container that holds the channel, or null for a top-level channel
     */
    String getParentContainerName(String channel);

    /**
     * @return the content of the channel, from its provider
     */
    StringBuffer getContent(HttpServletRequest request, HttpServletResponse response,
                            String container, String channel) throws ProviderException;
}

/*
 * Stand-in for the portal desktop's JSPSingleContainerProvider, which is not available: a
 * container that shows one channel, the one named by its selectedChannel property.
 */
package com.sun.portal.providers.containers.jsp.single;

import com.sun.portal.providers.ProviderException;
import com.sun.portal.providers.containers.ContainerProvider;
import com.sun.portal.providers.context.ContainerProviderContext;
import com.sun.portal.providers.jsp.JSPProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSPSingleContainerProvider extends JSPProvider implements ContainerProvider {

    public StringBuffer getContent(HttpServletRequest request, HttpServletResponse response)
        throws ProviderException {
        return ((ContainerProviderContext) getProviderContext()).getContent(request, response,
            getName(), getStringProperty("selectedChannel"));
    }

    public StringBuffer getEdit(HttpServletRequest request, HttpServletResponse response)
        throws ProviderException {
        return ((ContainerProviderContext) getProviderContext()).getProvider(request,
            getName(), getStringProperty("selectedChannel")).getEdit(request, response);
    }
}

/*
 * Makes a single JSP channel pass its content and edit markup through RenderingUtil, and looks up
 * JSP files by the client-path template rules defined there. Unlike the rendering container, it
 * lets rendering errors reach the caller as ProviderException. Template lookup failures are logged
 * before being rethrown.
 */
package com.sun.portal.wireless.providers.rendering;

import com.sun.portal.providers.ProviderException;
import com.sun.portal.providers.context.ContainerProviderContext;
import com.sun.portal.providers.context.ProviderContext;
import com.sun.portal.providers.context.ProviderContextException;
import com.sun.portal.providers.jsp.JSPProvider;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSPRenderingProvider extends JSPProvider {

    public void init(String name, HttpServletRequest request)
            throws ProviderException {
        super.init(name, request);
    }

    public StringBuffer getContent(HttpServletRequest request,
            HttpServletResponse response) throws ProviderException {
        StringBuffer sb = super.getContent(request, response);
        // RenderingUtil.renderContent decides whether this markup is rendered here, left for a
        // rendering parent container, or left raw for a client path starting with /aml or aml.
        return renderContent(request, sb);
    }

    public StringBuffer getEdit(HttpServletRequest request,
            HttpServletResponse response) throws ProviderException {
        StringBuffer sb = super.getEdit(request, response);
        // The edit markup is rendered or returned unchanged according to the shouldRender and
        // isTopLevel request attributes that renderEditContent reads.
        return renderEditContent(request, sb);
    }

    protected StringBuffer renderContent(HttpServletRequest request,
            StringBuffer sb) throws ProviderException {
        ContainerProviderContext cpc = (ContainerProviderContext)
            getProviderContext();
        return RenderingUtil.renderContent(request, cpc, getName(), sb);
    }

    protected StringBuffer renderEditContent(HttpServletRequest request,
            StringBuffer sb) throws ProviderException {
        ContainerProviderContext cpc = (ContainerProviderContext)
            getProviderContext();
        return RenderingUtil.renderEditContent(request, cpc, getName(), sb);
    }

    protected File getMostSpecificJSPPath(ProviderContext pc, String name,
        String file) throws ProviderException {
        File jspPath = null;
        try {
            jspPath = RenderingUtil.getTemplateMostSpecificPath(
                (ContainerProviderContext)pc, name, file);
        } catch (ProviderContextException e) {
            // The exception is logged with its stack trace here, because the rethrown
            // ProviderException carries only the message.
            pc.debugError("JSPRenderingProvider.getMostSpecificJSPPath(): ", e);
            throw new ProviderException(e.getMessage());
        }
        return jspPath;
    }

    public File getExistingJSPPath(ProviderContext pc, String name,
        String file) throws ProviderException {
        File jspPath = null;
        try {
            jspPath = RenderingUtil.getTemplatePath(
                (ContainerProviderContext)pc, name, file);
        } catch (ProviderContextException e) {
            pc.debugError("JSPRenderingProvider.getExistingJSPPath(): ", e);
            throw new ProviderException(e.getMessage());
        }
        return jspPath;
    }
}

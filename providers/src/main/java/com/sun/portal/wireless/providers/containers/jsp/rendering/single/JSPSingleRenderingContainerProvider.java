/*
 * Wraps a single-channel JSP container so that its content and edit markup pass through the shared
 * rendering helpers before leaving the provider. getContent and getEdit take the markup built by
 * the parent class and hand it to renderContent or renderEditContent. On any Throwable they fall
 * back to handleException, which serves either a configured error channel or a default error page
 * from the resource bundle. init loads that bundle, so it must run before handleException. JSP
 * file lookups follow the client-path template rules in RenderingUtil.
 */
package com.sun.portal.wireless.providers.containers.jsp.rendering.single;

import com.sun.portal.providers.ProviderException;
import com.sun.portal.providers.containers.jsp.single.JSPSingleContainerProvider;
import com.sun.portal.providers.context.ContainerProviderContext;
import com.sun.portal.providers.context.ProviderContext;
import com.sun.portal.providers.context.ProviderContextException;
import com.sun.portal.wireless.providers.containers.rendering.RenderingContainerProvider;
import com.sun.portal.wireless.providers.rendering.RenderingUtil;

import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSPSingleRenderingContainerProvider
    extends JSPSingleContainerProvider
    implements RenderingContainerProvider {

    /**
     * Name of the provider property whose value is the channel shown in place of a failed render;
     * when it is empty, the bundle's default error page is used instead.
     */
    public static final String ERROR_CHANNEL = "errorChannel";
    
    /**
     * Loaded in init and read only by handleException, for the defaultError key.
     */
    private ResourceBundle bundle = null;

    public void init(String name, HttpServletRequest request)
            throws ProviderException {
	super.init(name, request);
        // Loaded once per instance; a later init call keeps the bundle already held.
        if (bundle == null) {
            bundle = getResourceBundle();
        }
    }

    public StringBuffer getContent(HttpServletRequest request,
            HttpServletResponse response) throws ProviderException {
        StringBuffer sb = null;
        // Any Throwable, including a ProviderException from the rendering step, is logged and
        // turned into error output instead of reaching the caller.
        try {
	    sb = super.getContent(request, response);
            sb = renderContent(request, sb);
            return sb;
        } catch (Throwable t) {
            getProviderContext().debugError(getClass().getName() + ".getContent(): ", t);
            return handleException(request, response);
        }
    }

    public StringBuffer getEdit(HttpServletRequest request,
            HttpServletResponse response) throws ProviderException {
        // Both flags are cleared under this channel's name before the JSP runs, so the selected
        // channel leaves its edit markup to this container; renderEditContent then sets them and
        // renders the whole as a top-level page.
        request.setAttribute(getName() + ".shouldRender", Boolean.FALSE);
        request.setAttribute(getName() + ".isTopLevel", Boolean.FALSE);
        StringBuffer sb = null;
        try {
	    sb = super.getEdit(request, response);
            sb = renderEditContent(request, sb);
            return sb;
        } catch (Throwable t) {
            getProviderContext().debugError(getClass().getName() + ".getEdit(): ", t);
            return handleException(request, response);
        }
    }
    
    /* Handle exceptions using error channel property. */
    protected StringBuffer handleException(HttpServletRequest request,
            HttpServletResponse response) {
        StringBuffer sb = null;
        ContainerProviderContext cpc = (ContainerProviderContext)getProviderContext();
        String defErrMsg = getClass().getName() +
               ".handleException(): Error while reading error page." +
                     " Defaulting to base error page";
        String defErrPg = null;
        // A missing defaultError key yields an empty default page rather than an exception.
        try {
            defErrPg = bundle.getString("defaultError");
        } catch (MissingResourceException mre) {
               defErrPg = "";
        }
        if (defErrPg == null) {
            defErrPg = "";
        }
        try {
            String errorCh = getStringProperty(ERROR_CHANNEL);
            // With no error channel configured, the default page is rendered as a full cached page
            // (cache true, fragment false).
            if (errorCh == null || errorCh.length() == 0) {
                cpc.debugError(defErrMsg);
                sb = new StringBuffer(defErrPg);
                sb = RenderingUtil.doRender(request, cpc, getName(), sb, true, false);
            } else {
                // The configured channel's own content becomes the whole error output, fetched
                // through the container context.
                sb = cpc.getContent(request, response, null, errorCh);
            }
        } catch (Throwable t) {
            // If we got here, we ran into problems rendering the error.
            cpc.debugError(defErrMsg, t);
            sb = new StringBuffer(defErrPg);
            // The fallback render can fail as well; in that case the default page text is returned
            // as it stands, unrendered.
            try {
                sb = RenderingUtil.doRender(request, cpc, getName(), sb, true, false);
            } catch (Throwable t1 ) {
                cpc.debugError("JSPSingleRenderingContainerProvider.handleException Error while rendering Error page."
                            + " Returning  original string buffer ", t1);
                return sb;
            }
        }
        return sb;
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
        // Setting isTopLevel under this channel's own name makes RenderingUtil.renderEditContent
        // render a full cached page, whatever shouldRender holds.
        request.setAttribute(getName() + ".shouldRender", Boolean.TRUE);
        request.setAttribute(getName() + ".isTopLevel", Boolean.TRUE);
        return RenderingUtil.renderEditContent(request, cpc, getName(), sb);
    }

    protected File getMostSpecificJSPPath(ProviderContext pc, String name,
        String file) throws ProviderException {
        // A ProviderContextException is rethrown as a ProviderException that keeps only its
        // message; pc must be a ContainerProviderContext, or the cast throws ClassCastException.
        File jspPath = null;
        try {
            jspPath = RenderingUtil.getTemplateMostSpecificPath(
                (ContainerProviderContext)pc, name, file);
        } catch (ProviderContextException e) {
            throw new ProviderException(e.getMessage());
        }
        return jspPath;
    }

    public File getExistingJSPPath(ProviderContext pc, String name,
        String file) throws ProviderException {
        // Same wrapping as above, but it resolves through getTemplatePath instead of the most
        // specific path.
        File jspPath = null;
        try {
            jspPath = RenderingUtil.getTemplatePath(
                (ContainerProviderContext)pc, name, file);
        } catch (ProviderContextException e) {
            throw new ProviderException(e.getMessage());
        }
        return jspPath;
    }
}

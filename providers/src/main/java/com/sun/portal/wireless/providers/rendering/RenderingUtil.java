/*
 * Turns channel markup into client-ready output through a rendering engine, and builds template
 * lookups from the client path. renderContent and renderEditContent look at the parent container
 * and at request attributes to decide whether a channel is rendered as a full page, rendered as a
 * fragment, or returned as is. Both hand the actual work to doRender. doRender ties each render to
 * a response buffer entry keyed by the session token and request URL, and the engine may use that
 * entry's cache. The four template methods share one client-path rule before delegating to the
 * provider context.
 */
package com.sun.portal.wireless.providers.rendering;

import com.aligo.engine.Content;
import com.aligo.portal.wireless.services.rendering.RenderingEngine;
import com.aligo.portal.wireless.services.rendering.RenderingEngineFactory;
import com.aligo.portal.wireless.services.rendering.RenderingException;
import com.aligo.util.Cache;
import com.iplanet.am.util.Debug;
import com.iplanet.services.cdm.Client;
import com.iplanet.services.cdm.ClientsManager;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.mobile.responsebuffer.ResponseBufferEntry;
import com.sun.mobile.responsebuffer.ResponseBufferService;
import com.sun.mobile.responsebuffer.StaleResponseBufferDataException;
import com.sun.portal.providers.ProviderException;
import com.sun.portal.providers.containers.ContainerProvider;
import com.sun.portal.providers.context.ContainerProviderContext;
import com.sun.portal.providers.context.ProviderContextException;
import com.sun.portal.wireless.providers.containers.rendering.RenderingContainerProvider;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class RenderingUtil {
    protected static Debug debug = Debug.getInstance("desktop.debug");

    public static StringBuffer renderContent(HttpServletRequest request,
            ContainerProviderContext cpc, String name, StringBuffer sb)
            throws ProviderException {
        String parent = cpc.getParentContainerName(name);
        cpc.debugMessage("RenderingUtil.renderContent: before rendering in " +
             "channel " + name + "[" + cpc.getParentContainerName(name) + "]" + " = " + sb);
        // With no parent, the channel is the top-level page, so it is rendered whole with caching
        // on.
        if (parent != null) {
            ContainerProvider cp = (ContainerProvider)
                cpc.getProvider(request, null, parent);
            // A parent that implements RenderingContainerProvider renders the combined output
            // itself, so the child's markup is passed through unrendered.
            if (cp instanceof RenderingContainerProvider) {
                return sb;
            } else {
                // if we are doing aml then don't sniff the content
                if ((cpc.getClientPath().startsWith("/aml")) ||
                   (cpc.getClientPath().startsWith("aml"))) {
                    return sb;
                }
                // Otherwise the child is rendered as an uncached fragment (cache false, fragment
                // true) for embedding in its parent's page.
                return doRender(request, cpc, name, sb, false, true);
            }
        } else {
            return doRender(request, cpc, name, sb, true, false);
        }
    }

    public static StringBuffer renderEditContent(HttpServletRequest request,
          ContainerProviderContext cpc, String name, StringBuffer sb)
          throws ProviderException {
         cpc.debugMessage("RenderingUtil.renderEditContent: before rendering in channel " + name + " = " + sb);
         // shouldRender is read under the name in the request's provider parameter, while
         // isTopLevel is read under this channel's own name; absent attributes default to
         // shouldRender true and isTopLevel false.
         String parent = request.getParameter("provider");
         Boolean tmp = (Boolean)request.getAttribute(parent + ".shouldRender");
         boolean shouldRender = true;
         if (tmp != null) {
             shouldRender = tmp.booleanValue();
         }
         tmp = (Boolean)request.getAttribute(name + ".isTopLevel");
         boolean isTopLevel = false;
         if (tmp != null) {
              isTopLevel = tmp.booleanValue();
         }
         cpc.debugMessage("Rendering.renderEditContent: Channel[" + name
               + "] is topLevel? = " + isTopLevel
               + ", shouldRender =" + shouldRender);
         // Checks run in this order: isTopLevel wins with a full cached page, then a false
         // shouldRender passes the markup through, and anything else is rendered as a fragment.
         // Example: a channel with no isTopLevel attribute, where the provider parameter names a
         // container that set shouldRender to FALSE, returns its markup unchanged.
         if (isTopLevel) {
             return doRender(request, cpc, name, sb, true, false);
         }
         if (shouldRender == false) {
             return sb;
         }
 
         return doRender(request, cpc, name, sb, false, true);
    }


    public static StringBuffer doRender(HttpServletRequest request,
            ContainerProviderContext cpc, String name, StringBuffer sb,
            boolean cache, boolean fragment) throws ProviderException {

        String clientType  = null;
        Client client = null;
        SSOToken ssotoken = null;

        // Retrieve clientType
        try {
            clientType = cpc.getClientType();
            client = ClientsManager.getInstance(clientType);
        } catch (Exception ce) {
            cpc.debugWarning("RenderingUtil.doRender: Unable to retrieve client property");
            clientType = "genericHTML";
        }

        if (clientType == null) {
            clientType = "genericHTML";
        }


        // Retrieve response buffer entry
        try {
            // Without a valid session token no response buffer entry is made, and cache is forced
            // off even when the caller asked for it.
            ssotoken =
                SSOTokenManager.getInstance().createSSOToken(request);
        } catch (SSOException ssoe) {
            cpc.debugMessage("RenderingUtil.doRender(): " + ssoe.getMessage()
                + ", Bypassing response buffer service");
            ssotoken = null; // bypass response buffer service
            cache = false;
        }

        ResponseBufferEntry entry = null;
        if (ssotoken != null) {
            // The entry is keyed by the request URI plus the query string; for example, URI
            // /portal/dt with query a=1 gives /portal/dt?a=1.
            StringBuffer request_url =
                new StringBuffer(request.getRequestURI());
            if (request.getQueryString() != null) {
                request_url =
                    request_url.append("?");
                request_url =
                    request_url.append(request.getQueryString());
            }
            ResponseBufferService service =
                ResponseBufferService.getInstance();
            try {
                entry = service.createEntry(ssotoken, request_url.toString(),request);
            } catch (SSOException ssoe) {
                cpc.debugError("RenderingUtil.doRender(): ", ssoe);
                return sb;
            }

        }

        // Extract response buffer entry cache
        Cache entry_cache = null;
        try {
            // A stale entry is treated like no entry, so the engine is obtained with a null cache.
            if (entry != null) {
                entry_cache = entry.getCache();
            }
        } catch (StaleResponseBufferDataException srbde) {
            entry_cache = null;
        }

        // Get rendering engine
        RenderingEngine engine =
            RenderingEngineFactory.getInstance().getEngine(entry_cache, name);

        // Render the content
        String renderedContent = null;
        try {
            cpc.debugMessage("RenderingUtil.doRender: Calling rendering engine with cache = "
                      + cache + ", fragment = " + fragment);
            Content xformedContent =
                engine.renderContent(sb.toString(), client, cache, false,fragment);
            if(xformedContent != null) {
                renderedContent = xformedContent.getContents();
            }
            cpc.debugMessage("RenderingUtil.doRender: after rendering = " + renderedContent);
        } catch (RenderingException re) {
            // A RenderingException becomes a ProviderException that carries only its message.
            throw new ProviderException(re.getMessage());
        }
        // If the engine returns no content, the buffer is empty.
        return new StringBuffer(renderedContent == null ? "" : renderedContent);
    }

    public static StringBuffer getTemplate(ContainerProviderContext cpc,
        String name, String file) throws ProviderContextException {
        // Rule shared by all four template methods: a client path that does not already start with
        // /aml or aml gets /aml/ in front, so html becomes /aml/html while aml/wml stays as is.
        String filepath = cpc.getClientPath();
        if (!filepath.startsWith("/aml") && !filepath.startsWith("aml")) {
            filepath = "/aml/" + filepath;
        }

        // The lookup keys are the desktop type, the locale's string form, the channel name, the
        // adjusted path, the file name and the templateBaseDir config property.
        return cpc.getTemplate(cpc.getDesktopType(),
            cpc.getLocale().toString(), name, filepath, file,
            cpc.getConfigProperty("templateBaseDir"));
    }

    public static StringBuffer getTemplate(ContainerProviderContext cpc,
        String name, String file, Hashtable table)
        throws ProviderContextException {
        String filepath = cpc.getClientPath();
        if (!filepath.startsWith("/aml") && !filepath.startsWith("aml")) {
            filepath = "/aml/" + filepath;
        }

        // Same lookup, with the caller's table passed through to the context.
        return cpc.getTemplate(cpc.getDesktopType(),
            cpc.getLocale().toString(), name, filepath, file, table,
            cpc.getConfigProperty("templateBaseDir"));
    }

    public static File getTemplateMostSpecificPath(
        ContainerProviderContext cpc, String name, String file)
        throws ProviderContextException {
        String filepath = cpc.getClientPath();
        if (!filepath.startsWith("/aml") && !filepath.startsWith("aml")) {
            filepath = "/aml/" + filepath;
        }

        // Returns the most specific matching file for the same keys; failures surface as
        // ProviderContextException.
        return cpc.getTemplateMostSpecificPath(cpc.getDesktopType(),
            cpc.getLocale().toString(), name, filepath, file,
            cpc.getConfigProperty("templateBaseDir"));
    }

    public static File getTemplatePath(ContainerProviderContext cpc,
        String name, String file) throws ProviderContextException {
        String filepath = cpc.getClientPath();
        if (!filepath.startsWith("/aml") && !filepath.startsWith("aml")) {
            filepath = "/aml/" + filepath;
        }

        // Resolves the template file path for the same keys through getTemplatePath.
        return cpc.getTemplatePath(cpc.getDesktopType(),
            cpc.getLocale().toString(), name, filepath, file,
            cpc.getConfigProperty("templateBaseDir"));
    }
}

/*
 * Stand-in for the context that the portal desktop, a host that is not available, creates for
 * each request. It reads a display profile, a properties file:
 *   templateBaseDir=DIR          the template root, relative to the profile's folder
 *   desktopType=TYPE             optional, "default" when unset
 *   NAME.class=CLASS             the provider class of channel NAME
 *   NAME.parent=CONTAINER        the container that holds channel NAME, unset at top level
 *   NAME.KEY=VALUE               the channel's other properties (contentPage, editPage, ...)
 * The client type and path come from the request attributes CLIENT_TYPE and CLIENT_PATH.
 */
package com.sun.portal.desktop;

import com.sun.portal.providers.ProviderException;
import com.sun.portal.providers.context.ContainerProviderContext;
import com.sun.portal.providers.context.ProviderContext;
import com.sun.portal.providers.context.ProviderContextException;
import com.sun.portal.providers.jsp.JSPProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DesktopProviderContext implements ContainerProviderContext {
    public static final String CLIENT_TYPE = "clientType";
    public static final String CLIENT_PATH = "clientPath";
    private static final Logger logger = Logger.getLogger("desktop.debug");

    private Properties profile = new Properties();
    private HttpServletRequest request = null;
    private Hashtable<String, JSPProvider> providers = new Hashtable<>();

    public DesktopProviderContext(File displayProfile, HttpServletRequest request)
        throws ProviderContextException {
        this.request = request;
        try (InputStream in = new FileInputStream(displayProfile)) {
            profile.load(in);
        } catch (IOException e) {
            throw new ProviderContextException("DesktopProviderContext: cannot read " +
                                               displayProfile + ": " + e);
        }
        String base = profile.getProperty("templateBaseDir", ".");
        profile.setProperty("templateBaseDir",
            new File(displayProfile.getAbsoluteFile().getParentFile(), base).getPath());
    }

    public JSPProvider getProvider(HttpServletRequest request, String container, String channel)
        throws ProviderException {
        JSPProvider provider = providers.get(channel);
        if (provider == null) {
            String className = getStringProperty(channel, "class");
            if (className == null) {
                throw new ProviderException("DesktopProviderContext: no channel " + channel);
            }
            try {
                provider = (JSPProvider) Class.forName(className).getDeclaredConstructor()
                    .newInstance();
            } catch (Exception e) {
                throw new ProviderException("DesktopProviderContext: cannot create " +
                                            className + ": " + e);
            }
            request.setAttribute(ProviderContext.class.getName(), this);
            provider.init(channel, request);
            providers.put(channel, provider);
        }
        return provider;
    }

    public String getParentContainerName(String channel) {
        return getStringProperty(channel, "parent");
    }

    public StringBuffer getContent(HttpServletRequest request, HttpServletResponse response,
                                   String container, String channel) throws ProviderException {
        return getProvider(request, container, channel).getContent(request, response);
    }

    public String getStringProperty(String channel, String key) {
        return profile.getProperty(channel + "." + key);
    }

    public String getConfigProperty(String key) {
        return profile.getProperty(key);
    }

    public String getDesktopType() {
        return profile.getProperty("desktopType", "default");
    }

    public Locale getLocale() {
        // Gives the JVM's default locale, unlike the portal desktop, which gives the locale of the
        // signed-in user.
        return Locale.getDefault();
    }

    public String getClientType() {
        Object type = request.getAttribute(CLIENT_TYPE);
        return (type == null) ? "genericHTML" : type.toString();
    }

    public String getClientPath() {
        Object path = request.getAttribute(CLIENT_PATH);
        return (path == null) ? "html" : path.toString();
    }

    public File getTemplateMostSpecificPath(String desktopType, String locale, String channel,
                                            String clientPath, String file, String baseDir) {
        // The locale argument is ignored here, so a template is found only by desktop type,
        // channel and client path; the portal desktop also searches folders named for the locale.
        return new File(new File(new File(new File(baseDir, desktopType), channel),
                                 clientPath), file);
    }

    public File getTemplatePath(String desktopType, String locale, String channel,
                                String clientPath, String file, String baseDir)
        throws ProviderContextException {
        File path = getTemplateMostSpecificPath(desktopType, locale, channel, clientPath, file,
                                                baseDir);
        if (!path.exists()) {
            path = getTemplateMostSpecificPath("default", locale, channel, clientPath, file,
                                               baseDir);
        }
        if (!path.exists()) {
            throw new ProviderContextException("DesktopProviderContext: no template " + file +
                                               " for channel " + channel + " at " + clientPath);
        }
        return path;
    }

    public StringBuffer getTemplate(String desktopType, String locale, String channel,
                                    String clientPath, String file, String baseDir)
        throws ProviderContextException {
        File path = getTemplatePath(desktopType, locale, channel, clientPath, file, baseDir);
        try {
            return new StringBuffer(new String(Files.readAllBytes(path.toPath()),
                                               StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ProviderContextException("DesktopProviderContext: cannot read " + path +
                                               ": " + e);
        }
    }

    public StringBuffer getTemplate(String desktopType, String locale, String channel,
                                    String clientPath, String file, Hashtable table,
                                    String baseDir) throws ProviderContextException {
        String text = getTemplate(desktopType, locale, channel, clientPath, file, baseDir)
            .toString();
        Iterator it = table.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry tag = (Map.Entry) it.next();
            text = text.replace("[" + tag.getKey() + "]", String.valueOf(tag.getValue()));
        }
        return new StringBuffer(text);
    }

    public void debugMessage(String msg) {
        logger.fine(msg);
    }

    public void debugWarning(String msg) {
        logger.warning(msg);
    }

    public void debugError(String msg) {
        logger.severe(msg);
    }

    public void debugError(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }
}

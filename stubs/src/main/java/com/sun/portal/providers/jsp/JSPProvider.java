/*
 * Stand-in for the portal desktop's JSPProvider, which is not available. No JSP is executed: the
 * content and edit of a channel are the text of its contentPage and editPage files.
 */
package com.sun.portal.providers.jsp;

import com.sun.portal.providers.ProviderException;
import com.sun.portal.providers.context.ProviderContext;
import com.sun.portal.providers.context.ProviderContextException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSPProvider {
    private String name = null;
    private ProviderContext pc = null;

    /**
     * The desktop hands its context in as the request attribute named by ProviderContext's class
     * name.
     */
    public void init(String name, HttpServletRequest request) throws ProviderException {
        this.name = name;
        this.pc = (ProviderContext) request.getAttribute(ProviderContext.class.getName());
    }

    public String getName() {
        return name;
    }

    public ProviderContext getProviderContext() {
        return pc;
    }

    public String getStringProperty(String key) {
        return pc.getStringProperty(name, key);
    }

    /**
     * @return the bundle named by the channel's resourceBundle property, in the context's locale
     */
    public ResourceBundle getResourceBundle() throws ProviderException {
        try {
            return ResourceBundle.getBundle(getStringProperty("resourceBundle"), pc.getLocale());
        } catch (RuntimeException e) {
            throw new ProviderException("JSPProvider: no resource bundle for " + name + ": " + e);
        }
    }

    public StringBuffer getContent(HttpServletRequest request, HttpServletResponse response)
        throws ProviderException {
        return getPage("contentPage");
    }

    public StringBuffer getEdit(HttpServletRequest request, HttpServletResponse response)
        throws ProviderException {
        return getPage("editPage");
    }

    protected File getMostSpecificJSPPath(ProviderContext pc, String name, String file)
        throws ProviderException {
        try {
            return pc.getTemplateMostSpecificPath(pc.getDesktopType(), pc.getLocale().toString(),
                name, pc.getClientPath(), file, pc.getConfigProperty("templateBaseDir"));
        } catch (ProviderContextException e) {
            throw new ProviderException(e.getMessage());
        }
    }

    public File getExistingJSPPath(ProviderContext pc, String name, String file)
        throws ProviderException {
        try {
            return pc.getTemplatePath(pc.getDesktopType(), pc.getLocale().toString(),
                name, pc.getClientPath(), file, pc.getConfigProperty("templateBaseDir"));
        } catch (ProviderContextException e) {
            throw new ProviderException(e.getMessage());
        }
    }

    private StringBuffer getPage(String property) throws ProviderException {
        String page = getStringProperty(property);
        if (page == null) {
            throw new ProviderException("JSPProvider: channel " + name + " has no " + property);
        }
        File file = getMostSpecificJSPPath(pc, name, page);
        if (!file.exists()) {
            file = getExistingJSPPath(pc, name, page);
        }
        try {
            return new StringBuffer(new String(Files.readAllBytes(file.toPath()),
                                               StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ProviderException("JSPProvider: cannot read " + file + ": " + e);
        }
    }
}

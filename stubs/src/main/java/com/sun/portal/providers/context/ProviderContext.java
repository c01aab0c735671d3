/*
 * Stand-in for the portal desktop's ProviderContext, which is not available: what the desktop
 * tells a channel provider about the channel, the client and the templates.
 */
package com.sun.portal.providers.context;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

public interface ProviderContext {

    /**
     * @return the channel's property, or null when it is not set
     */
    String getStringProperty(String channel, String key);

    String getConfigProperty(String key);

    String getDesktopType();

    Locale getLocale();

    String getClientType();

    String getClientPath();

    /**
     * @return the file at baseDir/desktopType/channel/clientPath/file, whether it exists or not
     */
    File getTemplateMostSpecificPath(String desktopType, String locale, String channel,
                                     String clientPath, String file, String baseDir)
        throws ProviderContextException;

    /**
     * @return the most specific file when it exists, else the one under the default desktop type
     * @exception ProviderContextException when neither exists
     */
    File getTemplatePath(String desktopType, String locale, String channel,
                         String clientPath, String file, String baseDir)
        throws ProviderContextException;

    /**
     * @return the text of the file that getTemplatePath finds
     */
    StringBuffer getTemplate(String desktopType, String locale, String channel,
                             String clientPath, String file, String baseDir)
        throws ProviderContextException;

    /**
     * @return the text of the file that getTemplatePath finds, each [key] of the table replaced
     *         by the key's value
     */
    StringBuffer getTemplate(String desktopType, String locale, String channel,
                             String clientPath, String file, Hashtable table, String baseDir)
        throws ProviderContextException;

    void debugMessage(String msg);

    void debugWarning(String msg);

    void debugError(String msg);

    void debugError(String msg, Throwable t);
}

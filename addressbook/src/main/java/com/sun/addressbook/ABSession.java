package com.sun.addressbook;

import java.util.Properties;

/**
 * The caller's configuration for a store: the ab.* properties that the store's init() reads.
 */
public class ABSession {
    private Properties properties = null;

    public ABSession(Properties properties) {
        this.properties = properties;
    }

    /**
     * @return the value of the property, or null when it is not set
     */
    public String getProperty(String name) {
        // A session built with null properties throws NullPointerException here.
        return properties.getProperty(name);
    }
}

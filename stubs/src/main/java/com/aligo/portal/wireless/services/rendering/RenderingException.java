/*
 * Stand-in for the mobile rendering engine's RenderingException, which is not available: markup
 * could not be rendered.
 */
package com.aligo.portal.wireless.services.rendering;

public class RenderingException extends Exception {

    public RenderingException(String msg) {
        super(msg);
    }
}

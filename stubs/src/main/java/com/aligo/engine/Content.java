/*
 * Stand-in for the mobile rendering engine's Content, which is not available: the markup that
 * the engine rendered.
 */
package com.aligo.engine;

public class Content {
    private String contents = null;

    public Content(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}

/*
 * Mutable result of one AI request; the text fields start empty, and error fills only shortText,
 * so fullText stays empty.
 */
package com.telrolin.core.ai;

public class AiResponse {
    public String shortText = "";
    public String fullText = "";
    public String htmlPagePath;
    public String imagePath;
    public boolean fromCache;
    public boolean openDialog;
    public boolean error = false;

    public boolean isError() {
        return error;
    }

    public static AiResponse error(String message) {
        AiResponse r = new AiResponse();
        r.shortText = message;
        r.error = true;
        return r;
    }
}

/*
 * Declares the drawing surface applications paint on: backgrounds, shapes, gradients, clipping,
 * text, vector icons and images, plus its size. Shape and text calls take no color parameter, so
 * their color has to come from the setColor overloads, while gradients and icons take RGB
 * components directly. Clipping, text size and font are likewise set by separate calls before
 * drawing.
 */
package com.telrolin.core.api;

import java.awt.image.BufferedImage;

/**
 * Superfície de desenho do Aurora OS, em coordenadas lógicas (480x320).
 */
public interface Display {

    /**
     * Two forms of one color: separate components or a single packed int, as with setColor.
     */
    void background(int r, int g, int b);
    void background(int color);

    void setColor(int r, int g, int b);
    void setColor(int r, int g, int b, int a);
    void setColor(int color);

    void fillRect(int x, int y, int w, int h);
    void drawRect(int x, int y, int w, int h);
    void fillRoundRect(int x, int y, int w, int h, int arc);
    void drawRoundRect(int x, int y, int w, int h, int arc);
    void fillCircle(int cx, int cy, int r);
    void drawCircle(int cx, int cy, int r);
    void fillOval(int x, int y, int w, int h);
    void drawOval(int x, int y, int w, int h);
    void drawLine(int x1, int y1, int x2, int y2);

    void drawGradient(int x, int y, int w, int h,
                      int r1, int g1, int b1,
                      int r2, int g2, int b2,
                      boolean vertical);
    void drawGradientRoundRect(int x, int y, int w, int h, int arc,
                               int r1, int g1, int b1,
                               int r2, int g2, int b2,
                               boolean vertical);
    void drawDimOverlay(int alpha);

    void setClip(int x, int y, int w, int h);
    void setClipRoundRect(int x, int y, int w, int h, int arc);
    void clipRect(int x, int y, int w, int h);
    void clearClip();
    void pushClip();
    void popClip();

    void print(String text, int x, int y);
    void setTextSize(int size);
    void setFont(String name, int style, int size);
    int getTextWidth(String text);

    void drawVectorIcon(String iconName, int x, int y, int size, int r, int g, int b);

    void clearImageCache();
    void preloadImage(String imagePath, int w, int h);
    void drawImage(String imagePath, int x, int y, int w, int h);
    void drawBufferedImage(BufferedImage img, int x, int y, int w, int h);

    int getWidth();
    int getHeight();
}

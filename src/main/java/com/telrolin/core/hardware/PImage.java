/*
 * Holds an optional AWT image; isValid, width and height treat a null image as invalid with size
 * 0.
 */
package com.telrolin.core.hardware;

import java.awt.Image;
import java.awt.image.BufferedImage;

public class PImage {
    public Image image;
    
    public boolean isValid() { return image != null; }
    public int width() { return image != null ? image.getWidth(null) : 0; }
    public int height() { return image != null ? image.getHeight(null) : 0; }
    public PImage(BufferedImage img) { this.image = img; }
    public PImage() { }
}

/*
 * Holds a set of public picture properties, but render reads only Visible, Picture, Left, Top,
 * Width and Height. It draws a flat gray rectangle when Picture is empty and nothing otherwise.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Component wrapper for a picture.
 */
public class Image implements Widget {

    // Properties.
    public String AlternateText = "";
    public String Animation = "Stop";
    public boolean Clickable = false;
    public int Height = 0, Width = 0;
    public double HeightPercent = 0, WidthPercent = 0;
    public int Left = 0, Top = 0;
    public String Picture = "";
    public double RotationAngle = 0;
    public boolean ScalePictureToFit = false;
    public int Scaling = 0;
    public boolean Visible = true;

    // Events.
    public void Click() {}

    public void render(Display d) {
        if (!Visible) return;
        // Picture must not be null, since isEmpty is called on it directly.
        if (Picture.isEmpty()) {
            Panel bg = new Panel(Left, Top, Width, Height);
            bg.color = new int[]{200, 200, 200};
            bg.bordered = false;
            bg.radius = 0;
            bg.render(d);
        }
    }
}

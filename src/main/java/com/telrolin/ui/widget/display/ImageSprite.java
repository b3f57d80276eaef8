/*
 * Keeps sprite state in public fields. Among the methods only MoveTo and MoveToPoint change
 * anything, while the event hooks and the rest are empty or return false. render draws a gray
 * bordered box placed so (X, Y) lands at the fractional origin inside it. When MarkOrigin is set,
 * it also draws a red dot at (X, Y).
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Component wrapper for an image sprite.
 */
public class ImageSprite implements Widget {

    // Properties.
    public boolean Enabled = true;
    public double Heading = 0;
    public int Height = 0, Width = 0;
    public int Interval = 100;
    public boolean MarkOrigin = false;
    public double OriginX = 0, OriginY = 0;
    public String Picture = "";
    public boolean Rotates = true;
    public double Speed = 0;
    public boolean Visible = true;
    public double X = 0, Y = 0;
    public double Z = 1;

    // Events.
    public void CollidedWith(Object other) {}
    public void Dragged(double startX, double startY, double prevX, double prevY, double currentX, double currentY) {}
    public void EdgeReached(int edge) {}
    public void Flung(double x, double y, double speed, double heading, double xvel, double yvel) {}
    public void NoLongerCollidingWith(Object other) {}
    public void TouchDown(double x, double y) {}
    public void TouchUp(double x, double y) {}
    public void Touched(double x, double y) {}

    // Methods.
    public void Bounce(int edge) {}
    /**
     * Always reports no collision, whatever is passed.
     */
    public boolean CollidingWith(Object other) { return false; }
    public void MoveIntoBounds() {}
    public void MoveTo(double x, double y) { this.X = x; this.Y = y; }
    /**
     * A null or shorter-than-two array leaves the position unchanged; elements past the second are
     * ignored.
     */
    public void MoveToPoint(double[] coordinates) {
        if (coordinates != null && coordinates.length >= 2) {
            this.X = coordinates[0];
            this.Y = coordinates[1];
        }
    }
    public void PointInDirection(double x, double y) {}
    public void PointTowards(Object target) {}

    public void render(Display d) {
        if (!Visible) return;
        // Placeholder rectangle, offset by the origin.
        int drawX = (int) X - (int) (Width * OriginX);
        int drawY = (int) Y - (int) (Height * OriginY);
        Panel rect = new Panel(drawX, drawY, Width, Height);
        rect.color = new int[]{150, 150, 150};
        rect.bordered = true;
        rect.lineColor = new int[]{100, 100, 100};
        rect.radius = 0;
        rect.render(d);

        if (MarkOrigin) {
            // The dot uses the unshifted (X, Y), showing where the origin sits relative to the
            // box.
            CircleWidget cw = new CircleWidget((int) X, (int) Y, 3, new int[]{255, 0, 0});
            cw.filled = true;
            cw.render(d);
        }
    }
}

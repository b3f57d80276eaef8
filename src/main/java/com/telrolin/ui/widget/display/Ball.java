/*
 * Holds a ball sprite's position, radius, colour and visibility, along with event and action
 * methods. render reads only Visible, OriginAtCenter, X, Y, Radius and PaintColor, and draws a
 * filled circle through CircleWidget.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

/**
 * Bola no estilo do App Inventor.
 */
public class Ball implements Widget {

    // --- Propriedades base (Blocks / Designer) ---
    public boolean Enabled      = true;
    public double  Heading      = 0;
    public int     Interval     = 100;
    public boolean OriginAtCenter = false;
    public int[]   PaintColor   = Theme.ACCENT;
    public int     Radius       = 5;
    public double  Speed        = 0;
    public boolean Visible      = true;
    public double  X            = 0;
    public double  Y            = 0;
    public double  Z            = 1;

    /**
     * The event methods have empty bodies. The class is not final, so a subclass can override them
     * to react.
     */
    public void CollidedWith(Object other) { }
    public void Dragged(double startX, double startY, double prevX, double prevY,
                        double currentX, double currentY) { }
    public void EdgeReached(int edge) { }
    public void Flung(double x, double y, double speed, double heading,
                      double xvel, double yvel) { }
    public void NoLongerCollidingWith(Object other) { }
    public void TouchDown(double x, double y)       { }
    public void TouchUp(double x, double y)         { }
    public void Touched(double x, double y)         { }

    // --- Métodos (Blocks) ---
    public void  Bounce(int edge)                   { }
    public boolean CollidingWith(Object other)      { return false; }
    public void  MoveIntoBounds()                   { }
    /**
     * MoveTo and MoveToPoint change only X and Y, and nothing here clamps them to any bounds.
     */
    public void  MoveTo(double x, double y)         { this.X = x; this.Y = y; }
    public void  MoveToPoint(double[] coordinates)  {
        // A null array, or one with fewer than two entries, is ignored. Entries beyond the second
        // are not read.
        if (coordinates != null && coordinates.length >= 2) { this.X = coordinates[0]; this.Y = coordinates[1]; }
    }
    public void  PointInDirection(double x, double y){ }
    public void  PointTowards(Object target)        { }


    @Override
    public void render(Display d) {
        if (!Visible) return;
        // Sem OriginAtCenter, X,Y marcam o CANTO SUPERIOR-ESQUERDO do CIRCULO
        int drawX = OriginAtCenter ? (int)(X)                : (int)(X + Radius);
        int drawY = OriginAtCenter ? (int)(Y)                : (int)(Y + Radius);
        CircleWidget c = new CircleWidget(drawX, drawY, Radius, PaintColor);
        c.filled = true;
        c.render(d);
    }
}

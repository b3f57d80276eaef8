/*
 * A drawing surface widget whose public fields hold its properties. render fills the
 * Left/Top/Width/Height rectangle with BackgroundColor and stores the Display. The Draw methods
 * then paint through that stored Display in PaintColor. Until render has run at least once, every
 * draw call does nothing. The event methods are empty hooks that a subclass can override.
 */
package com.telrolin.ui.widget.core;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.layout.Panel;

import java.util.List;

public class Canvas implements Widget {

    // Designer & Palette Properties
    public int[] BackgroundColor = Theme.BG_BASE;
    public String BackgroundImage = "";
    public String BackgroundImageinBase64 = "";
    public boolean ExtendMovesOutsideCanvas = false;
    public int FontSize = 14;
    public int Height;
    public double HeightPercent;
    public int Left;
    public double LineWidth = 1.0;
    public int[] PaintColor = Theme.TEXT_PRIMARY;
    public int TapThreshold = 15;
    public int TextAlignment = 0;
    public int Top;
    public boolean Visible = true;
    public int Width;
    public double WidthPercent;

    // Runtime state
    private Display displayRef;

    // Events mapping (functional handlers)
    public void Dragged(double startX, double startY, double prevX, double prevY, double currentX, double currentY, boolean draggedAnySprite) {}
    public void Flung(double x, double y, double speed, double heading, double xvel, double yvel, boolean flungSprite) {}
    public void TouchDown(double x, double y) {}
    public void TouchUp(double x, double y) {}
    public void Touched(double x, double y, boolean touchedAnySprite) {}

    // Functional methods
    public void Clear() {
        if (displayRef != null) {
        }
    }

    public void DrawArc(int left, int top, int right, int bottom, double startAngle, double sweepAngle, boolean useCenter, boolean fill) {
    }

    public void DrawCircle(int centerX, int centerY, double radius, boolean fill) {
        // displayRef is set only in render, so this guard skips drawing before the first visible
        // render.
        if (displayRef != null) {
            displayRef.setColor(PaintColor[0], PaintColor[1], PaintColor[2]);
            if (fill) {
                // Filling draws concentric outlines from radius 0 up to the whole-number part of
                // radius. For example, radius 2.5 draws rings 0, 1 and 2.
                for (int r = 0; r <= radius; r++) {
                    displayRef.drawCircle(centerX, centerY, r);
                }
            } else {
                // The cast drops the fraction, so an outline of radius 2.9 is drawn at 2.
                displayRef.drawCircle(centerX, centerY, (int) radius);
            }
        }
    }

    public void DrawLine(int x1, int y1, int x2, int y2) {
        if (displayRef != null) {
            displayRef.setColor(PaintColor[0], PaintColor[1], PaintColor[2]);
            displayRef.drawLine(x1, y1, x2, y2);
        }
    }

    public void DrawPoint(int x, int y) {
        if (displayRef != null) {
            displayRef.setColor(PaintColor[0], PaintColor[1], PaintColor[2]);
            // Draws a square whose side is LineWidth truncated, never below 1. LineWidth 0.5 gives
            // 1 and 3.7 gives 3.
            displayRef.drawRect(x, y, (int) Math.max(1.0, LineWidth), (int) Math.max(1.0, LineWidth));
        }
    }

    public void DrawShape(List<List<Double>> pointList, boolean fill) {
    }

    public void DrawText(String text, int x, int y) {
        if (displayRef != null) {
            displayRef.setFont("SansSerif", 0, FontSize);
            displayRef.setColor(PaintColor[0], PaintColor[1], PaintColor[2]);
            
            // Horizontal alignment: 1 centers on x, 2 right-aligns to x
            int tw = displayRef.getTextWidth(text);
            int drawX = x;
            if (TextAlignment == 1) {
                drawX = x - tw / 2;
            } else if (TextAlignment == 2) {
                drawX = x - tw;
            }
            displayRef.print(text, drawX, y);
        }
    }

    public void DrawTextAtAngle(String text, int x, int y, double angle) {
    }

    public int[] GetBackgroundPixelColor(int x, int y) {
        return BackgroundColor;
    }

    public int[] GetPixelColor(int x, int y) {
        return BackgroundColor;
    }

    public void Save() {
        System.out.println("Canvas saved to external storage.");
    }

    public void SaveAs(String fileName) {
        System.out.println("Canvas saved as " + fileName);
    }

    public void SetBackgroundPixelColor(int x, int y, int[] color) {
    }

    @Override
    public void render(Display d) {
        // A hidden canvas returns before storing the display, so later draw calls keep using
        // whatever display an earlier render stored, or none.
        if (!Visible) return;
        // Kept so the Draw methods, which take no Display argument, can paint after render.
        this.displayRef = d;

        // Draw background color rect
        Panel bg = new Panel(Left, Top, Width, Height);
        bg.color = BackgroundColor;
        bg.bordered = false;
        bg.radius = 0;
        bg.render(d);

        if (!BackgroundImage.isEmpty()) {
        }
    }
}

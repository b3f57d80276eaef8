package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.widget.core.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Background composto: retângulo base + blobs de cor opcionais + borda opcional.
 *
 * Uso simples:
 *   Backdrop bg = new Backdrop(0, 0, W, H, new int[]{20,30,60});
 *
 * Uso completo:
 *   Backdrop bg = new Backdrop(0, 0, W, H, new int[]{20,30,60})
 *       .addBlob(100, 80, 140, new int[]{30,100,200}, 70)
 *       .addBlob(W-50, H-20, 120, new int[]{60,10,140}, 60)
 *       .withOutline(2, new int[]{100,160,255}, 200);
 */
public class Backdrop implements Widget {

    public int x, y, w, h;

    // ── Fundo principal ──────────────────────────────────────────────────
    public boolean gradient;
    /**
     * In the solid constructor, colorTop and colorBottom are the same array.
     */
    public int[]   colorTop;
    public int[]   colorBottom;
    public boolean vertical = true;   // true = top→bottom, false = left→right

    // ── Blobs decorativos ────────────────────────────────────────────────
    public final List<Blob> blobs = new ArrayList<>();

    // ── Borda ────────────────────────────────────────────────────────────
    public int   outlineWidth  = 0;
    public int[] outlineColor  = null;
    public int   outlineAlpha  = 255;

    // ── Alpha do fundo sólido ────────────────────────────────────────────
    public int alpha = 255;

    // ─────────────────────────────────────────────────────────────────────
    // Construtores
    // ─────────────────────────────────────────────────────────────────────

    /** Fundo sólido */
    public Backdrop(int x, int y, int w, int h, int[] color) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.colorTop    = color;
        this.colorBottom = color;
        this.gradient    = false;
    }

    /** Fundo com gradiente */
    public Backdrop(int x, int y, int w, int h,
                    int[] colorTop, int[] colorBottom, boolean vertical) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.colorTop    = colorTop;
        this.colorBottom = colorBottom;
        this.vertical    = vertical;
        this.gradient    = true;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Builder
    // ─────────────────────────────────────────────────────────────────────

    /** Adiciona um círculo decorativo (blob) ao background */
    public Backdrop addBlob(int cx, int cy, int radius, int[] color, int alpha) {
        // Returns this for chaining. Blobs are drawn in the order they are added.
        blobs.add(new Blob(cx, cy, radius, color, alpha));
        return this;
    }

    /** Borda no perímetro do background */
    public Backdrop withOutline(int width, int[] color, int alpha) {
        this.outlineWidth = width;
        this.outlineColor = color;
        this.outlineAlpha = alpha;
        return this;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Render
    // ─────────────────────────────────────────────────────────────────────

    @Override
    public void render(Display d) {
        // 1. Fundo principal
        if (gradient) {
            // The gradient path ignores alpha. Each colour array needs at least 3 entries.
            d.drawGradient(x, y, w, h,
                colorTop[0], colorTop[1], colorTop[2],
                colorBottom[0], colorBottom[1], colorBottom[2],
                vertical);
        } else {
            // alpha applies only to the solid fill.
            d.setColor(colorTop[0], colorTop[1], colorTop[2], alpha);
            d.fillRect(x, y, w, h);
        }

        // 2. Blobs decorativos
        for (Blob b : blobs) {
            // Blobs are drawn over the base. Nothing here keeps them inside x, y, w, h.
            d.setColor(b.color[0], b.color[1], b.color[2], b.alpha);
            d.fillCircle(b.cx, b.cy, b.radius);
        }

        // 3. Borda (outline)
        if (outlineWidth > 0 && outlineColor != null) {
            // Needs both a positive width and a colour, so withOutline with a null colour draws
            // nothing.
            d.setColor(outlineColor[0], outlineColor[1], outlineColor[2], outlineAlpha);
            for (int i = 0; i < outlineWidth; i++) {
                // Each pass moves in 1 px on every side. Width 2 on 100x50 draws 100x50 at x and
                // 98x48 at x+1.
                d.drawRect(x + i, y + i, w - i * 2, h - i * 2);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Blob interno
    // ─────────────────────────────────────────────────────────────────────

    public static class Blob {
        public int cx, cy, radius, alpha;
        public int[] color;

        public Blob(int cx, int cy, int radius, int[] color, int alpha) {
            this.cx = cx; this.cy = cy;
            this.radius = radius;
            this.color = color;
            this.alpha = alpha;
        }
    }
}

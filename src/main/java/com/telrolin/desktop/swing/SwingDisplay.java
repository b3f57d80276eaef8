/*
 * Renders a 480x320 logical drawing surface into a Swing panel of any pixel size. Every Display
 * call takes logical coordinates, converts them through sx, sy, sw and sh by the
 * viewport-to-logical ratio, and draws with one Graphics2D onto backBuffer. render then copies
 * backBuffer into frontBuffer and asks the panel to repaint, and the panel stretches frontBuffer
 * over its own bounds. The drawing methods, createBuffer, render and paintComponent all lock this
 * instance, so the panel never reads a buffer while it is being copied. Images load on the shared
 * executor into a cache of soft references, keyed by path and by path plus target pixel size.
 */
package com.telrolin.desktop.swing;

import com.telrolin.core.api.Display;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.desktop.emulator.AuroraIcons;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class SwingDisplay implements Display {

    /**
     * Logical coordinate space that every caller draws in. getWidth and getHeight report these
     * values whatever the viewport size, and the scale helpers divide the viewport by them.
     */
    private static final int LOGICAL_W = 480;
    private static final int LOGICAL_H = 320;

    private Dimension viewportSize;
    /**
     * Both buffers always match viewportSize. Drawing goes to backBuffer only, and frontBuffer is
     * the copy the panel paints.
     */
    private BufferedImage frontBuffer, backBuffer;
    /**
     * Graphics of backBuffer, replaced by each createBuffer call, so any font, paint, composite or
     * clip set on it does not survive a resize.
     */
    private Graphics2D g2d;
    /**
     * Last colour chosen by setColor; methods that borrow g2d for another colour or paint restore
     * this afterwards.
     */
    private Color currentColor = Color.WHITE;

    private final JPanel panel;
    /**
     * Holds two kinds of entry. The path alone maps to the loaded master image, capped at 1600
     * pixels per side, and path_WxH maps to a copy fitted to that pixel size. A 1x1 image under a
     * sized key marks a load in progress. Soft references let the JVM drop entries under memory
     * pressure, after which a draw reloads them.
     */
    private final Map<String, SoftReference<BufferedImage>> imageCache = new ConcurrentHashMap<>();

    public SwingDisplay(Dimension viewportSize) {
        // Copied so that later changes to the caller's Dimension object do not alter the buffer
        // size.
        this.viewportSize = new Dimension(viewportSize);
        // Buffers and g2d are created first, so any Display call right after construction has a
        // surface to draw on.
        createBuffer();

        panel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                // Reports the viewport as the preferred size so a layout can size the panel to
                // match the buffers; when it doesn't, paintComponent stretches the image.
                return new Dimension(SwingDisplay.this.viewportSize);
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Locks the same monitor as render and the drawing methods, so frontBuffer is not
                // replaced or half-copied while it is being painted.
                synchronized (SwingDisplay.this) {
                    if (frontBuffer != null) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        // Scales frontBuffer to the panel's current size, so a panel larger or
                        // smaller than the viewport still shows the whole frame.
                        g2.drawImage(frontBuffer, 0, 0, getWidth(), getHeight(), null);
                        g2.dispose();
                    }
                }
            }
        };
        panel.setLayout(null);
        panel.setOpaque(true);

    }

    public JPanel getPanel() {
        return panel;
    }

    /**
     * Reallocates both buffers at the new size and discards their contents, so the caller must
     * redraw a full frame. The new scale applies to every call that follows.
     */
    public void setViewportSize(Dimension viewportSize) {
        this.viewportSize = new Dimension(viewportSize);
        createBuffer();
        panel.revalidate();
        panel.repaint();
    }

    private void createBuffer() {
        synchronized (this) {
            // TYPE_INT_ARGB keeps an alpha channel, so translucent colours and composites blend on
            // the buffer.
            frontBuffer = new BufferedImage(viewportSize.width, viewportSize.height, BufferedImage.TYPE_INT_ARGB);
            backBuffer = new BufferedImage(viewportSize.width, viewportSize.height, BufferedImage.TYPE_INT_ARGB);
            // A fresh Graphics2D starts with the default font and no clip; only the rendering
            // hints and currentColor are applied again below.
            g2d = backBuffer.createGraphics();
            applyRenderingHints();
            g2d.setColor(Color.BLACK);
            // Clears to opaque black, since a new ARGB image starts fully transparent.
            g2d.fillRect(0, 0, viewportSize.width, viewportSize.height);
            g2d.setColor(currentColor);
            // Inisialisasi frontBuffer dengan hitam juga agar tidak transparan saat boot
            Graphics2D fg = frontBuffer.createGraphics();
            fg.setColor(Color.BLACK);
            fg.fillRect(0, 0, viewportSize.width, viewportSize.height);
            fg.dispose();
        }
    }

    /**
     * Called only on a new g2d, right after createBuffer makes it. The settings favour smooth
     * shapes, text and scaled images over speed.
     */
    private void applyRenderingHints() {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,        RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,           RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,       RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,     RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,   RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /**
     * Publishes the finished frame. The whole backBuffer is copied into frontBuffer under the
     * lock, then the repaint is requested outside it so the Swing thread can take the lock in
     * paintComponent. backBuffer keeps its contents, so the next frame draws over the old one
     * unless it calls background first.
     */
    public void render() {
        synchronized (this) {
            if (frontBuffer != null && backBuffer != null) {
                // Transfer backBuffer ke frontBuffer (double buffering sederhana)
                // Ini aman asalkan size buffer sama
                Graphics2D g = frontBuffer.createGraphics();
                g.drawImage(backBuffer, 0, 0, null);
                g.dispose();
            }
        }
        panel.repaint();
    }

    // ── Primitif (Koordinat Logis → Koordinat Fisik) ──────────────────────────

    @Override
    public synchronized void background(int r, int g, int b) {
        // Fills the whole physical viewport and ignores logical coordinates, though the current
        // clip still applies. Each component must lie in 0 to 255, or Color rejects it.
        g2d.setColor(new Color(r, g, b));
        g2d.fillRect(0, 0, viewportSize.width, viewportSize.height);
        // Restores the caller's colour, so background does not change what the next shape is drawn
        // with.
        g2d.setColor(currentColor);
    }

    @Override
    public synchronized void background(int color) {
        // Unpacks 0xRRGGBB; for 0x336699 this gives r 51, g 102, b 153. Bits above the low 24 are
        // ignored, so an alpha byte in the top position has no effect.
        background((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }

    @Override
    public synchronized void setColor(int r, int g, int b) {
        currentColor = new Color(r, g, b);
        g2d.setColor(currentColor);
    }

    @Override
    public synchronized void setColor(int r, int g, int b, int a) {
        currentColor = new Color(r, g, b, a);
        g2d.setColor(currentColor);
    }

    @Override
    public synchronized void setColor(int color) {
        // Uses the same 0xRRGGBB unpacking as background(int), so the resulting colour is always
        // fully opaque.
        setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }

    @Override public synchronized void fillRect(int x, int y, int w, int h) {
        // Each logical value is scaled separately. At a 960x640 viewport the scale is 2.0, so
        // fillRect(10, 5, 3, 0) covers x 20, y 10, width 6 and height 1, because sw and sh never
        // return less than 1.
        g2d.fillRect(sx(x), sy(y), sw(w), sh(h));
    }

    @Override public synchronized void drawRect(int x, int y, int w, int h) {
        g2d.drawRect(sx(x), sy(y), sw(w), sh(h));
    }

    @Override public synchronized void fillRoundRect(int x, int y, int w, int h, int arc) {
        // A zero or negative arc falls back to a square-cornered rectangle.
        if (arc <= 0) { fillRect(x, y, w, h); return; }
        // The arc scales on the X axis only, so corners stay circular when the X and Y scales
        // differ.
        int a = sw(arc);
        g2d.fill(new RoundRectangle2D.Float(sx(x), sy(y), sw(w), sh(h), a, a));
    }

    @Override public synchronized void drawRoundRect(int x, int y, int w, int h, int arc) {
        if (arc <= 0) { drawRect(x, y, w, h); return; }
        int a = sw(arc);
        g2d.draw(new RoundRectangle2D.Float(sx(x), sy(y), sw(w), sh(h), a, a));
    }

    @Override public synchronized void fillCircle(int cx, int cy, int r) {
        // The radius scales by X only, so the shape stays a circle and does not become an ellipse
        // when the viewport aspect differs from 3:2. The centre is still scaled on each axis.
        int sr = sw(r);
        g2d.fillOval(sx(cx) - sr, sy(cy) - sr, sr * 2, sr * 2);
    }

    @Override public synchronized void drawCircle(int cx, int cy, int r) {
        int sr = sw(r);
        g2d.drawOval(sx(cx) - sr, sy(cy) - sr, sr * 2, sr * 2);
    }

    @Override public synchronized void fillOval(int x, int y, int w, int h) {
        g2d.fillOval(sx(x), sy(y), sw(w), sh(h));
    }

    @Override public synchronized void drawOval(int x, int y, int w, int h) {
        g2d.drawOval(sx(x), sy(y), sw(w), sh(h));
    }

    @Override public synchronized void drawLine(int x1, int y1, int x2, int y2) {
        g2d.drawLine(sx(x1), sy(y1), sx(x2), sy(y2));
    }

    @Override
    public synchronized void drawGradient(int x, int y, int w, int h,
                                          int r1, int g1, int b1,
                                          int r2, int g2, int b2,
                                          boolean vertical) {
        Color c1 = new Color(r1, g1, b1);
        Color c2 = new Color(r2, g2, b2);
        // In physical pixels, the gradient runs from the rectangle's top edge to its bottom when
        // vertical, otherwise from left to right. Outside that span, GradientPaint holds the end
        // colours.
        GradientPaint gp = vertical
                ? new GradientPaint(sx(x), sy(y), c1, sx(x), sy(y) + sh(h), c2)
                : new GradientPaint(sx(x), sy(y), c1, sx(x) + sw(w), sy(y), c2);
        // The previous paint is put back after the fill, then currentColor is set again because
        // setPaint replaced the colour.
        Paint old = g2d.getPaint();
        g2d.setPaint(gp);
        g2d.fillRect(sx(x), sy(y), sw(w), sh(h));
        g2d.setPaint(old);
        g2d.setColor(currentColor);
    }

    @Override
    public synchronized void drawGradientRoundRect(int x, int y, int w, int h, int arc,
                                                   int r1, int g1, int b1,
                                                   int r2, int g2, int b2,
                                                   boolean vertical) {
        Color c1 = new Color(r1, g1, b1);
        Color c2 = new Color(r2, g2, b2);
        GradientPaint gp = vertical
                ? new GradientPaint(sx(x), sy(y), c1, sx(x), sy(y) + sh(h), c2)
                : new GradientPaint(sx(x), sy(y), c1, sx(x) + sw(w), sy(y), c2);
        Paint old = g2d.getPaint();
        g2d.setPaint(gp);
        // Unlike fillRoundRect, the arc width scales by X and the arc height by Y, and there is no
        // square-corner fallback. An arc of 0 still becomes 1 pixel through sw and sh.
        g2d.fillRoundRect(sx(x), sy(y), sw(w), sh(h), sw(arc), sh(arc));
        g2d.setPaint(old);
        g2d.setColor(currentColor);
    }

    @Override
    public synchronized void drawDimOverlay(int alpha) {
        Composite old = g2d.getComposite();
        // Maps alpha 0 to 255 onto 0.0 to 1.0, so 128 dims by about half. Values above 255 are
        // capped at full black, and negative values are rejected by AlphaComposite.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1.0f, (float) alpha / 255.0f)));
        g2d.setColor(Color.BLACK);
        // Covers the whole viewport regardless of logical coordinates, within the current clip.
        g2d.fillRect(0, 0, viewportSize.width, viewportSize.height);
        g2d.setComposite(old);
        g2d.setColor(currentColor);
    }

    // ── Clip & Stack ──────────────────────────────────────────────────────────

    private final Stack<Shape> clipStack = new Stack<>();

    @Override
    public synchronized void setClip(int x, int y, int w, int h) {
        // Replaces any existing clip rather than intersecting with it; clipRect narrows the
        // current clip instead.
        g2d.setClip(sx(x), sy(y), sw(w), sh(h));
    }

    @Override
    public synchronized void setClipRoundRect(int x, int y, int w, int h, int arc) {
        if (arc <= 0) { setClip(x, y, w, h); return; }
        int a = sw(arc);
        g2d.setClip(new RoundRectangle2D.Float(sx(x), sy(y), sw(w), sh(h), a, a));
    }

    @Override
    public synchronized void clipRect(int x, int y, int w, int h) {
        // Intersects with the current clip, so nested regions can only shrink.
        g2d.clipRect(sx(x), sy(y), sw(w), sh(h));
    }

    @Override
    public synchronized void clearClip() { g2d.setClip(null); }

    @Override
    public synchronized void pushClip() {
        // Saves the current clip, which may be null for no clip. Stack accepts null, and popClip
        // restores it as null, which clears the clip.
        clipStack.push(g2d.getClip());
    }

    @Override
    public synchronized void popClip() {
        // Popping an empty stack does nothing and leaves the current clip unchanged.
        if (!clipStack.isEmpty()) {
            g2d.setClip(clipStack.pop());
        }
    }

    // ── Teks ──────────────────────────────────────────────────────────────────

    @Override
    public synchronized void print(String text, int x, int y) {
        if (text == null) return;
        // y is the text baseline, not the top of the glyphs, as with Graphics2D.drawString.
        g2d.drawString(text, sx(x), sy(y));
    }

    @Override
    public synchronized void setTextSize(int size) {
        // Font size uses the mean of both scales and 9 physical points per size unit. At 960x640
        // (scale 2.0), size 2 gives round(2 × 9 × 2.0) = 36. The result is never below 10, so size
        // 1 at 480x320 gives 10 rather than 9.
        double avgScale = (scaleX() + scaleY()) / 2.0;
        int fontSize = Math.max(10, (int) Math.round(size * 9.0 * avgScale));
        Font f = g2d.getFont();
        // Keeps the current font family and style and changes only the size.
        g2d.setFont(new Font(f.getName(), f.getStyle(), fontSize));
    }

    /**
     * setFont menerjemahkan logical font size → physical.
     */
    @Override
    public synchronized void setFont(String name, int style, int size) {
        double avgScale = (scaleX() + scaleY()) / 2.0;
        // Here size is in logical points, scaled by the mean scale and floored at 10: size 12 at
        // scale 1.5 gives 18.
        int scaledSize = Math.max(10, (int) Math.round(size * avgScale));
        g2d.setFont(new Font(name, style, scaledSize));
    }

    /**
     * getTextWidth return logical width (physical stringWidth / scaleX).
     */
    @Override
    public synchronized int getTextWidth(String text) {
        if (text == null) return 0;
        FontMetrics fm = g2d.getFontMetrics();
        // Checks for a zero scale, which a zero-width viewport would give, before dividing.
        if (scaleX() <= 0.0) return fm.stringWidth(text);
        // Converts back to logical units: a string 120 pixels wide at scale 2.0 reports 60.
        return (int) Math.round(fm.stringWidth(text) / scaleX());
    }

    /**
     * Position and size are scaled like shapes, with size scaled by X only; the colour components
     * are passed through unchanged.
     */
    @Override
    public synchronized void drawVectorIcon(String iconName, int x, int y, int size, int r, int g, int b) {
        // Ikon digambar langsung di Graphics2D scaling (sx,sy,sw)
        AuroraIcons.draw(g2d, iconName, sx(x), sy(y), sw(size), r, g, b);
    }

    // ── Gambar ────────────────────────────────────────────────────────────────

    @Override
    public void clearImageCache() {
        // Drops both master and sized entries, including the 1x1 load markers, so later draws
        // start new loads.
        imageCache.clear();
    }

    @Override
    public void preloadImage(String imagePath, int w, int h) {
        // Starts a background load so that a later drawImage at the same logical size finds the
        // fitted copy ready; the method returns at once.
        if (imagePath == null || imagePath.isEmpty()) return;

        int targetW = sw(w);
        int targetH = sh(h);
        // The key uses the physical target size, so the same image preloaded before and after a
        // viewport change gets separate entries.
        String cacheKey = imagePath + "_" + targetW + "x" + targetH;

        SoftReference<BufferedImage> ref = imageCache.get(cacheKey);
        // A live entry, whether a loaded image or a 1x1 marker for a load in progress, means there
        // is nothing more to do.
        if (ref != null && ref.get() != null) return;

        // Marks the key with a 1x1 image before the task starts, so repeated calls and drawImage
        // do not queue a second load for it.
        imageCache.put(cacheKey, new SoftReference<>(
                new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)));

        AuroraGlobals.getExecutor().execute(() -> {
            BufferedImage loaded = loadImage(imagePath);
            if (loaded != null) {
                // Images larger than 1600 pixels on either side are shrunk before being cached as
                // the master, which bounds memory: a 3200x2400 image becomes 1600x1200.
                if (loaded.getWidth() > 1600 || loaded.getHeight() > 1600) {
                    loaded = scaleToFit(loaded, 1600, 1600);
                }
                // Stores the master under the bare path so that other target sizes can be derived
                // later without reading the file again.
                imageCache.put(imagePath, new SoftReference<>(loaded));

                BufferedImage scaled = scaleToFit(loaded, targetW, targetH);
                imageCache.put(cacheKey, new SoftReference<>(scaled));
            }
        });
    }

    /**
     * Draws a cached image fitted inside the box and centred, keeping its aspect ratio. On a miss
     * for the sized key, it first tries to derive the copy from the master; with no master, it
     * queues a load and draws a labelled placeholder until the image is ready.
     */
    @Override
    public synchronized void drawImage(String imagePath, int x, int y, int w, int h) {
        if (imagePath == null || imagePath.isEmpty()) return;

        int targetW = sw(w);
        int targetH = sh(h);
        String cacheKey = imagePath + "_" + targetW + "x" + targetH;

        SoftReference<BufferedImage> ref = imageCache.get(cacheKey);
        // img is null when there is no entry or its soft reference was cleared. A 1x1 marker
        // counts as present, so it skips the reload below.
        BufferedImage img = (ref != null) ? ref.get() : null;

        if (img == null) {
            SoftReference<BufferedImage> masterRef = imageCache.get(imagePath);
            BufferedImage masterImg = (masterRef != null) ? masterRef.get() : null;

            if (masterImg == null) {
                // The marker is set before the task is submitted, so the following frames reach
                // the placeholder branch instead of queuing another load.
                imageCache.put(cacheKey, new SoftReference<>(
                        new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)));

                AuroraGlobals.getExecutor().execute(() -> {
                    BufferedImage loaded = loadImage(imagePath);
                    if (loaded != null) {
                        if (loaded.getWidth() > 1600 || loaded.getHeight() > 1600) {
                            loaded = scaleToFit(loaded, 1600, 1600);
                        }
                        imageCache.put(imagePath, new SoftReference<>(loaded));

                        BufferedImage scaled = scaleToFit(loaded, targetW, targetH);
                        imageCache.put(cacheKey, new SoftReference<>(scaled));

                        // Only repaints the panel. The new image appears once the caller calls
                        // drawImage again and renders another frame.
                        panel.repaint();
                    }
                });
            } else {
                // A master only 1 pixel wide is treated like a marker: nothing is derived and the
                // placeholder is drawn.
                if (masterImg.getWidth() > 1) {
                    BufferedImage scaled = scaleToFit(masterImg, targetW, targetH);
                    imageCache.put(cacheKey, new SoftReference<>(scaled));
                    img = scaled;
                }
            }
        }

        if (img != null && img.getWidth() > 1) {
            // Centres the fitted image in the target box. For a 200x200 box and a 200x150 image,
            // offX is 0 and offY is (200 − 150) / 2 = 25.
            int offX = sx(x) + (targetW - img.getWidth()) / 2;
            int offY = sy(y) + (targetH - img.getHeight()) / 2;
            g2d.drawImage(img, offX, offY, null);
        } else {
            // Placeholder: a dark box, a border and the file name, shown while loading or after a
            // load that returned nothing. The font and colour are restored afterwards.
            Color prev = currentColor;
            Font prevFont = g2d.getFont();
            g2d.setColor(new Color(30, 30, 60));
            g2d.fillRect(sx(x), sy(y), sw(w), sh(h));
            g2d.setColor(new Color(100, 100, 160));
            g2d.drawRect(sx(x), sy(y), sw(w), sh(h));
            g2d.setColor(Color.WHITE);
            String label = " " + baseName(imagePath);
            // The label font follows the Y scale but is never below 9 points.
            g2d.setFont(new Font("SansSerif", Font.PLAIN, Math.max(9, sh(8))));
            g2d.drawString(label, sx(x) + 4, sy(y) + sh(h) / 2);
            g2d.setFont(prevFont);
            g2d.setColor(prev);
        }
    }

    /**
     * Returns a copy scaled by the smaller of the two ratios, so it fits both limits with its
     * aspect kept; smaller images are enlarged too. Each side is at least 1 pixel. A 400x100
     * source fitted into 200x200 gives ratio 0.5 and a 200x50 result.
     */
    private BufferedImage scaleToFit(BufferedImage src, int maxW, int maxH) {
        int imgW = src.getWidth();
        int imgH = src.getHeight();

        double ratioX = (double) maxW / imgW;
        double ratioY = (double) maxH / imgH;
        double ratio  = Math.min(ratioX, ratioY);

        int newW = Math.max(1, (int)(imgW * ratio));
        int newH = Math.max(1, (int)(imgH * ratio));

        return scaleImage(src, newW, newH);
    }

    private BufferedImage scaleImage(BufferedImage src, int width, int height) {
        // SCALE_SMOOTH favours quality over speed. Drawing the result into a new ARGB image gives
        // a BufferedImage that the cache can hold.
        Image tmp = src.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        BufferedImage dimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = dimg.createGraphics();
        g2.drawImage(tmp, 0, 0, null);
        g2.dispose();
        return dimg;
    }

    private BufferedImage loadImage(String path) {
        // Strips a leading SD:: prefix made of uppercase letters or digits and a slash, and turns
        // backslashes into slashes, giving a relative path.
        String clean = path.replaceAll("^SD::[A-Z0-9]+/", "").replace("\\", "/");
        // The first lookup is the classpath under sdcard/. A read failure there falls through to
        // the file checks.
        URL url = getClass().getClassLoader().getResource("sdcard/" + clean);
        if (url != null) {
            try { return ImageIO.read(url); } catch (IOException ignored) {}
        }
        // Next comes the path as given, unstripped, on the file system, and last the stripped path
        // under the user's home directory.
        File file = new File(path);
        if (!file.exists()) {
            file = new File(System.getProperty("user.home"), clean);
        }
        if (file.exists()) {
            try { return ImageIO.read(file); } catch (IOException e) { return null; }
        }
        // Null makes the loader tasks cache nothing, so the 1x1 marker stays and the placeholder
        // keeps showing.
        return null;
    }

    private String baseName(String path) {
        // Handles both separator kinds; a path with neither is returned whole.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Writes frontBuffer, the last frame passed to render, as PNG at viewport resolution.
     * IOExceptions are ignored, so a failed save gives no signal.
     */
    public void saveScreenshot(String path) {
        try {
            if (frontBuffer != null) {
                ImageIO.write(frontBuffer, "png", new File(path));
            }
        } catch (IOException ignored) {}
    }

    @Override public int getWidth()  { return LOGICAL_W; }
    @Override public int getHeight() { return LOGICAL_H; }

    // ── Helpers ───────────────────────────────────────────────────────────────

    @Override
    public synchronized void drawBufferedImage(BufferedImage img, int x, int y, int w, int h) {
        // Unlike drawImage, the image is stretched to fill the box exactly, with no aspect fit or
        // centring; null is ignored.
        if (img == null) return;
        g2d.drawImage(img, sx(x), sy(y), sw(w), sh(h), null);
    }

    public int getViewportWidth()  { return viewportSize.width; }
    public int getViewportHeight() { return viewportSize.height; }

    /**
     * Physical pixels per logical unit; an 800x480 viewport gives scaleX 1.667 and scaleY 1.5.
     */
    private double scaleX() { return viewportSize.width  / (double) LOGICAL_W; }
    private double scaleY() { return viewportSize.height / (double) LOGICAL_H; }

    /**
     * Positions round to the nearest pixel and may be zero or negative.
     */
    private int sx(int x) { return (int) Math.round(x * scaleX()); }
    private int sy(int y) { return (int) Math.round(y * scaleY()); }
    /**
     * Sizes are at least 1 pixel, so a zero or negative logical size still draws a 1-pixel shape.
     */
    private int sw(int w) { return Math.max(1, (int) Math.round(w * scaleX())); }
    private int sh(int h) { return Math.max(1, (int) Math.round(h * scaleY())); }
}

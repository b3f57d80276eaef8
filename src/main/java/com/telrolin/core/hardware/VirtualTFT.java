/*
 * Emulates a 480x320 display by drawing into an off-screen ARGB image through one Graphics2D. A
 * Swing panel shows that image at twice the size. Drawing methods change the image and then
 * request a repaint. Mouse and key events on the panel feed the shared mouse and keyboard in
 * AuroraGlobals, with mouse coordinates halved to display pixels. The panel is shown either as an
 * OS overlay or embedded in a given container.
 */
package com.telrolin.core.hardware;

import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class VirtualTFT {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 320;
    
    private BufferedImage buffer;
    /**
     * Kept for the buffer's lifetime, so the color and font set by setColor, stroke or setTextSize
     * carry over to all later drawing.
     */
    private Graphics2D g2d;
    private JPanel panel; 
    
    private Color currentColor = Color.WHITE;
    private Color backColor = Color.BLACK;

    /**
     * Clears the buffer to black before switching the drawing color to white, so the first frame
     * is black and default drawing is white.
     */
    public VirtualTFT() {
        buffer = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        g2d = buffer.createGraphics();
        g2d.setColor(Color.BLACK);
        g2d.fillRect(0, 0, WIDTH, HEIGHT);
        g2d.setColor(currentColor);
        
        panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Scales the buffer to 960x640 on every paint; the mouse handlers divide by two to
                // map back.
                g.drawImage(buffer, 0, 0, VirtualTFT.WIDTH * 2, VirtualTFT.HEIGHT * 2, null); 
            }
        };
        panel.setPreferredSize(new Dimension(WIDTH * 2, HEIGHT * 2)); 
        
        panel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Example: panel pixel (301, 97) becomes display pixel (150, 48) by integer
                // division; z is always 0.
                AuroraGlobals.getMouse().move(e.getX() / 2, e.getY() / 2, 0);
            }
            @Override
            public void mouseDragged(MouseEvent e) {
                AuroraGlobals.getMouse().move(e.getX() / 2, e.getY() / 2, 0);
            }
        });
        
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Ids 1, 2 and 4 are the ones VirtualMouse recognizes, and releases use the same
                // mapping so each state returns to false.
                if (SwingUtilities.isLeftMouseButton(e)) AuroraGlobals.getMouse().press(1);
                if (SwingUtilities.isRightMouseButton(e)) AuroraGlobals.getMouse().press(2);
                if (SwingUtilities.isMiddleMouseButton(e)) AuroraGlobals.getMouse().press(4);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) AuroraGlobals.getMouse().release(1);
                if (SwingUtilities.isRightMouseButton(e)) AuroraGlobals.getMouse().release(2);
                if (SwingUtilities.isMiddleMouseButton(e)) AuroraGlobals.getMouse().release(4);
            }
        });

        // ======== TECLADO FÍSICO -> TFT VIRTUAL ========
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The arrow replacements '%', '&', '\'' and '(' are 37 to 40, the same values as
                // the arrow key codes, so buffer readers get the key code. Enter becomes '\n' and
                // Escape 27.
                char c = e.getKeyChar();
                if (e.getKeyCode() == KeyEvent.VK_ENTER) c = '\n';
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) c = 27; 
                
                if (e.getKeyCode() == KeyEvent.VK_LEFT) c = '%';
                if (e.getKeyCode() == KeyEvent.VK_RIGHT) c = '\'';
                if (e.getKeyCode() == KeyEvent.VK_UP) c = '&';
                if (e.getKeyCode() == KeyEvent.VK_DOWN) c = '(';
                
                // Keys with no character and no override, such as Shift, produce CHAR_UNDEFINED
                // and are dropped; others go to the key-code queue through press.
                if (c != KeyEvent.CHAR_UNDEFINED) {
                    AuroraGlobals.getKeyboard().press(c);
                }
            }
        });
    }

    public void showWindow(OperatingSystem os) {
        if (os != null) {
            os.showOverlay(panel, "TFT Emulator", WIDTH * 2, HEIGHT * 2);
            panel.requestFocusInWindow();
        }
    }

    // ======== EMBUTE O TFT CENTRALIZADO NO CONTAINER ========
    public void embedInContainer(JPanel container) {
        if (container != null) {
            // Runs on the Swing event thread. If the panel is already in this container it only
            // refocuses; otherwise it detaches it from its old parent, centers it with offsets
            // clamped at 0, and adds it at index 0. Example: a 1200x800 container gives offset
            // (120, 80).
            SwingUtilities.invokeLater(() -> {
                if (panel.getParent() == container) {
                    panel.requestFocusInWindow();
                    return;
                }
                if (panel.getParent() != null) {
                    panel.getParent().remove(panel);
                }
                int cx = (container.getWidth() - WIDTH * 2) / 2;
                int cy = (container.getHeight() - HEIGHT * 2) / 2;
                if (cx < 0) cx = 0;
                if (cy < 0) cy = 0;
                panel.setBounds(cx, cy, WIDTH * 2, HEIGHT * 2);
                container.add(panel, 0);
                container.revalidate();
                container.repaint();
                panel.requestFocusInWindow();
            });
        }
    }

    private void refresh() {
        panel.repaint();
    }

    /**
     * Strips an "SD::SD1/" prefix and loads the rest as a classpath resource, so
     * "SD::SD1/img/a.png" reads "/SDCARD/img/a.png". A missing resource or an exception yields a
     * 1x1 transparent image.
     */
    public PImage loadImage(String path) {
        if (path.startsWith("SD::SD1/")) path = path.substring(8);
        try (InputStream is = getClass().getResourceAsStream("/SDCARD/" + path)) {
            if (is != null) return new PImage(ImageIO.read(is));
        } catch (Exception ignore) {}
        return new PImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
    }

    public void clrScr() { background(0, 0, 0); }
    public void fillScr(int r, int g, int b) { background(r, g, b); }
    public int getDisplayXSize() { return WIDTH; }
    public int getDisplayYSize() { return HEIGHT; }
    /**
     * Draws along row y from x to x + w in the Graphics2D's current color.
     */
    public void drawPixelLine(int x, int y, int w, Object color) { g2d.drawLine(x, y, x + w, y); refresh(); }
    public void setColor(int r, int g, int b) {
        currentColor = new Color(r, g, b);
        g2d.setColor(currentColor);
    }
    /**
     * Restores the previous color afterwards so that later primitives keep the color set by
     * setColor.
     */
    public void background(int r, int g, int b) {
        Color old = g2d.getColor();
        g2d.setColor(new Color(r, g, b));
        g2d.fillRect(0, 0, WIDTH, HEIGHT);
        g2d.setColor(old);
        refresh();
    }
    public void imageoriginal(PImage img, int x, int y) { image(img, x, y); }
    public void imagetransparente(PImage img, int x, int y) { image(img, x, y); }
    public void image(PImage img, int x, int y) {
        if (img != null && img.image != null) {
            g2d.drawImage(img.image, x, y, null);
            refresh();
        }
    }
    /**
     * drawImage takes a width and a height here, so the image is scaled to x1 by y1 pixels at (x,
     * y); x1 and y1 are not a second corner.
     */
    public void imagepont(PImage img, int x, int y, int x1, int y1) {
        if (img != null && img.image != null) {
            g2d.drawImage(img.image, x, y, x1, y1, null);
            refresh();
        }
    }
    public int width() { return WIDTH; }
    public int height() { return HEIGHT; }
    public void setFont(Object font) { }
    public void setBackColor(int r, int g, int b) { backColor = new Color(r, g, b); }
    public void setBackColor(Object transparent) { backColor = new Color(0,0,0,0); }
    /**
     * drawString places text by its baseline, so the +10 puts the baseline 10 pixels below the
     * given y.
     */
    public void print2(String text, int x, int y) {
        if (text == null) return;
        g2d.drawString(text, x, y + 10); 
        refresh();
    }
    /**
     * Offsets the bounding box by r so the circle is centered: r = 5 at (20, 20) covers 10x10 from
     * (15, 15).
     */
    public void fillCircle(int x, int y, int r) { g2d.fillOval(x - r, y - r, r * 2, r * 2); refresh(); }
    public void drawCircle(int x, int y, int r) { g2d.drawOval(x - r, y - r, r * 2, r * 2); refresh(); }
    public void drawLine(int x1, int y1, int x2, int y2) { g2d.drawLine(x1, y1, x2, y2); refresh(); }
    public void print(String text, int x, int y) { print2(text, x, y); }
    public void printNumF(double num, int dec, int x, int y) { print2(String.format("%." + dec + "f", num), x, y); }
    public void printNumI(int num, int x, int y) { print2(String.valueOf(num), x, y); }
    public void drawRect(int x, int y, int w, int h) { g2d.drawRect(x, y, w, h); refresh(); }
    public void drawRoundRect(int x, int y, int w, int h) { g2d.drawRoundRect(x, y, w, h, 5, 5); refresh(); }
    public void fillRoundRect(int x, int y, int w, int h) { g2d.fillRoundRect(x, y, w, h, 5, 5); refresh(); }
    public void fillRect(int x, int y, int w, int h) { g2d.fillRect(x, y, w, h); refresh(); }
    public int getFontXsize() { return 8; }
    public int getFontYsize() { return 12; }
    public void printChar(char c, int x, int y) { print2(String.valueOf(c), x, y); }
    public void setCursor(int x, int y) { }
    public void stroke(int r, int g, int b) { setColor(r, g, b); }
    public void print(String s) { print2(s, 0, 0); }
    /**
     * The font size is size * 8 points, e.g. size 2 gives 16, and stays set for all later text.
     */
    public void setTextSize(int size) { g2d.setFont(new Font("Monospaced", Font.PLAIN, size * 8)); }

    /**
     * Writes the unscaled buffer as PNG to a file-system path, bypassing Storage; errors are
     * swallowed, so failure is silent.
     */
    public void saveScreenshot(String path) {
        try {
            ImageIO.write(buffer, "png", new java.io.File(path));
        } catch (Exception ignore) {}
    }
}

/*
 * Shows one image file full-screen, with zoom from 1x to 5x, panning by mouse drag, arrow keys and
 * scrollbars, and a bottom overlay bar holding zoom buttons, a zoom percentage label and a close
 * button. init reads the image's pixel size once and registers a single anonymous widget whose
 * handleInput and render forward to update and doRender. Both call computeLayout for the same
 * sizes. update changes and clamps zoom and offsets, while doRender places the scrollbars, buttons
 * and zoom label whose bounds the next update hit-tests, so clicks are matched against the
 * previous frame's layout.
 */
package com.telrolin.app.aiimageviewer;

import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.RoundButton;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.Scrollbar;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class AiImageViewerApp implements Application {

    private OperatingSystem os;
    private String imagePath;
    private Screen screen;

    // ── Action bar ────────────────────────────────────────────────────────
    private final RoundButton zoomOutBtn = new RoundButton(0, 0, 15, null);
    private final RoundButton zoomInBtn  = new RoundButton(0, 0, 15, null);
    private final Button      exitBtn    = new Button(0, 0, 110, 32, "Fechar",
            new int[]{220, 60, 60}, new int[]{255, 255, 255});

    // ── Zoom & Pan ────────────────────────────────────────────────────────
    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 5.0f;
    /**
     * Multiplies the fit-to-screen size; every change in update clamps it to MIN_ZOOM..MAX_ZOOM.
     */
    private float zoom = MIN_ZOOM;
    /**
     * How far the zoomed image is scrolled, in screen pixels; update clamps each to 0..maxOffset
     * from computeLayout.
     */
    private int   offsetX = 0, offsetY = 0;
    private boolean isPanning = false;
    private int lastMouseX = 0, lastMouseY = 0;
    /**
     * Starts far off screen so no hover highlight shows before the first update call; doRender
     * reads it because it has no Input.
     */
    private int curMouseX = -1000, curMouseY = -1000;

    /**
     * Zero means the image could not be read, and computeLayout then sizes the image to the whole
     * viewport.
     */
    private int imgNaturalW = 0, imgNaturalH = 0;

    // ── Scrollbars ──────────────────────────────────────────────────────────
    private Scrollbar vScroll;
    private Scrollbar hScroll;

    // ── Zoom label bounds ────────────────────────────────────────────────────
    private int zoomLabelX = 0, zoomLabelY = 0, zoomLabelW = 44;

    /**
     * Mouse state from the previous update, so a held press changes zoom once rather than every
     * frame.
     */
    private boolean zoomBtnsWasPressed = false;

    public AiImageViewerApp(String imagePath) {
        this.imagePath = imagePath;
    }

    // ── init ──────────────────────────────────────────────────────────────
    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        screen  = new Screen();
        screen.TitleVisible = false;

        exitBtn.arc      = 16;
        exitBtn.fontSize = 13;
        exitBtn.onClick  = () -> os.exitCurrentApplication();

        // Zoom buttons
        zoomOutBtn.glyphText = "-";
        zoomOutBtn.bgColor   = Theme.BG_SURFACE;
        zoomOutBtn.iconColor = new int[]{255, 255, 255};

        zoomInBtn.glyphText = "+";
        zoomInBtn.bgColor   = Theme.BG_SURFACE;
        zoomInBtn.iconColor = new int[]{255, 255, 255};

        // Read natural image dimensions without the ImageIO disk cache
        try {
            // ImageIO.setUseCache is a global ImageIO setting, so it holds for all later ImageIO
            // reads in the process, not just this one.
            ImageIO.setUseCache(false);
            // The image is decoded only to learn its size; drawing goes through Display.drawImage
            // by path. On a null result or any exception both sizes stay 0.
            BufferedImage probe = ImageIO.read(new File(imagePath));
            if (probe != null) {
                imgNaturalW = probe.getWidth();
                imgNaturalH = probe.getHeight();
            }
        } catch (Exception ignored) {}

        // Geometry is placeholder; doRender sets position, size and maxScroll each frame.
        vScroll = new Scrollbar(0, 0, 15, 0, 0, 0);
        hScroll = new Scrollbar(0, 0, 0, 15, 0, 0);

        screen.components.add(new Widget() {
            @Override
            public void handleInput(Input input) {
                AiImageViewerApp.this.update(input);
            }
            @Override
            public void render(Display d) {
                AiImageViewerApp.this.doRender(d);
            }
        });
    }

    // ── Layout helpers ──────────────────────────────────────────────────
    /** Returns [drawW, drawH, maxOffsetX, maxOffsetY] */
    private int[] computeLayout(int W, int H) {
        // fitScale is the largest scale at which the whole image fits. Example: 1920x1080 in
        // 800x600 gives sx≈0.417, sy≈0.556, so base is 800x450, and at zoom 2 draw is 1600x900
        // with maxOffsetX 800 and maxOffsetY 300.
        float fitScale = 1f;
        if (imgNaturalW > 0 && imgNaturalH > 0) {
            float sx = (float) W / imgNaturalW;
            float sy = (float) H / imgNaturalH;
            fitScale = Math.min(sx, sy);
        }
        int baseW = imgNaturalW > 0 ? Math.round(imgNaturalW * fitScale) : W;
        int baseH = imgNaturalH > 0 ? Math.round(imgNaturalH * fitScale) : H;

        int drawW = Math.round(baseW * zoom);
        int drawH = Math.round(baseH * zoom);
        
        // Zero on an axis where the image fits; doRender then centres it and hides that scrollbar.
        int maxOffsetX = Math.max(0, drawW - W);
        int maxOffsetY = Math.max(0, drawH - H);
        return new int[]{drawW, drawH, maxOffsetX, maxOffsetY};
    }

    /**
     * Returns to the fit-to-screen size, scrolled to the top-left.
     */
    private void resetZoom() {
        zoom = MIN_ZOOM;
        offsetX = 0;
        offsetY = 0;
    }

    // ── update ───────────────────────────────────────────────────────────────
    private void update(Input input) {
        // Exits at once and skips the rest of the frame's input.
        if (input.getNextKey() == 27) { // ESC to close
            os.exitCurrentApplication();
            return;
        }

        int W = os.getDisplay().getWidth();
        int H = os.getDisplay().getHeight();

        // Keyboard zoom
        if (input.isKeyPressed('+') || input.isKeyPressed('=')) {
            // Fine step of 0.05 per update call in which the key is reported pressed.
            zoom = Math.min(MAX_ZOOM, zoom + 0.05f);
        }
        if (input.isKeyPressed('-')) {
            zoom = Math.max(MIN_ZOOM, zoom - 0.05f);
        }

        // Scroll wheel zoom
        int scrollDelta = input.getMouseScroll();
        // A negative wheel delta zooms in and a positive one zooms out, 0.10 per call.
        if (scrollDelta < 0) {
            zoom = Math.min(MAX_ZOOM, zoom + 0.10f);
        } else if (scrollDelta > 0) {
            zoom = Math.max(MIN_ZOOM, zoom - 0.10f);
        }

        // Keyboard pan
        int panSpeed = 20;
        // Offsets may leave their range here; the clamp further down pulls them back.
        if (input.isKeyPressed(37)) offsetX -= panSpeed; // left
        if (input.isKeyPressed(39)) offsetX += panSpeed; // right
        if (input.isKeyPressed(38)) offsetY -= panSpeed; // up
        if (input.isKeyPressed(40)) offsetY += panSpeed; // down

        int mx = input.getMouseX();
        int my = input.getMouseY();
        curMouseX = mx; curMouseY = my; // save for render

        // Each scrollbar's hit area is widened by 5 pixels across its thickness, using the
        // geometry doRender set last frame.
        boolean overVScroll = (mx >= vScroll.x - 5 && mx <= vScroll.x + vScroll.width + 5 && my >= vScroll.y && my <= vScroll.y + vScroll.height);
        boolean overHScroll = (mx >= hScroll.x && mx <= hScroll.x + hScroll.width && my >= hScroll.y - 5 && my <= hScroll.y + hScroll.height + 5);
        boolean overExitBtn = exitBtn.contains(mx, my);
        boolean overZoomBtns = zoomOutBtn.contains(mx, my) || zoomInBtn.contains(mx, my);
        boolean overZoomLabel = mx >= zoomLabelX && mx <= zoomLabelX + zoomLabelW
                     && my >= zoomLabelY && my <= zoomLabelY + 16;

        // Zoom buttons: detect press once (edge)
        boolean zoomPressed = input.isMousePressed();
        // Only one action per press, checked in this order. Example: pressing "+" at 1.0 gives
        // 1.25; at 4.9 it gives 5.0 because of the clamp.
        if (zoomPressed && !zoomBtnsWasPressed) {
            if (zoomOutBtn.contains(mx, my)) { zoom = Math.max(MIN_ZOOM, zoom - 0.25f); }
            else if (zoomInBtn.contains(mx, my)) { zoom = Math.min(MAX_ZOOM, zoom + 0.25f); }
            else if (overZoomLabel) { resetZoom(); }
        }
        zoomBtnsWasPressed = zoomPressed;

        // Computed after the zoom changes above so the clamp below uses this frame's zoom.
        int[] layout = computeLayout(W, H); // [drawW, drawH, maxOffsetX, maxOffsetY]
        int maxOffsetX = layout[2];
        int maxOffsetY = layout[3];

        // Left Drag to pan
        if (input.isMousePressed()) {
            // A press starting on a scrollbar, the exit button or a zoom button does not pan; the
            // zoom label is not excluded. Once panning has started it continues until release,
            // wherever the mouse goes.
            if (!isPanning && !overVScroll && !overHScroll && !overExitBtn && !overZoomBtns) {
                isPanning = true;
                lastMouseX = mx;
                lastMouseY = my;
            } else if (isPanning) {
                // Offsets move opposite to the mouse so the image follows the cursor: dragging 30
                // px right lowers offsetX by 30, and drawX = -offsetX moves the image right.
                offsetX -= (mx - lastMouseX);
                offsetY -= (my - lastMouseY);
                lastMouseX = mx;
                lastMouseY = my;
            }
        } else {
            isPanning = false;
        }

        // Scrollbars get no input while panning. Their value is copied only if that axis can
        // scroll and the value changed, so they don't overwrite key or drag movement made this
        // frame.
        if (!isPanning) {
            int oldVScroll = vScroll.scrollOffset;
            int oldHScroll = hScroll.scrollOffset;
            
            vScroll.handleInput(input);
            hScroll.handleInput(input);

            if (maxOffsetY > 0 && vScroll.scrollOffset != oldVScroll) offsetY = vScroll.scrollOffset;
            if (maxOffsetX > 0 && hScroll.scrollOffset != oldHScroll) offsetX = hScroll.scrollOffset;
        }

        // Also pulls offsets back when zooming out has shrunk the scrollable range.
        offsetX = Math.max(0, Math.min(offsetX, maxOffsetX));
        offsetY = Math.max(0, Math.min(offsetY, maxOffsetY));
        
        // Written back so the scrollbar thumbs show the offset set by keys, drag or clamping.
        vScroll.scrollOffset = offsetY;
        hScroll.scrollOffset = offsetX;

        exitBtn.handleInput(input);
    }

    // ── render ───────────────────────────────────────────────────────────────
    private void doRender(Display d) {
        int W = d.getWidth();
        int H = d.getHeight();

        // Black fills the areas around an image that does not cover the viewport.
        d.background(0, 0, 0);

        // Compute layout
        int[] layout = computeLayout(W, H);
        int drawW = layout[0];
        int drawH = layout[1];
        int maxOffsetX = layout[2];
        int maxOffsetY = layout[3];

        // Image position (centered if smaller than viewport, otherwise follow offset)
        int drawX = maxOffsetX > 0 ? -offsetX : (W - drawW) / 2;
        int drawY = maxOffsetY > 0 ? -offsetY : (H - drawH) / 2;

        // onDestroy clears the display's image cache that this call fills.
        d.drawImage(imagePath, drawX, drawY, drawW, drawH);

        // Render Scrollbars
        if (maxOffsetY > 0) {
            // Right edge, stopping 15 px short of the bottom to leave the corner to the horizontal
            // bar.
            vScroll.x = W - 15;
            vScroll.y = 0;
            vScroll.width = 15;
            vScroll.height = H - 15;
            vScroll.maxScroll = maxOffsetY;
            vScroll.render(d);
        } else {
            // A hidden scrollbar keeps maxScroll 0, and update then ignores its value because
            // maxOffset is also 0.
            vScroll.maxScroll = 0;
        }

        if (maxOffsetX > 0) {
            hScroll.x = 0;
            hScroll.y = H - 15;
            hScroll.width = W - 15;
            hScroll.height = 15;
            hScroll.maxScroll = maxOffsetX;
            hScroll.render(d);
        } else {
            hScroll.maxScroll = 0;
        }

        // ── Action bar overlay at the bottom ────────────────────────────────
        int barW  = 270, barH = 50;
        int barX  = (W - barW) / 2;
        // The 50 px bar sits 20 px above the bottom edge, centred horizontally.
        int barY  = H - 70;

        // The panel and the label below are built anew each frame from the current sizes.
        Panel actionBarBg = new Panel(barX, barY, barW, barH);
        actionBarBg.radius = 25;
        actionBarBg.color  = Theme.BG_SURFACE;
        actionBarBg.alpha  = 210;
        actionBarBg.render(d);

        // Zoom position control buttons in the bar
        int cy = barY + barH / 2;
        // Buttons are centred 26 and 96 px from the bar's left edge, leaving 46..90 for the label
        // between them.
        zoomOutBtn.cx = barX + 26;
        zoomOutBtn.cy = cy;
        zoomInBtn.cx  = barX + 96;
        zoomInBtn.cy  = cy;

        // show hover effect by setting on hover
        zoomOutBtn.render(d, zoomOutBtn.contains(curMouseX, curMouseY));
        zoomInBtn.render(d, zoomInBtn.contains(curMouseX, curMouseY));

        // Overlay label — centered between the two buttons, no border
        zoomLabelX = barX + 46;
        zoomLabelY = cy - 8;
        zoomLabelW = 44;
        // Example: zoom 1.25 shows "125%".
        String zoomLabel = Math.round(zoom * 100) + "%";
        Label zoomLbl = new Label(zoomLabelX, zoomLabelY, zoomLabelW, zoomLabel);
        zoomLbl.fontName      = "SansSerif";
        zoomLbl.fontStyle     = 1;
        zoomLbl.fontSize      = 13;
        zoomLbl.color         = Theme.TEXT_PRIMARY;
        zoomLbl.TextAlignment = 1;
        zoomLbl.Height        = 16;
        zoomLbl.render(d);

        // Exit button
        int btnW = 110, btnH = 32;
        exitBtn.Left   = barX + barW - btnW - 14;
        // Right-aligned with a 14 px margin and centred vertically: barY + (50-32)/2 = barY + 9.
        exitBtn.Top    = barY + (barH - btnH) / 2;
        exitBtn.Width  = btnW;
        exitBtn.Height = btnH;
        exitBtn.render(d);
    }

    @Override public Screen getScreen() { return screen; }

    @Override
    public void onDestroy() {
        // os is null if init never ran.
        if (os != null) {
            // Release images cached by the display
            os.getDisplay().clearImageCache();
        }
    }
}

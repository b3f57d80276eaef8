/*
 * Lists the video files in the user's Videos storage folder, shows them as a paged three-by-two
 * thumbnail grid, and plays a chosen one full-screen with fading overlay controls. A single
 * AppCanvas widget sends every render and input call to renderAll and handleInputAll, and the GRID
 * or VIEW state picks which drawing and hit-testing path runs. Playback runs in JavaFX inside a
 * hidden JFXPanel. An AnimationTimer on the FX thread snapshots that scene each tick and publishes
 * the result through readyFrame, which the render path draws. Work on the player is posted with
 * Platform.runLater, so it runs on the FX thread in the order it was posted. Thumbnails are also
 * built on the FX thread, kept in a concurrent map and cached as PNG files.
 */
package com.telrolin.app.video;

import com.telrolin.app.filemanager.FileManagerApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.display.VideoThumbnailTile;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.IconButton;
import com.telrolin.ui.widget.input.RoundButton;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.navigation.Pagination;

import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.AnimationTimer;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Implements Application: init loads the list and builds the screen, getScreen returns that
 * one-widget screen, and isFullScreen reports true only while a video is open.
 */
public class VideoApp implements Application {

    /**
     * Set once in init and used for storage, display size, notifications, launching apps and
     * exiting.
     */
    private OperatingSystem os;

    // ── JavaFX lifecycle ──────────────────────────────────────────────────────
    private static boolean jfxInitialized = false;
    /**
     * Replaced inside loadVideo's FX-thread task for each video opened; other threads only
     * null-check it and then post work to the FX thread.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created alongside mediaPlayer; preserves aspect ratio, so the black pane letterboxes the
     * picture inside the fixed-size scene.
     */
    private MediaView mediaView;

    /**
     * AtomicReference holds the latest fully-painted video frame.
     * The Swing AppCanvas thread reads it; the JavaFX FX thread writes it.
     * Using AtomicReference ensures the Swing thread always sees a complete
     * frame and never a partially-painted one.
     */

    private final AtomicReference<BufferedImage> readyFrame = new AtomicReference<>(null);
    /**
     * Only a staging slot: the renderer reads readyFrame, and both are cleared together by
     * loadVideo and stopVideo.
     */
    private volatile BufferedImage pendingFrame = null; // written by FX thread only after snapshot complete

    /**
     * Written on the FX thread by togglePlayPause and loadVideo, and on the input thread by
     * stopVideo; it picks the play or pause icon and whether the controls may fade.
     */
    private volatile boolean isPlaying = false;

    // JavaFX rendering engine
    private JFXPanel hiddenJFXPanel;
    /**
     * One timer per loaded video; stopped by stopVideo or by the next loadVideo.
     */
    private AnimationTimer animationTimer;

    /**
     * Seconds, polled from the player by the timer and set ahead of time by seek-bar drags.
     */
    private volatile double currentVideoTime = 0;
    /**
     * Stays 0 until the player reports a duration; while it is 0 the seek fill, knob and
     * timestamps are not drawn, and seekRelative clamps every target to 0.
     */
    private volatile double totalVideoTime = 0;

    // ── App state ─────────────────────────────────────────────────────────────
    private List<String> videos = new ArrayList<>();
    /**
     * Keyed by virtual path; written on the FX thread and read by tileAt during rendering, hence
     * the concurrent map. A missing key just means a tile with no image yet.
     */
    private Map<String, BufferedImage> thumbnails = new ConcurrentHashMap<>();
    /**
     * Index into videos; clampSelection keeps it within range after the list changes.
     */
    private int selectedIndex = 0;
    /**
     * Zero-based page of the grid; each page shows PER_PAGE entries starting at currentPage *
     * PER_PAGE.
     */
    private int currentPage = 0;

    private static final int COLS     = 3;
    private static final int ROWS     = 2;
    /**
     * Six tiles per page; page p holds indexes 6p through 6p+5.
     */
    private static final int PER_PAGE = COLS * ROWS;

    /**
     * GRID shows the library, VIEW the full-screen player; renderAll and handleInputAll branch on
     * it.
     */
    private enum ViewState { GRID, VIEW }
    private ViewState state = ViewState.GRID;

    /**
     * Saved by renderAll so handleMouse can rebuild the same geometry; they stay 0 until the first
     * frame, and handleMouse skips hit-testing until then.
     */
    private int lastW = 0, lastH = 0;
    /**
     * Slot within the current page (0 to 5), not a list index; -1 means no tile is under the
     * pointer.
     */
    private int hoveredThumb = -1;
    /**
     * Button state from the previous poll; a click is detected as pressed now and not pressed
     * before, so holding the button fires once.
     */
    private boolean mouseWasPressed = false;

    // ── Controls Overlay (hover fade) ────────────────────────────────────────
    private boolean showControls = true;
    /**
     * Reset by handleMouse whenever the pointer position changes; updateControlsAlpha measures the
     * idle time from it.
     */
    private long lastMouseMovedTime = System.currentTimeMillis();
    /**
     * Start at -1 so the first poll always counts as movement and shows the controls.
     */
    private int lastMouseX = -1, lastMouseY = -1;
    /**
     * True while the button is held on the seek band; it keeps the controls fully visible and
     * stops the same click from also toggling playback.
     */
    private boolean isDraggingSeek = false;
    /**
     * Scales the alpha and colour of every overlay element drawn in renderViewer.
     */
    private float controlsAlpha = 1.0f; // 0.0 = hidden, 1.0 = fully shown
    /**
     * 0 means no fade in progress; otherwise it holds the time the current fade began.
     */
    private long controlsFadeStart = 0;
    /**
     * Controls stay fully shown for 3500 ms after the last mouse move, then fade linearly over 400
     * ms; 200 ms into the fade the alpha is 0.5.
     */
    private static final long CONTROLS_HIDE_DELAY_MS = 3500;
    private static final long CONTROLS_FADE_MS       = 400;

    // ── Player geometry ───────────────────────────────────────────────────────
    private static final int VIDEO_W = 854;
    /**
     * Size of the hidden JavaFX scene and of each snapshot; drawBufferedImage then scales the
     * frame to the window.
     */
    private static final int VIDEO_H = 480;

    // ── Mute ──────────────────────────────────────────────────────────────────
    private boolean isMuted = false;

    // ── Delete confirmation modal ─────────────────────────────────────────────
    private boolean showDeleteConfirm = false;
    /**
     * Updated on every viewer mouse poll and used both to draw the halo and to open the delete
     * confirmation on click.
     */
    private boolean hoveredDeleteBtn = false;

    // ── Primitive widgets ─────────────────────────────────────────────────────
    private final Button     gridImportBtn = new Button(0, 4, 90, 32, "Importar", new int[]{0,0,0}, new int[]{255,255,255});
    /**
     * Its x and y are set each frame by both renderViewer and handleMouse, so drawing and
     * hit-testing agree.
     */
    private final IconButton deleteBtn = new IconButton(0, 0, 26, "trash");
    private final IconButton muteBtn   = new IconButton(0, 0, 22, "volume");

    // ── Screen ────────────────────────────────────────────────────────────────
    private Screen screen;

    // =========================================================================
    // Application lifecycle
    // =========================================================================

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        // The JavaFX toolkit starts once per JVM: building a JFXPanel on the Swing thread starts
        // it, and invokeAndWait blocks until that is done. The flag is static, so later instances
        // skip this.
        if (!jfxInitialized) {
            try {
                javax.swing.SwingUtilities.invokeAndWait(() -> {
                    new javafx.embed.swing.JFXPanel();
                    javafx.application.Platform.setImplicitExit(false); // impede o JavaFX thread do morrer
                });
                
                // Reached only if invokeAndWait did not throw; after a failure the flag stays
                // false and the next init tries again.
                jfxInitialized = true;
            } catch (Exception ignored) {
            }
        }
        // loadVideos also starts thumbnail generation. buildScreen reads the display size from os,
        // so os must already be set.
        loadVideos();
        wireButtonCallbacks();
        buildScreen();
    }

    /**
     * Wire up one-time button configuration.
     */
    private void wireButtonCallbacks() {
        // onClick is wired only here; the colour, size and position set here are overwritten each
        // frame by renderGrid.
        gridImportBtn.BackgroundColor = Theme.ACCENT; gridImportBtn.arc = 16; gridImportBtn.fontSize = 14; gridImportBtn.fontStyle = Font.BOLD; gridImportBtn.onClick = this::openImport;
        deleteBtn.hoverHaloColor = new int[]{220, 60, 60};
        deleteBtn.color          = new int[]{255, 255, 255};
    }

    @Override public Screen getScreen()  { return screen; }

    /**
     * stopVideo posts stop first and this posts dispose second; because runLater tasks run in
     * order, the player is stopped before it is disposed.
     */
    @Override
    public void onDestroy() {
        stopVideo();
        if (mediaPlayer != null) {
            Platform.runLater(() -> mediaPlayer.dispose());
        }
    }

    @Override
    public boolean isFullScreen() { return state == ViewState.VIEW; }

    // =========================================================================
    // Screen setup
    // =========================================================================

    private void buildScreen() {
        // Sized once from the display at init; the AppCanvas placed at 0,0 does all drawing and
        // input for the app.
        screen              = new Screen();
        screen.Title        = "Vídeos";
        screen.TitleVisible = false;
        screen.BackgroundColor     = Theme.BG_BASE;
        screen.Width        = os.getDisplay().getWidth();
        screen.Height       = os.getDisplay().getHeight();
        screen.addComponent(new AppCanvas(), 0, 0);
    }

    /**
     * Adapter that hands the framework's render and input calls to the outer class, so all state
     * stays in VideoApp.
     */
    private class AppCanvas implements Widget {
        @Override public void render(Display d)     { renderAll(d); }
        @Override public void handleInput(Input in) { handleInputAll(in); }
    }

    // =========================================================================
    // Render
    // =========================================================================

    private void renderAll(Display d) {
        // The display size is read on every frame, so the layout follows window resizes.
        int W = d.getWidth(), H = d.getHeight();
        lastW = W; lastH = H;

        // FX thread writes its snapshot result to an ATOMIC slot,
        // so we don't need a lock
        if (state == ViewState.GRID)
            renderGrid(d, W, H);
        else
            renderViewer(d, W, H);

        // Drawn last so the modal sits above either view.
        if (showDeleteConfirm)
            renderDeleteConfirm(d, W, H);
    }

    /**
     * Rebuilt on each frame while showDeleteConfirm is set. An empty name, which occurs when
     * selectedIndex is out of range, falls back to the generic warning text.
     */
    private void renderDeleteConfirm(Display d, int W, int H) {
        String name = getDisplayNameForVideo(selectedIndex);
        Modal modal = new Modal(W, H, 300, 120, "Excluir este vídeo?");
        modal.titleColor = new int[]{220, 60, 60};
        modal.render(d);
        Label msg = new Label(modal.x + 16, modal.y + 32, modal.w - 32,
                name.isEmpty() ? "Essa ação não pode ser desfeita." : name + " será apagado para sempre.");
        msg.fontName = "SansSerif"; msg.fontStyle = Font.PLAIN; msg.fontSize = 12;
        msg.color = Theme.TEXT_PRIMARY; msg.Height = 34; msg.render(d);
        modal.renderHint(d, "Enter pra excluir • Esc pra cancelar");
    }

    // ── Grid view ─────────────────────────────────────────────────────────────

    private void renderGrid(Display d, int W, int H) {
        d.background(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        // Import button right-aligned with a 16 px margin; with W = 1280, btnX = 1280 - 95 - 16 =
        // 1169.
        int btnW = 95, btnX = W - btnW - 16;
        Theme.drawWindowHeader(d, "Vídeos", false, W / 2);

        // Empty library: draws the centred icon, texts and a larger import button, then returns
        // before tiles and pagination.
        if (videos == null || videos.isEmpty()) {
            Label iconLbl = new Label(0, H / 2 - 70, W, "");
            iconLbl.iconName = "video"; iconLbl.fontName = "SansSerif"; iconLbl.fontStyle = Font.PLAIN; iconLbl.fontSize = 44; iconLbl.color = Theme.TEXT_MUTED; iconLbl.TextAlignment = 1; iconLbl.Height = 54; iconLbl.render(d);
            Label emptyTitle = new Label(0, H / 2 - 8, W, "Nenhum vídeo aqui ainda!");
            emptyTitle.fontName = "SansSerif"; emptyTitle.fontStyle = Font.BOLD; emptyTitle.fontSize = 20; emptyTitle.color = Theme.TEXT_PRIMARY; emptyTitle.TextAlignment = 1; emptyTitle.Height = 26; emptyTitle.render(d);
            Label emptySub = new Label(0, H / 2 + 24, W, "Importe um vídeo para começar a assistir.");
            emptySub.fontName = "SansSerif"; emptySub.fontStyle = Font.PLAIN; emptySub.fontSize = 13; emptySub.color = Theme.TEXT_MUTED; emptySub.TextAlignment = 1; emptySub.Height = 18; emptySub.render(d);
            gridImportBtn.Left = W / 2 - 60; gridImportBtn.Top = H / 2 + 58; gridImportBtn.Width = 120; gridImportBtn.Height = 34; gridImportBtn.BackgroundColor = Theme.ACCENT; gridImportBtn.TextColor = new int[]{255,255,255}; gridImportBtn.arc = 17; gridImportBtn.fontSize = 13; gridImportBtn.render(d);
            return;
        }

        // Both layouts reassign the button bounds on every frame, and handleMouse hit-tests
        // against the bounds from the most recent render.
        gridImportBtn.Left = btnX; gridImportBtn.Top = 24; gridImportBtn.Width = btnW; gridImportBtn.Height = 28; gridImportBtn.BackgroundColor = Theme.ACCENT; gridImportBtn.TextColor = new int[]{255,255,255}; gridImportBtn.arc = 14; gridImportBtn.fontSize = 12; gridImportBtn.fontStyle = Font.BOLD; gridImportBtn.render(d);

        // Walks the six slots of the current page and stops at the end of the list, so the last
        // page may be partly filled.
        for (int i = 0; i < PER_PAGE; i++) {
            int idx = currentPage * PER_PAGE + i;
            if (idx >= videos.size()) break;
            VideoThumbnailTile tile = tileAt(i, W, H);
            // The keyboard-selected tile is drawn highlighted too, so arrow-key navigation is
            // visible without the mouse.
            if (tile != null) { boolean hovered = (i == hoveredThumb || idx == selectedIndex); tile.render(d, hovered); }
        }

        int totalPages = totalPages();
        // Placed 39 px above the bottom edge; handleMouse builds an identical instance to hit-test
        // the previous and next areas.
        Pagination pagination = new Pagination(10, H - 24 - 15, W - 20);
        pagination.page = currentPage; pagination.pageCount = totalPages; pagination.render(d);
    }

    /**
     * Cinematic full-screen viewer with hover overlay controls.
     * Controls auto-hide after 3.5s of no mouse movement while playing.
     */
    private void renderViewer(Display d, int W, int H) {
        // Black background - video will be drawn here
        d.background(0, 0, 0);

        // Draw latest committed frame from the FX thread
        BufferedImage frame = readyFrame.get();
        // The latest published frame is stretched to the whole window; it is null after loadVideo
        // or stopVideo until the timer publishes a snapshot.
        if (frame != null) {
            d.drawBufferedImage(frame, 0, 0, W, H);
        } else {
            Label loadingLbl = new Label(0, H / 2 - 10, W, "Preparando o vídeo...");
            loadingLbl.fontName = "SansSerif"; loadingLbl.fontStyle = Font.BOLD; loadingLbl.fontSize = 16; loadingLbl.color = Theme.TEXT_MUTED; loadingLbl.TextAlignment = 1; loadingLbl.Height = 22; loadingLbl.render(d);
        }

        // Update control visibility based on mouse idle (calculated from lastMouseMovedTime — see handleMouse)
        updateControlsAlpha();
        // Below 0.01 the overlay would be invisible, so drawing stops here and only the video
        // shows.
        if (controlsAlpha <= 0.01f) return; // fully hidden, skip drawing overlay

        // ── Bottom control gradient ────────────────────────────────────────
        int gradH = 110;
        int gradY = H - gradH;
        d.drawGradient(0, gradY, W, gradH, 0, 0, 0, 0, 0, 0, true);
        // The scrims carry the fade: their alpha is scaled by controlsAlpha, up to 180 at the
        // bottom and 150 at the top.
        Panel scrim = new Panel(0, gradY, W, gradH); scrim.radius = 0; scrim.bordered = false; scrim.color = new int[]{0,0,0}; scrim.alpha = (int)(180 * controlsAlpha); scrim.render(d);
        Panel topScrim = new Panel(0, 0, W, 52); topScrim.radius = 0; topScrim.bordered = false; topScrim.color = new int[]{0,0,0}; topScrim.alpha = (int)(150 * controlsAlpha); topScrim.render(d);

        // ── Top bar ────────────────────────────────────────────────────────
        int topBarAlpha = (int) (255 * controlsAlpha);
        // Hit box 14..86 by 12..40, repeated in handleMouse as the Back area.
        renderTopBtn(d, 14, 12, 72, 28, "← Voltar", topBarAlpha);
        // Hit box W-90..W-14 by 12..40, repeated in handleMouse as the Export area.
        renderTopBtn(d, W - 90, 12, 76, 28, "Exportar", topBarAlpha);

        // The icon buttons are drawn only while alpha is above 0.5, so they disappear in the first
        // half of the fade.
        deleteBtn.x = W - 90 - 26; deleteBtn.y = 26; if (controlsAlpha > 0.5f) deleteBtn.render(d, hoveredDeleteBtn);
        muteBtn.x = W - 40; muteBtn.y = H - 52; muteBtn.active = isMuted; muteBtn.activeColor = new int[]{220, 60, 60}; if (controlsAlpha > 0.5f) muteBtn.render(d, false);

        // Video title
        String videoTitle = getDisplayNameForVideo(selectedIndex);
        if (!videoTitle.isEmpty()) {
            // Removes only the last extension: "clip.final.mp4" becomes "clip.final". The dot > 0
            // test keeps a name that starts with its only dot, such as ".mp4", unchanged.
            int dot = videoTitle.lastIndexOf('.'); if (dot > 0) videoTitle = videoTitle.substring(0, dot);
            // Centred between x = 140 and W - 140, leaving room for the top-bar buttons on both
            // sides.
            Label titleLbl = new Label(140, 20, W - 280, videoTitle);
            titleLbl.fontName = "SansSerif"; titleLbl.fontStyle = Font.BOLD; titleLbl.fontSize = 14; titleLbl.color = new int[]{(int)(255*controlsAlpha),(int)(255*controlsAlpha),(int)(255*controlsAlpha)}; titleLbl.TextAlignment = 1; titleLbl.Height = 18; titleLbl.render(d);
        }

        // ── Seek bar ───────────────────────────────────────────────────────
        int seekBarY = H - gradH + 14;
        // The same numbers are used in handleMouse for seeking; changing one set without the other
        // shifts the clickable band.
        int seekBarX = 16, seekBarW = W - 32, seekBarH = 4;
        Panel trackBg = new Panel(seekBarX, seekBarY, seekBarW, seekBarH); trackBg.color = new int[]{255,255,255}; trackBg.alpha = (int)(50*controlsAlpha); trackBg.radius = 2; trackBg.bordered = false; trackBg.render(d);

        if (totalVideoTime > 0) {
            // Clamped to 0..1 because currentVideoTime can briefly pass the duration or be set by
            // an ahead-of-time seek.
            double progress = Math.max(0, Math.min(1, currentVideoTime / totalVideoTime));
            // At least 4 px so the start is visible. With W = 1280, seekBarW = 1248, and 30 s of
            // 120 s fills 312 px, putting the knob centre at x = 328.
            int fillW = Math.max(4, (int)(seekBarW * progress));
            Panel trackFill = new Panel(seekBarX, seekBarY, fillW, seekBarH); trackFill.color = Theme.ACCENT; trackFill.alpha = topBarAlpha; trackFill.radius = 2; trackFill.bordered = false; trackFill.render(d);
            int knobX = seekBarX + fillW; int knobR = 7;
            // Shadow disc one pixel larger than the 7 px-radius knob, both centred on the bar's
            // vertical middle.
            Panel knobShadow = new Panel(knobX - knobR - 1, seekBarY - knobR - 1 + seekBarH / 2, (knobR+1)*2, (knobR+1)*2); knobShadow.color = new int[]{0,0,0}; knobShadow.alpha = (int)(80*controlsAlpha); knobShadow.radius = knobR+1; knobShadow.bordered = false; knobShadow.render(d);
            Panel knob = new Panel(knobX - knobR, seekBarY - knobR + seekBarH / 2, knobR*2, knobR*2); knob.color = new int[]{255,255,255}; knob.alpha = topBarAlpha; knob.radius = knobR; knob.bordered = false; knob.render(d);
        }

        // Timestamps
        int timeY = seekBarY + seekBarH + 6;
        if (totalVideoTime > 0) {
            Label curTimeLbl = new Label(seekBarX, timeY, 60, formatTime(currentVideoTime));
            curTimeLbl.fontName = "SansSerif"; curTimeLbl.fontStyle = Font.PLAIN; curTimeLbl.fontSize = 11; curTimeLbl.color = new int[]{(int)(200*controlsAlpha),(int)(200*controlsAlpha),(int)(200*controlsAlpha)}; curTimeLbl.Height = 14; curTimeLbl.render(d);
            String totalTimeStr = formatTime(totalVideoTime);
            Label totTimeLbl = new Label(W - seekBarX - 55, timeY, 55, totalTimeStr);
            totTimeLbl.fontName = "SansSerif"; totTimeLbl.fontStyle = Font.PLAIN; totTimeLbl.fontSize = 11; totTimeLbl.color = new int[]{(int)(200*controlsAlpha),(int)(200*controlsAlpha),(int)(200*controlsAlpha)}; totTimeLbl.TextAlignment = 3; totTimeLbl.Height = 14; totTimeLbl.render(d);
        }

        // ── Playback controls ──────────────────────────────────────────────
        int controlRowY = H - 52, cx = W / 2;
        int skipBtnSize = 28;

        // −10s
        int skipBackX = cx - 70 - skipBtnSize / 2;
        Panel skipBackBg = new Panel(skipBackX, controlRowY - skipBtnSize/2, skipBtnSize, skipBtnSize); skipBackBg.color = new int[]{255,255,255}; skipBackBg.alpha = (int)(20*controlsAlpha); skipBackBg.radius = skipBtnSize/2; skipBackBg.bordered = false; skipBackBg.render(d);
        Label skipBackLbl = new Label(skipBackX - 2, controlRowY - 8, skipBtnSize + 4, "-10s");
        skipBackLbl.fontName = "SansSerif"; skipBackLbl.fontStyle = Font.BOLD; skipBackLbl.fontSize = 11; skipBackLbl.color = new int[]{(int)(220*controlsAlpha),(int)(220*controlsAlpha),(int)(220*controlsAlpha)}; skipBackLbl.TextAlignment = 1; skipBackLbl.Height = 16; skipBackLbl.render(d);

        // Play / Pause
        int playR = 22;
        // The icon follows isPlaying, which the FX thread updates, so it can lag one frame behind
        // a click.
        RoundButton playPauseBtn = new RoundButton(cx, controlRowY, playR, isPlaying ? "pause" : "play");
        playPauseBtn.bgColor = Theme.ACCENT; playPauseBtn.iconColor = new int[]{255,255,255}; playPauseBtn.iconSize = 20; playPauseBtn.dropShadow = true; playPauseBtn.render(d);

        // +10s
        int skipFwdX = cx + 70 - skipBtnSize / 2;
        Panel skipFwdBg = new Panel(skipFwdX, controlRowY - skipBtnSize/2, skipBtnSize, skipBtnSize); skipFwdBg.color = new int[]{255,255,255}; skipFwdBg.alpha = (int)(20*controlsAlpha); skipFwdBg.radius = skipBtnSize/2; skipFwdBg.bordered = false; skipFwdBg.render(d);
        Label skipFwdLbl = new Label(skipFwdX - 2, controlRowY - 8, skipBtnSize + 4, "+10s");
        skipFwdLbl.fontName = "SansSerif"; skipFwdLbl.fontStyle = Font.BOLD; skipFwdLbl.fontSize = 11; skipFwdLbl.color = new int[]{(int)(220*controlsAlpha),(int)(220*controlsAlpha),(int)(220*controlsAlpha)}; skipFwdLbl.TextAlignment = 1; skipFwdLbl.Height = 16; skipFwdLbl.render(d);
    }

    // ── Top bar button helper ─────────────────────────────────────────────────

    private void renderTopBtn(Display d, int x, int y, int w, int h, String label, int alpha) {
        // alpha arrives on a 0..255 scale and is rescaled: at 255 the background alpha is 160 and
        // the text grey is 240; at 128 they are about 80 and 120.
        Panel bg = new Panel(x, y, w, h); bg.color = new int[]{30,30,30}; bg.alpha = (int)(160*(alpha/255.0f)); bg.radius = h/2; bg.bordered = true; bg.lineColor = new int[]{255,255,255}; bg.render(d);
        Label lbl = new Label(x, y + h/2 - 6, w, label);
        lbl.fontName = "SansSerif"; lbl.fontStyle = Font.BOLD; lbl.fontSize = 11; lbl.color = new int[]{(int)(240*(alpha/255.0f)),(int)(240*(alpha/255.0f)),(int)(240*(alpha/255.0f))}; lbl.TextAlignment = 1; lbl.Height = 14; lbl.render(d);
    }

    // ── Controls auto-hide logic ──────────────────────────────────────────────

    private void updateControlsAlpha() {
        // Runs only from renderViewer, so the fade advances only as frames are drawn. Controls
        // stay at full alpha while paused, while dragging the seek bar, or within 3.5 s of the
        // last move.
        long elapsed = System.currentTimeMillis() - lastMouseMovedTime;
        if (!isPlaying || isDraggingSeek || elapsed < CONTROLS_HIDE_DELAY_MS) {
            showControls  = true;
            controlsAlpha = 1.0f;
            controlsFadeStart = 0;
            return;
        }
        // Mouse idle — fade out
        if (controlsFadeStart == 0) controlsFadeStart = System.currentTimeMillis();
        long fadeElapsed  = System.currentTimeMillis() - controlsFadeStart;
        controlsAlpha = Math.max(0f, 1f - (fadeElapsed / (float) CONTROLS_FADE_MS));
        showControls  = controlsAlpha > 0f;
    }

    // =========================================================================
    // Input
    // =========================================================================

    private void handleInputAll(Input in) {
        // While the modal is open only Esc (cancel) and Enter (delete) are read, and the return
        // skips handleMouse, so clicks do nothing.
        if (showDeleteConfirm) {
            int dKey = in.getNextKey();
            if      (dKey == KeyEvent.VK_ESCAPE) showDeleteConfirm = false;
            else if (dKey == KeyEvent.VK_ENTER)  deleteCurrentVideo();
            return;
        }

        // One key is taken per input call, and it is handled before the mouse.
        int key = in.getNextKey();

        // Esc backs out one level: from the player to the grid, and from the grid out of the app.
        if (key == KeyEvent.VK_ESCAPE) {
            if (state == ViewState.VIEW) { stopVideo(); state = ViewState.GRID; }
            else os.exitCurrentApplication();
            return;
        }

        if (state == ViewState.VIEW) {
            // A VIEW state with nothing to show falls back to the grid.
            if (videos == null || videos.isEmpty()) { state = ViewState.GRID; }
            else {
                if (key == KeyEvent.VK_ENTER || key == KeyEvent.VK_SPACE) togglePlayPause();
                else if (key == KeyEvent.VK_DELETE) showDeleteConfirm = true;
            }
        } else {
            if (videos == null || videos.isEmpty()) { /* nothing to navigate */ }
            else {
                // Left and right move by one and up and down by COLS, each clamped to the list.
                // With six videos, DOWN from index 4 gives min(5, 7) = 5.
                if (key == KeyEvent.VK_LEFT)  selectedIndex = Math.max(0, selectedIndex - 1);
                if (key == KeyEvent.VK_RIGHT) selectedIndex = Math.min(videos.size() - 1, selectedIndex + 1);
                if (key == KeyEvent.VK_UP)    selectedIndex = Math.max(0, selectedIndex - COLS);
                if (key == KeyEvent.VK_DOWN)  selectedIndex = Math.min(videos.size() - 1, selectedIndex + COLS);
                // The page follows the selection after any arrow key; index 7 gives page 7 / 6 =
                // 1.
                if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_UP || key == KeyEvent.VK_DOWN) currentPage = selectedIndex / PER_PAGE;
                // Enter opens the selected video: the state flips now, and loading happens on the
                // FX thread.
                if (key == KeyEvent.VK_ENTER) { state = ViewState.VIEW; loadVideo(videos.get(selectedIndex)); }
            }
        }
        // Mouse handling follows keys on every call except after Esc or while the modal is open.
        handleMouse(in);
    }

    private void handleMouse(Input in) {
        int mx = in.getMouseX(), my = in.getMouseY();
        boolean pressed = in.isMousePressed();
        int W = lastW, H = lastH;
        // Before the first render there is no geometry; recording the button state stops a held
        // press from counting as a click once layout exists.
        if (W == 0) { mouseWasPressed = pressed; return; }

        if (showDeleteConfirm) { mouseWasPressed = pressed; return; }

        // Detect mouse movement for auto-hide logic
        if (mx != lastMouseX || my != lastMouseY) {
            lastMouseMovedTime = System.currentTimeMillis();
            lastMouseX = mx; lastMouseY = my;
            showControls  = true;
            controlsAlpha = 1.0f;
            controlsFadeStart = 0;
        }

        if (state == ViewState.GRID) {
            // Handled first and returns, so a click on the import button never reaches the tiles
            // behind it.
            if (pressed && !mouseWasPressed && gridImportBtn.contains(mx, my)) { gridImportBtn.Click(); mouseWasPressed = pressed; return; }
            // Hover is recomputed from scratch on each poll; the loop keeps the first tile that
            // contains the pointer.
            hoveredThumb = -1;
            if (videos != null) {
                for (int i = 0; i < PER_PAGE; i++) {
                    int idx = currentPage * PER_PAGE + i;
                    if (idx >= videos.size()) break;
                    VideoThumbnailTile tile = tileAt(i, W, H);
                    if (tile != null && tile.contains(mx, my)) {
                        hoveredThumb = i;
                        // Clicking a tile selects and opens it directly, bypassing the Enter key
                        // path.
                        if (pressed && !mouseWasPressed) { selectedIndex = idx; state = ViewState.VIEW; loadVideo(videos.get(idx)); }
                        break;
                    }
                }
            }
                // Rebuilds the same Pagination as renderGrid to test the previous and next areas,
                // clamping the page to 0..totalPages-1 on each rising edge.
                if (pressed && !mouseWasPressed) { int totalPages = totalPages(); Pagination pagination = new Pagination(10, H - 24 - 15, W - 20); pagination.page = currentPage; pagination.pageCount = totalPages; if (pagination.prevContains(mx, my)) currentPage = Math.max(0, currentPage - 1); if (pagination.nextContains(mx, my)) currentPage = Math.min(totalPages - 1, currentPage + 1); }
        } else {
            boolean handledByControls = false;
            // This geometry copies renderViewer's numbers so the click areas match what is drawn.
            int gradH = 110;

            // Compute control geometry
            int controlRowY = H - 52;
            int cx = W / 2;
            int seekBarY = H - gradH + 14;
            int seekBarX = 16, seekBarW = W - 32, seekBarH = 4;

            // Hover state for all buttons (update always)
            deleteBtn.x = W - 90 - 26; deleteBtn.y = 26; hoveredDeleteBtn = deleteBtn.contains(mx, my);
            muteBtn.x = W - 40; muteBtn.y = H - 52;

            // ── Seek bar ──
            if (pressed && (my >= seekBarY - 10 && my <= seekBarY + seekBarH + 10) && mx >= seekBarX && mx <= seekBarX + seekBarW) {
                isDraggingSeek    = true;
                handledByControls = true;
                if (totalVideoTime > 0) {
                    // Pointer position mapped to a fraction of the bar: with W = 1280, mx = 640
                    // gives 624 / 1248 = 0.5, which seeks to half the duration.
                    double ratio = Math.max(0, Math.min(1, (mx - seekBarX) / (double) seekBarW));
                    double seekTime = ratio * totalVideoTime;
                    // Setting the time here moves the knob at once, before the timer reports the
                    // player's real position.
                    currentVideoTime = seekTime; // optimistic update
                    if (mediaPlayer != null) {
                        Platform.runLater(() -> mediaPlayer.seek(javafx.util.Duration.seconds(seekTime)));
                    }
                }
            } else if (!pressed) {
                isDraggingSeek = false;
            }

            // Buttons fire only on the rising edge. The checks are separate ifs, and each that
            // matches sets handledByControls.
            if (pressed && !mouseWasPressed) {
                // Play / Pause
                int playR = 22;
                // Hit radius 30 px, larger than the 22 px drawn circle.
                if (Math.hypot(mx - cx, my - controlRowY) <= playR + 8) { handledByControls = true; togglePlayPause(); }
                // −10s
                int skipBackCx = cx - 70;
                if (Math.hypot(mx - skipBackCx, my - controlRowY) <= 22) { handledByControls = true; seekRelative(-10); }
                // +10s
                int skipFwdCx = cx + 70;
                if (Math.hypot(mx - skipFwdCx, my - controlRowY) <= 22) { handledByControls = true; seekRelative(+10); }
                // Back
                if (mx >= 14 && mx <= 86 && my >= 12 && my <= 40) { handledByControls = true; stopVideo(); state = ViewState.GRID; }
                // Export
                if (mx >= W - 90 && mx <= W - 14 && my >= 12 && my <= 40) { handledByControls = true; exportCurrentFile(); }
                // Delete
                if (hoveredDeleteBtn) { handledByControls = true; showDeleteConfirm = true; }
                // Mute
                if (muteBtn.contains(mx, my)) { handledByControls = true; toggleMute(); }
            }

            // Click on video surface → toggle play (if not on a control)
            if (pressed && !mouseWasPressed && !handledByControls && !isDraggingSeek) {
                togglePlayPause();
            }
        }
        mouseWasPressed = pressed;
    }

    /**
     * Clamps to [0, total] using the last polled time. At 5 s, -10 gives 0. currentVideoTime is
     * not changed here; the timer picks up the new position.
     */
    private void seekRelative(double deltaSecs) {
        if (mediaPlayer == null) return;
        double target = Math.max(0, Math.min(totalVideoTime, currentVideoTime + deltaSecs));
        Platform.runLater(() -> mediaPlayer.seek(javafx.util.Duration.seconds(target)));
    }

    /**
     * Minutes are not folded into hours: 3725 s gives "62:05". Fractions are truncated, not
     * rounded.
     */
    private String formatTime(double seconds) {
        int m = (int)(seconds / 60), s = (int)(seconds % 60);
        return String.format("%02d:%02d", m, s);
    }

    // =========================================================================
    // Layout helpers
    // =========================================================================

    private VideoThumbnailTile tileAt(int i, int W, int H) {
        int thumbW = (W - 80) / COLS; int thumbH = (int)(thumbW * 9.0/16.0);
        int totalGridW = COLS * thumbW + 40; int gridX = (W - totalGridW) / 2;
        int totalGridH = ROWS * thumbH + 45; int gridY = 70 + Math.max(0, (H - 120 - totalGridH) / 2);
        int col = i % COLS, row = i / COLS; int tx = gridX + col*(thumbW+20), ty = gridY + row*(thumbH+45);
        int idx = currentPage * PER_PAGE + i;
        if (idx >= videos.size()) return null;
        VideoThumbnailTile tile = new VideoThumbnailTile(tx, ty, thumbW, thumbH, getDisplayNameForVideo(idx));
        // The thumbnail can be null until generateThumbnails finishes for that path.
        tile.thumbnail = thumbnails.get(videos.get(idx));
        return tile;
    }

    // =========================================================================
    // Data / files
    // =========================================================================

    private void loadVideos() {
        videos.clear();
        String videosDir = "USUARIO/Videos";
        if (!os.getStorage().exists(videosDir)) os.getStorage().createDirectory(videosDir);
        List<String> files = os.getStorage().listDirectory(videosDir);
        if (files != null) {
            for (String f : files) {
                if (os.getStorage().isDirectory(videosDir + "/" + f)) continue;
                String name = f.toLowerCase();
                // Stored as storage-relative paths "USUARIO/Videos/<name>", which are also the
                // thumbnail map keys.
                if (name.endsWith(".mp4") || name.endsWith(".avi") || name.endsWith(".mov") || name.endsWith(".flv") || name.endsWith(".mkv") || name.endsWith(".webm")) videos.add(videosDir + "/" + f);
            }
        }
        // Clamping comes first so the indexes are valid before any tile is drawn.
        clampSelection(); generateThumbnails();
    }

    /**
     * Resolves a virtual storage path to a URI string that JavaFX MediaPlayer
     * can open directly as a local file, instead of reading the video through
     * os.getStorage().readFile().
     */
    private String resolveForPlayer(String virtualPath) {
        if (os.getStorage() instanceof DesktopStorage) {
            return ((DesktopStorage) os.getStorage()).resolve(virtualPath).toUri().toString();
        }
        return virtualPath; // other storage: pass the path through unchanged
    }

    /**
     * The cache folder is created here on the calling thread; the rest runs as one FX-thread task,
     * so every player for an uncached video is created before any onReady handler can run.
     */
    private void generateThumbnails() {
        String cacheDir = "USUARIO/Videos/.thumbnails";
        if (!os.getStorage().exists(cacheDir)) os.getStorage().createDirectory(cacheDir);

        Platform.runLater(() -> {
            for (String v : videos) {
                // Paths already in the map are skipped, so calling this again only fills in
                // missing thumbnails.
                if (thumbnails.containsKey(v)) continue;

                int idx = v.lastIndexOf('/');
                String filename = idx >= 0 ? v.substring(idx + 1) : v;
                // The cache is keyed by file name, so "clip.mp4" maps to
                // ".thumbnails/clip.mp4.png" inside the Videos folder.
                String thumbPath = cacheDir + "/" + filename + ".png";

                // A cached PNG that cannot be decoded or read falls through and is regenerated.
                if (os.getStorage().exists(thumbPath)) {
                    try (InputStream is = os.getStorage().readFile(thumbPath)) {
                        BufferedImage img = javax.imageio.ImageIO.read(is);
                        if (img != null) { thumbnails.put(v, img); continue; }
                    } catch (Exception ignored) {}
                }

                try {
                    // Use resolved URI — no stream, no byte[] in heap
                    javafx.scene.media.Media   m  = new Media(resolveForPlayer(v));
                    javafx.scene.media.MediaPlayer mp = new MediaPlayer(m);
                    javafx.scene.media.MediaView  mv = new MediaView(mp);

                    // JFXPanel needed to anchor the MediaView in a scene for snapshot.
                    javafx.embed.swing.JFXPanel p = new JFXPanel();
                    p.setSize(320, 180);
                    javafx.scene.layout.BorderPane composite = new BorderPane();
                    composite.setCenter(mv);
                    p.setScene(new Scene(composite, 320, 180));

                    // Once ready: mute, play, seek to 2 s, wait 800 ms for a frame, then pause and
                    // grab it.
                    mp.setOnReady(() -> {
                        mv.setFitWidth(320);
                        mv.setFitHeight(180);
                        mp.setMute(true);
                        mp.play();
                        mp.seek(javafx.util.Duration.seconds(2));
                        javafx.animation.PauseTransition pt =
                                new javafx.animation.PauseTransition(javafx.util.Duration.millis(800));
                        pt.setOnFinished(event2 -> {
                            mp.pause();
                            javafx.scene.image.WritableImage snapshot =
                                    new javafx.scene.image.WritableImage(320, 180);
                            // Only the MediaView is captured into the 320×180 image.
                            mv.snapshot(new SnapshotParameters(), snapshot);
                            java.awt.image.BufferedImage bImg =
                                    javafx.embed.swing.SwingFXUtils.fromFXImage(snapshot, null);
                            // The in-memory thumbnail is stored before the PNG write, so a failed
                            // write still leaves the tile with an image.
                            thumbnails.put(v, bImg);
                            try (OutputStream osStream = os.getStorage().writeFile(thumbPath, false)) {
                                javax.imageio.ImageIO.write(bImg, "png", osStream);
                            } catch (Exception ignored) {}
                            mp.dispose(); // release native resources
                        });
                        pt.play();
                    });
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Empty list resets both indexes to 0. Otherwise, with 7 videos the selection is clamped to
     * 0..6 and the page to at most totalPages() - 1 = 1.
     */
    private void clampSelection() {
        if (videos.isEmpty()) { selectedIndex = 0; currentPage = 0; return; }
        selectedIndex = Math.max(0, Math.min(selectedIndex, videos.size()-1));
        currentPage   = Math.min(currentPage, Math.max(0, totalPages()-1));
    }

    /**
     * Returns the last path segment, or "" for an empty list or an index outside it.
     */
    private String getDisplayNameForVideo(int index) {
        if (videos.isEmpty() || index < 0 || index >= videos.size()) return "";
        String path = videos.get(index);
        int idx = path.lastIndexOf('/');
        return idx >= 0 ? path.substring(idx+1) : path;
    }

    /**
     * Ceiling division with a floor of 1: 7 videos give 2 pages and 0 videos give 1, so the
     * pagination always shows at least one page.
     */
    private int totalPages() { return Math.max(1, (videos.size()+PER_PAGE-1)/PER_PAGE); }

    /**
     * The new value is copied into a local so the FX-thread task applies the state chosen at click
     * time; loadVideo reapplies isMuted to every new player.
     */
    private void toggleMute() {
        isMuted = !isMuted;
        if (mediaPlayer != null) { boolean muted = isMuted; Platform.runLater(() -> mediaPlayer.setMute(muted)); }
    }

    /**
     * The modal is closed first. The file is deleted from storage and its entry dropped from the
     * map and list; clampSelection then lands on the next video, or the previous one if the last
     * was removed. With three videos, deleting index 2 selects index 1, which is then loaded.
     */
    private void deleteCurrentVideo() {
        showDeleteConfirm = false;
        if (!videos.isEmpty() && selectedIndex < videos.size()) {
            String virtualPath = videos.get(selectedIndex);
            stopVideo();
            os.getStorage().delete(virtualPath);
            thumbnails.remove(virtualPath);
            videos.remove(selectedIndex);
            clampSelection();
            os.showNotification("Vídeo excluído.");
            if (videos.isEmpty()) { state = ViewState.GRID; }
            else { state = ViewState.VIEW; loadVideo(videos.get(selectedIndex)); }
        } else {
            state = ViewState.GRID;
        }
    }

    // =========================================================================
    // Playback
    // =========================================================================

    private void togglePlayPause() {
        if (mediaPlayer != null) {
            Platform.runLater(() -> {
                if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) { mediaPlayer.pause(); isPlaying = false; }
                else { mediaPlayer.play(); isPlaying = true; }
            });
        }
    }

    /**
     * Load and start playing a video.
     *
     * <p><b>Memory notes:</b></p>
     * <ul>
     *   <li>{@link Media} is constructed from a resolved URI — no byte[] is
     *       ever read into the JVM heap.</li>
     *   <li>The per-frame {@code WritableImage} is allocated once and reused
     *       across every frame.</li>
     *   <li>The old MediaPlayer is disposed before the new one is created.</li>
     * </ul>
     */
    private void loadVideo(String virtualPath) {
        // Disposing the old player and stopping the old timer are posted before the task that
        // creates the new ones; runLater keeps that order, so the old instances are released
        // first.
        if (mediaPlayer != null) Platform.runLater(() -> mediaPlayer.dispose());
        if (animationTimer != null) Platform.runLater(() -> animationTimer.stop());

        // Clearing the frame and the times makes the viewer show the loading text and hide the
        // seek bar until the new video reports.
        readyFrame.set(null);
        pendingFrame    = null;
        isPlaying       = false;
        currentVideoTime = 0;
        totalVideoTime   = 0;

        // Created on the calling thread; the FX task below gives it its scene.
        hiddenJFXPanel = new JFXPanel();

        Platform.runLater(() -> {
            try {
                // ── Resolve URI instead of reading the file into a byte[] ──
                String uriStr = resolveForPlayer(virtualPath);
                Media       media    = new Media(uriStr);
                mediaPlayer          = new MediaPlayer(media);
                mediaView            = new MediaView(mediaPlayer);
                mediaView.setPreserveRatio(true);

                BorderPane pane = new BorderPane();
                pane.setStyle("-fx-background-color: black;");
                pane.setCenter(mediaView);

                int w = VIDEO_W, h = VIDEO_H;
                hiddenJFXPanel.setSize(w, h);
                hiddenJFXPanel.setScene(new Scene(pane, w, h));

                mediaPlayer.setOnReady(() -> { mediaView.setFitWidth(w); mediaView.setFitHeight(h); });

                // ── Reuse one WritableImage across all frames ──────────────
                final WritableImage snapshotImg = new WritableImage(w, h);
                final SnapshotParameters params = new SnapshotParameters();

                animationTimer = new AnimationTimer() {
                    @Override public void handle(long now) {
                        MediaPlayer.Status status = mediaPlayer.getStatus();

                        // Snapshot only when playing or no frame committed yet
                        if (status == MediaPlayer.Status.PLAYING || readyFrame.get() == null) {
                            pane.snapshot(params, snapshotImg);
                            // AtomicReference.set() gives the Swing thread memory-barrier
                            // visibility without any synchronized block.
                            pendingFrame = javafx.embed.swing.SwingFXUtils.fromFXImage(snapshotImg, null);
                            if (pendingFrame != null) readyFrame.set(pendingFrame);
                        }

                        // Times are polled only in PLAYING or PAUSED; other statuses leave the
                        // last values in place.
                        if (status == MediaPlayer.Status.PLAYING || status == MediaPlayer.Status.PAUSED) {
                            currentVideoTime = mediaPlayer.getCurrentTime().toSeconds();
                            if (mediaPlayer.getTotalDuration() != null) totalVideoTime = mediaPlayer.getTotalDuration().toSeconds();
                        }
                    }
                };
                animationTimer.start();
                // keep the mute state shown by the mute button
                mediaPlayer.setMute(isMuted);
                mediaPlayer.play();
                // Set after play is requested, on the FX thread.
                isPlaying = true;

            } catch (Exception e) {
                e.printStackTrace();
                if (os != null) os.showNotification("Erro ao carregar vídeo: " + e.getMessage());
                state = ViewState.GRID;
            }
        });
    }

    /**
     * Stop is posted to the FX thread, but the frame is cleared at once so the viewer never shows
     * a stale picture. The player is not disposed here; loadVideo or onDestroy does that.
     */
    private void stopVideo() {
        if (mediaPlayer != null) Platform.runLater(() -> {
            mediaPlayer.stop();
            if (animationTimer != null) animationTimer.stop();
        });
        isPlaying = false;
        readyFrame.set(null);
        pendingFrame = null;
    }

    /**
     * Public entry for opening a path from outside: an unknown path is put at the front of the
     * list and selected. For an existing path at index 8, the page becomes 8 / 6 = 1.
     */
    public void playVideoDirectly(String virtualPath) {
        if (!videos.contains(virtualPath)) { videos.add(0, virtualPath); selectedIndex = 0; }
        else selectedIndex = videos.indexOf(virtualPath);
        currentPage = selectedIndex / PER_PAGE;
        state = ViewState.VIEW;
        loadVideo(virtualPath);
    }

    // =========================================================================
    // Toolbar actions
    // =========================================================================

    private void openImport() {
        FileManagerApp app = new FileManagerApp();
        os.launchApplication(app);
        app.openImportDialog();
    }

    /**
     * Runs on its own thread so the modal FileDialog does not block rendering or input. Nothing
     * happens if the resolved file does not exist or the dialog is cancelled (getFile returns
     * null); an existing target is overwritten.
     */
    private void exportCurrentFile() {
        if (videos.isEmpty() || selectedIndex >= videos.size()) return;
        String virtualPath = videos.get(selectedIndex);
        new Thread(() -> {
            try {
                // Export needs a real java.io.File, so resolve the absolute path directly
                String absPath;
                if (os.getStorage() instanceof com.telrolin.desktop.storage.DesktopStorage) {
                    absPath = ((com.telrolin.desktop.storage.DesktopStorage) os.getStorage()).resolveAbsolutePath(virtualPath);
                } else {
                    absPath = virtualPath;
                }
                File file = new File(absPath);
                if (file.exists()) {
                    java.awt.FileDialog fd = new java.awt.FileDialog((java.awt.Frame)null, "Exportar para o Computador", java.awt.FileDialog.SAVE);
                    fd.setFile(file.getName());
                    fd.setVisible(true);
                    if (fd.getFile() != null) {
                        String path = fd.getDirectory() + fd.getFile();
                        java.nio.file.Files.copy(file.toPath(), java.nio.file.Paths.get(path), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        os.showNotification("Vídeo exportado com sucesso.");
                    }
                }
            } catch (Exception e) { os.showNotification("Erro ao exportar o vídeo."); }
        }).start();
    }
}

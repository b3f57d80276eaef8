/*
 * Draws a music player screen and turns mouse and key input into callbacks. Each render first runs
 * onSyncState, then paints an animated background and a header with four toolbar icons. It then
 * draws one of two layouts: an empty state with an import button, or album art, track text, a
 * progress bar, playback buttons and a volume bar. While drawing, it records a hit circle for each
 * button in btnBounds and a hit rectangle for each bar. handleInput reads those on its next call
 * to set the hover and fire callbacks, so a render must come before input can hit anything. The
 * public state fields are only read here; every user action goes out through a callback instead of
 * changing a field.
 */
package com.telrolin.app.music;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.TrafficLights;
import com.telrolin.ui.widget.input.IconButton;
import com.telrolin.ui.widget.input.RoundButton;
import com.telrolin.ui.widget.input.Slider;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

/**
 * Public fields are the state to display; the callbacks below receive user actions, and the host
 * must update the fields to match.
 */
public class MusicCanvas implements Widget {
    /**
     * Entries are paths; the shown name is the text after the last '/' with its extension removed.
     * A single entry starting with "Nenhuma" is treated as an empty list.
     */
    public List<String> audioFiles = new ArrayList<>();
    /**
     * Must be a valid index while the list is non-empty, because drawTrackInfo reads
     * audioFiles.get(currentTrackIndex) without a bounds check.
     */
    public int currentTrackIndex = 0;
    public boolean isPlaying     = false;
    public boolean isShuffle     = false;
    public boolean isRepeat      = false;
    /**
     * Both values are cast to int, shown as seconds by formatTime, and used as the progress
     * slider's value and maximum.
     */
    public long    playbackTicks = 0;
    public long    totalDuration = 0;
    /**
     * Expected range is 0 to 1; drawing clamps it to that range, and the arrow keys ask for steps
     * of 0.1.
     */
    public double  volume        = 1.0;

    /**
     * Every callback is null-checked before it runs, so any of them may be left unset.
     */
    public Runnable         onTogglePlay, onPrevTrack, onNextTrack;
    public Runnable         onOpenFile, onOpenImport, onExportFile, onDeleteFile;
    public DoubleConsumer   onVolumeChange;
    /**
     * Receives the progress slider's thumb position, in the same units as playbackTicks.
     */
    public IntConsumer      onSeekTo;
    public Runnable         onEscape;
    /**
     * Runs at the start of every render, before any layout, so the frame uses freshly pulled
     * state.
     */
    public Runnable         onSyncState;
    public Runnable         onToggleShuffle, onToggleRepeat;

    // ── Internal state ────────────────────────────────────────────────────────
    private int                                    lastW = 0, lastH = 0;
    private com.telrolin.ui.widget.input.Slider progressSlider, volumeSlider;
    private Label trackNameLabel, artistLabel, curLbl, totLbl;
    private IconButton shuffleBtn, prevBtn, nextBtn, repeatBtn;
    private IconButton folderBtn, downloadBtn, uploadBtn;
    private RoundButton playPauseBtn;
    /**
     * One entry per button id: {centerX, centerY, radius}. handleInteractions counts a hit within
     * radius + 6 of the center.
     */
    private int[][] btnBounds;
    /**
     * These ids index btnBounds, so BTN_COUNT must stay above the largest id.
     */
    private static final int BTN_SHUFFLE=0, BTN_PREV=1, BTN_PLAY=2, BTN_NEXT=3, BTN_REPEAT=4;
    private static final int BTN_UPLOAD=5, BTN_DOWNLOAD=6, BTN_FOLDER=7, BTN_IMPORT_CTA=8;
    private static final int BTN_DELETE=9;
    private static final int BTN_COUNT = 10;

    /**
     * Rectangle of the empty-state import button; hit testing uses only the circle stored for it
     * in btnBounds.
     */
    private int ctaX, ctaY, ctaW, ctaH;
    /**
     * Hit rectangles of the two bars, recomputed on every non-empty frame and padded 6 px
     * vertically when tested.
     */
    private int progX, progY, progW, progH;
    private int volX,  volY,  volW,  volH;
    /**
     * Set by a press on a bar and cleared on release. While it is set, the thumb value is shown
     * instead of playbackTicks.
     */
    private boolean isDraggingProgress = false;
    private boolean isDraggingVolume = false;
    /**
     * Button state from the previous input call, used to fire clicks only on the press edge.
     */
    private boolean mouseWasPressed = false;
    /**
     * Holds a button id, or -2 for the progress bar, -3 for the volume bar, and -1 for nothing.
     */
    private int hoveredBtnId = -1;
    /**
     * Records which layout the last render drew, so input tests only that layout's hit areas.
     */
    private boolean emptyShown = false;

    /**
     * Radians in [0, 2π); one full cycle takes 3000 ms of wall-clock time.
     */
    private float pulsePhase = 0;

    // Layout
    private static final int HEADER_H    = 54;
    /**
     * Row heights are used both to stack rows and to center content vertically inside each row.
     */
    private static final int CONTROLS_H  = 64;
    private static final int PROGRESS_H  = 30;
    private static final int VOLUME_H    = 30;
    private static final int TEXT_ROW_H  = 62;
    /**
     * Vertical space between the art row, the progress row and the controls row.
     */
    private static final int GAP         = 18;

    @Override
    public void render(Display d) {
        int W = d.getWidth(), H = d.getHeight();
        boolean sizeChanged = (W != lastW || H != lastH);
        // Dropping btnBounds makes the header allocate a fresh zeroed array, so hit circles from
        // the old size cannot linger.
        if (sizeChanged) { lastW = W; lastH = H; btnBounds = null; }
        if (onSyncState != null) onSyncState.run();

        // Example: 750 ms into the cycle gives 750/3000 × 2π = π/2, the sine peak.
        pulsePhase = (float)((System.currentTimeMillis() % 3000) / 3000.0 * 2 * Math.PI);

        // Paint order sets the layering: background first, then the header, then the content on
        // top.
        drawBackground(d, W, H);
        drawHeader(d, W);
        drawContent(d, W, H, sizeChanged);
    }

    // ── Background ────────────────────────────────────────────────────────────

    private void drawBackground(Display d, int W, int H) {
        // Base deep dark gradient with hint of purple/blue
        d.drawGradient(0, 0, W, H, 22, 10, 38,  10, 6, 18, true);

        // pulse ranges from 0.7 to 1.0, so a1 runs from 38 to 55. a2 swings in the opposite
        // direction, between about 34 and 41.
        float pulse = (float)(0.85 + 0.15 * Math.sin(pulsePhase));
        int a1 = (int)(55 * pulse);
        int a2 = (int)(38 * (1.0 - Math.sin(pulsePhase) * 0.1));

        d.setColor(120, 40,  200, a1);
        d.fillCircle(W/3,     H/3,     320);
        d.setColor(64,  156, 255, a2);
        d.fillCircle(W*2/3,   H*2/3,   260);
        d.setColor(180, 30,  100, 30);
        d.fillCircle(W/2,     H/2,     200);
    }

    // ── Header ────────────────────────────────────────────────────────────────

    private void drawHeader(Display d, int W) {
        // The bar covers y 22 to 54, and its border row at y 53 ends at HEADER_H.
        int menuH   = 32;

        // Menu bar background
        d.setColor(25, 15, 40, 210);
        d.fillRect(0, 22, W, menuH);
        d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 70);
        d.fillRect(0, 53, W, 1);

        // Traffic lights
        new TrafficLights(18, 38).render(d);

        // Title (centered in menu bar)
        d.setFont("SansSerif", Font.BOLD, 14);
        String title = "Música";
        // Centers the title; for example, W = 800 and tw = 60 give x = 370.
        int tw = d.getTextWidth(title);
        d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        d.print(title, (W - tw) / 2, 42);

        // Toolbar icon buttons (right side of menu bar)
        int btnY    = 38;

        // Icons sit right to left, 32 px apart. Index i of btnXs, icons and ids must describe the
        // same button.
        int[] btnXs = { W - 36, W - 68, W - 100, W - 132 };

        String[] icons = { "folder", "download", "upload", "trash" };
        int[]    ids   = { BTN_FOLDER, BTN_DOWNLOAD, BTN_UPLOAD, BTN_DELETE };

        // The header draws before the content, so this allocation covers the content layouts after
        // a resize.
        if (btnBounds == null) btnBounds = new int[BTN_COUNT][3];

        for (int i = 0; i < 4; i++) {
            int bx = btnXs[i];
            btnBounds[ids[i]][0] = bx;
            btnBounds[ids[i]][1] = btnY;
            // Radius 16 matches the hover disc; hits reach 22 px from the center.
            btnBounds[ids[i]][2] = 16;

            boolean hov = (hoveredBtnId == ids[i]);
            if (hov) {
                d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 180);
                d.fillCircle(bx, btnY, 16);
            }
            int[] c = hov ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED;
            d.drawVectorIcon(icons[i], bx - 11, btnY - 11, 22, c[0], c[1], c[2]);
        }
    }

    // ── Main Content ──────────────────────────────────────────────────────────

    private boolean isPlaylistEmpty() {
        // A lone placeholder entry beginning with "Nenhuma" counts as no music.
        return audioFiles.isEmpty() ||
               (audioFiles.size() == 1 && audioFiles.get(0).startsWith("Nenhuma"));
    }

    private void drawContent(Display d, int W, int H, boolean sizeChanged) {
        // Stored so that handleInteractions tests the hit areas of the layout drawn in this frame.
        emptyShown = isPlaylistEmpty();
        if (emptyShown) {
            drawEmptyState(d, W, H);
            return;
        }

        int contentTop = HEADER_H;
        int contentH   = H - contentTop;

        // ── Calculate layout positions ──
        int artSize  = (int)(Math.max(90, Math.min(200, (int)(contentH * 0.38))) * 0.4);
        // Centers the stack of art, gap, progress, gap and controls, at least 12 px below the
        // header. With H = 600 and art 80, the stack is 210, so albumY = 54 + 168 = 222, then 242
        // after the shift.
        int albumY   = contentTop + Math.max(12, (contentH - (artSize + GAP + PROGRESS_H + GAP + CONTROLS_H)) / 2);
        albumY += 20; // move content down slightly

        int cx = W / 2;

        // ── Row: art on left, text on right ──
        int rowH     = artSize;
        int textGap  = 36;
        // Text column is at most 240 px wide. The art and text pair is centered as one unit; W =
        // 800 gives a width of 356 and startX = 222.
        int textW    = Math.min(240, W/2 - 20);
        int totalRowW = artSize + textGap + textW;
        int startX   = cx - totalRowW / 2;

        int artCenterX = startX + artSize / 2;

        drawAlbumArt(d, artCenterX, albumY, artSize);

        int textX = startX + artSize + textGap;
        // Text is centered on the art's vertical middle.
        int textY = albumY + artSize / 2;
        drawTrackInfo(d, textX, textW, textY);

        // ── Progress slider ──
        int progRowY = albumY + rowH + GAP;
        drawProgressRow(d, cx, W, progRowY, sizeChanged);

        // ── Controls ──
        int ctrlY = progRowY + PROGRESS_H + GAP;
        drawControlsRow(d, cx, ctrlY, sizeChanged);

        // ── Volume ──
        drawVolumeRow(d, cx, W, ctrlY, sizeChanged);
    }

    // ── Empty State ───────────────────────────────────────────────────────────

    private void drawEmptyState(Display d, int W, int H) {
        if (btnBounds == null) btnBounds = new int[BTN_COUNT][3];

        // Centers the empty state in the area below the header.
        int centerY = HEADER_H + (H - HEADER_H) / 2;

        // Icon circle
        int iconCircleR = 56;
        d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 200);
        d.fillCircle(W/2, centerY - 70, iconCircleR);
        d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 100);
        d.drawCircle(W/2, centerY - 70, iconCircleR);

        // Music note icon
        int iconSz = 48;
        d.drawVectorIcon("music", W/2 - iconSz/2, centerY - 70 - iconSz/2, iconSz,
                Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);

        // Title
        d.setFont("SansSerif", Font.BOLD, 20);
        String title = "Nenhuma música ainda";
        int tw = d.getTextWidth(title);
        d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        d.print(title, W/2 - tw/2, centerY);

        // Subtitle
        d.setFont("SansSerif", Font.PLAIN, 14);
        String subtitle = "Importe suas músicas para começar a ouvir";
        int sw = d.getTextWidth(subtitle);
        d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
        d.print(subtitle, W/2 - sw/2, centerY + 26);

        // Import CTA button
        ctaW = 220; ctaH = 48; ctaX = W/2 - ctaW/2; ctaY = centerY + 50;
        boolean ctaHov = (hoveredBtnId == BTN_IMPORT_CTA);
        d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], ctaHov ? 255 : 230);
        d.fillRoundRect(ctaX, ctaY, ctaW, ctaH, ctaH / 2);

        d.setFont("SansSerif", Font.BOLD, 15);
        String ctaLabel = "Importar Música";
        int cw = d.getTextWidth(ctaLabel);
        d.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        d.print(ctaLabel, ctaX + ctaW/2 - cw/2, ctaY + ctaH/2 + 5);

        // CTA bounds (circle approximation for hover detection)
        btnBounds[BTN_IMPORT_CTA] = new int[]{ ctaX + ctaW/2, ctaY + ctaH/2, ctaW/2 };
    }

    // ── Album Art ─────────────────────────────────────────────────────────────

    private void drawAlbumArt(Display d, int cx, int y, int size) {
        // The caller passes the horizontal center; x is the card's left edge.
        int x = cx - size / 2;

        // Pulsing glow
        float glowIntensity = (float)(0.5 + 0.5 * Math.sin(pulsePhase));
        // Intensity runs from 0 to 1, so glow alpha ranges 30..70 and padding 14..20 px in step
        // with the background pulse.
        int   glowAlpha     = (int)(30 + 40 * glowIntensity);
        int   glowPad       = 14 + (int)(6 * glowIntensity);

        d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], glowAlpha);
        d.fillRoundRect(x - glowPad, y - glowPad, size + glowPad*2, size + glowPad*2, 36);

        // Card
        d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 200);
        d.fillRoundRect(x, y, size, size, 24);

        // Inner highlight
        d.setColor(255, 255, 255, 12);
        d.fillRoundRect(x, y, size, size/2, 24);

        // Border
        d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 100);
        d.drawRoundRect(x, y, size, size, 24);

        // Music note icon
        int iconSz = Math.max(36, size / 3);
        d.drawVectorIcon("music",
                cx - iconSz/2, y + size/2 - iconSz/2, iconSz,
                Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
    }

    // ── Track Info ────────────────────────────────────────────────────────────

    private void drawTrackInfo(Display d, int textX, int blockW, int centerY) {
        // Example: "/music/song.mp3" becomes "song". The dot > 0 test keeps a name that only
        // starts with a dot intact.
        String trackPath = audioFiles.isEmpty() ? "Nenhuma música" : audioFiles.get(currentTrackIndex);
        int slash = trackPath.lastIndexOf('/');
        String name = slash >= 0 ? trackPath.substring(slash+1) : trackPath;
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);

        // Track name — large
        int nameFontSize = name.length() > 22 ? 18 : (name.length() > 14 ? 22 : 26);
        d.setFont("SansSerif", Font.BOLD, nameFontSize);

        // Truncate if too wide
        String displayName = name;
        int nw = d.getTextWidth(displayName);
        // Drops one character at a time until the text plus "…" fits within blockW - 12, but
        // always keeps at least four characters.
        if (nw > blockW) {
            while (nw > blockW - 12 && displayName.length() > 4) {
                displayName = displayName.substring(0, displayName.length()-1);
                nw = d.getTextWidth(displayName + "…");
            }
            displayName = displayName + "…";
            nw = d.getTextWidth(displayName);
        }

        // Artist placeholder
        String artist = "Aurora Local Music";
        d.setFont("SansSerif", Font.PLAIN, 13);
        d.getTextWidth(artist);

        // Vertically center the track name + artist within the text column
        int lineGap = 10;
        // Height is approximated from font sizes. With size 26, the total is 49 and nameY =
        // centerY + 2 (a baseline); artistY is 23 px lower.
        int totalTextH = nameFontSize + lineGap + 13;
        int nameY  = centerY - totalTextH / 2 + nameFontSize;
        int artistY = nameY + lineGap + 13;

        d.setFont("SansSerif", Font.BOLD, nameFontSize);
        d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        d.print(displayName, textX, nameY);

        d.setFont("SansSerif", Font.PLAIN, 13);
        d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
        d.print(artist, textX, artistY);

        // Track number indicator
        if (audioFiles.size() > 1) {
            String counter = (currentTrackIndex + 1) + " de " + audioFiles.size();
            d.setFont("SansSerif", Font.PLAIN, 12);
            d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2], 180);
            d.print(counter, textX, artistY + 18);
        }
    }

    // ── Progress Row ──────────────────────────────────────────────────────────

    private void drawProgressRow(Display d, int cx, int W, int y, boolean sizeChanged) {
        int timeLblW = 44;
        int gap      = 8;
        // Bar width is W - 100, capped at 560: W = 800 gives 560, W = 500 gives 400.
        int sliderW  = Math.min(W - 100, 560);

        // ── Time labels ──
        int lx = cx - sliderW/2 - gap - timeLblW;
        int rx = cx + sliderW/2 + gap;
        int midY = y + PROGRESS_H/2;

        progX  = cx - sliderW/2;
        progY  = midY - 10;
        progW  = sliderW;
        progH  = 20;

        // While dragging, the label follows the pointer's value instead of the playback position.
        long prog  = (isDraggingProgress && progressSlider != null) ?
                      progressSlider.ThumbPosition : playbackTicks;
        String curStr = formatTime((int) prog);
        String totStr = formatTime((int) totalDuration);

        d.setFont("SansSerif", Font.BOLD, 12);
        d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
        int cw = d.getTextWidth(curStr);
        d.print(curStr, lx + timeLblW - cw, midY + 4);
        d.print(totStr, rx + 2, midY + 4);

        // ── Progress bar ──
        int trackH = 4;
        int trackY = midY - trackH/2;

        // Track BG
        d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 180);
        d.fillRoundRect(progX, trackY, sliderW, trackH, 2);

        // Fill
        long totalS = Math.max(1, totalDuration);
        // Example: 90 of 180 on a 560 px bar fills 280 px. Playback is clamped to the total, and
        // the result is clamped again below.
        int  fillPx = (isDraggingProgress && progressSlider != null) ?
                      (int)((double) progressSlider.ThumbPosition / totalS * sliderW) :
                      (int)((double)Math.min(playbackTicks, totalS) / totalS * sliderW);
        fillPx = Math.max(0, Math.min(fillPx, sliderW));

        if (fillPx > 0) {
            d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
            d.fillRoundRect(progX, trackY, fillPx, trackH, 2);
        }

        // Thumb
        int thumbX = progX + fillPx;
        d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        d.fillCircle(thumbX, midY, 7);
        d.setColor(0, 0, 0, 60);
        d.fillCircle(thumbX + 1, midY + 2, 7);
        d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        d.fillCircle(thumbX, midY, 7);

        // Keep slider object in sync for logic
        if (progressSlider == null || sizeChanged) {
            progressSlider = new com.telrolin.ui.widget.input.Slider(progX, progY, progW, progH,
                (int)Math.max(1, totalDuration), (int) playbackTicks, "");
        }
        progressSlider.Left = progX;
        progressSlider.Top = progY;
        progressSlider.Width = progW;
        progressSlider.Height = progH;
        progressSlider.MaxValue = (int) Math.max(1, totalDuration);
        // While dragging, playback must not overwrite the thumb, or seeks would jump back under
        // the pointer.
        if (!isDraggingProgress) progressSlider.ThumbPosition = (int) playbackTicks;
    }

    // ── Controls Row ──────────────────────────────────────────────────────────

    private void drawControlsRow(Display d, int cx, int y, boolean sizeChanged) {
        if (btnBounds == null) btnBounds = new int[BTN_COUNT][3];

        int centerY = y + CONTROLS_H / 2;

        // Play button — large center
        int playR = 30;
        // Prev/Next — medium
        int prevR = 20;
        // Shuffle/Repeat — small
        int sideR = 16;

        // Buttons are 46 px apart, putting shuffle and repeat at ±92 px from the center.
        int spacing = 46;
        int playCX  = cx;
        int prevCX  = cx - spacing;
        int nextCX  = cx + spacing;
        int shufCX  = cx - spacing * 2;
        int repCX   = cx + spacing * 2;

        // ── Shuffle ──
        btnBounds[BTN_SHUFFLE][0] = shufCX; btnBounds[BTN_SHUFFLE][1] = centerY; btnBounds[BTN_SHUFFLE][2] = sideR;
        boolean shufHov = (hoveredBtnId == BTN_SHUFFLE);
        if (shufHov) { d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 160); d.fillCircle(shufCX, centerY, sideR+6); }
        // When the toggle is on, the accent color wins over the hover color.
        int[] shufC = isShuffle ? Theme.ACCENT : (shufHov ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED);
        d.drawVectorIcon("shuffle", shufCX-12, centerY-12, 24, shufC[0], shufC[1], shufC[2]);

        // Shuffle indicator dot
        if (isShuffle) { d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]); d.fillCircle(shufCX, centerY+16, 3); }

        // ── Prev ──
        btnBounds[BTN_PREV][0] = prevCX; btnBounds[BTN_PREV][1] = centerY; btnBounds[BTN_PREV][2] = prevR;
        boolean prevHov = (hoveredBtnId == BTN_PREV);
        if (prevHov) { d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 160); d.fillCircle(prevCX, centerY, prevR+6); }
        int[] prevC = prevHov ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY;
        d.drawVectorIcon("prev", prevCX-16, centerY-16, 32, prevC[0], prevC[1], prevC[2]);

        // ── Play/Pause — dominant CTA ──
        btnBounds[BTN_PLAY][0] = playCX; btnBounds[BTN_PLAY][1] = centerY; btnBounds[BTN_PLAY][2] = playR;
        boolean playHov = (hoveredBtnId == BTN_PLAY);

        // Shadow
        d.setColor(0, 0, 0, 50);
        d.fillCircle(playCX+2, centerY+3, playR);
        // Glow
        d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 40);
        d.fillCircle(playCX, centerY, playR+5);
        // Circle
        int[] playBg = playHov ? new int[]{Math.min(255,Theme.TEXT_PRIMARY[0]-20),Theme.TEXT_PRIMARY[1],Theme.TEXT_PRIMARY[2]} : Theme.TEXT_PRIMARY;
        d.setColor(playBg[0], playBg[1], playBg[2]);
        d.fillCircle(playCX, centerY, playR);
        // Icon in the base background colour
        String playIcon = isPlaying ? "pause" : "play";
        d.drawVectorIcon(playIcon, playCX-16, centerY-16, 32, Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);

        // ── Next ──
        btnBounds[BTN_NEXT][0] = nextCX; btnBounds[BTN_NEXT][1] = centerY; btnBounds[BTN_NEXT][2] = prevR;
        boolean nextHov = (hoveredBtnId == BTN_NEXT);
        if (nextHov) { d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 160); d.fillCircle(nextCX, centerY, prevR+6); }
        int[] nextC = nextHov ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY;
        d.drawVectorIcon("next", nextCX-16, centerY-16, 32, nextC[0], nextC[1], nextC[2]);

        // ── Repeat ──
        btnBounds[BTN_REPEAT][0] = repCX; btnBounds[BTN_REPEAT][1] = centerY; btnBounds[BTN_REPEAT][2] = sideR;
        boolean repHov = (hoveredBtnId == BTN_REPEAT);
        if (repHov) { d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 160); d.fillCircle(repCX, centerY, sideR+6); }
        int[] repC = isRepeat ? Theme.ACCENT : (repHov ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED);
        d.drawVectorIcon("repeat", repCX-12, centerY-12, 24, repC[0], repC[1], repC[2]);

        // Repeat indicator dot
        if (isRepeat) { d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]); d.fillCircle(repCX, centerY+16, 3); }
    }

    // ── Volume Row ────────────────────────────────────────────────────────────

    private void drawVolumeRow(Display d, int cx, int W, int y, boolean sizeChanged) {
        int sliderW = 80;
        int iconSz  = 16;
        int gap     = 8;
        int spacing = 46;

        // Position: to the right of repeat button
        int repCX  = cx + spacing * 2;
        int startX = repCX + 24;

        int midY = y + CONTROLS_H / 2;

        d.drawVectorIcon("volume", startX, midY - iconSz/2, iconSz,
                Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);

        int sx = startX + iconSz + gap;
        volX   = sx; volY = midY - 10; volW = sliderW; volH = 20;

        int trackH = 3;
        int trackY = midY - trackH/2;

        d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 200);
        d.fillRoundRect(sx, trackY, sliderW, trackH, 2);

        // Clamps the value so bad input cannot draw fill outside the bar.
        double vol = Math.max(0, Math.min(1.0, volume));
        int fillPx = (int)(vol * sliderW);
        if (fillPx > 0) {
            d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            d.fillRoundRect(sx, trackY, fillPx, trackH, 2);
        }
        int thumbX = sx + fillPx;
        d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        d.fillCircle(thumbX, midY, 6);

        // Sync slider object
        if (volumeSlider == null || sizeChanged) {
            // Uses integer 0..100 steps; input divides by 100 to return a 0..1 volume.
            volumeSlider = new com.telrolin.ui.widget.input.Slider(volX, volY, volW, volH, 100,
                (int)(vol * 100), "");
        }
        volumeSlider.Left = volX;
        volumeSlider.Top = volY;
        volumeSlider.Width = volW;
        volumeSlider.Height = volH;
        volumeSlider.MaxValue = 100;
        if (!isDraggingVolume) volumeSlider.ThumbPosition = (int)(vol*100);
    }

    // ── Input Handling ────────────────────────────────────────────────────────

    @Override
    public void handleInput(Input in) {
        // One key is read per call. Key 27 runs onEscape and returns before any mouse handling.
        int key = in.getNextKey();
        if (key == 27) { if (onEscape != null) onEscape.run(); return; }

        // Mouse handling comes before keys, so a click and a key in the same call can both fire.
        handleInteractions(in);
        if (key == 32 && onTogglePlay != null) onTogglePlay.run();
        else if (key == 37 && onPrevTrack != null) onPrevTrack.run();
        else if (key == 39 && onNextTrack != null) onNextTrack.run();
        else if (key == 38 && onVolumeChange != null) onVolumeChange.accept(Math.min(1.0, volume + 0.1));
        else if (key == 40 && onVolumeChange != null) onVolumeChange.accept(Math.max(0.0, volume - 0.1));
    }

    private void handleInteractions(Input in) {
        int mx = in.getMouseX(), my = in.getMouseY();
        boolean pressed = in.isMousePressed();
        int newHov = -1;

        // Before the first render there are no hit areas, so nothing can be hovered.
        if (btnBounds != null) {
            for (int i = 0; i < BTN_COUNT; i++) {
                if (btnBounds[i] == null || btnBounds[i].length != 3) continue;
                // The empty state tests only the toolbar and import button; the player layout
                // skips the import button.
                if (emptyShown ? i <= BTN_REPEAT : i == BTN_IMPORT_CTA) continue;
                int dx = mx - btnBounds[i][0], dy = my - btnBounds[i][1];
                // Ids are tested in ascending order and the first circle within radius + 6 wins.
                if (Math.sqrt(dx*dx+dy*dy) <= btnBounds[i][2] + 6) { newHov = i; break; }
            }
        }
        // Bar rectangles are tried only if no button was hit, and only in the player layout.
        if (newHov < 0 && !emptyShown) {
            if (mx >= progX && mx <= progX+progW && my >= progY-6 && my <= progY+progH+6)  newHov = -2;
            else if (mx >= volX && mx <= volX+volW && my >= volY-6 && my <= volY+volH+6) newHov = -3;
        }
        hoveredBtnId = newHov;

        // Buttons fire once per press, on the frame the button goes down.
        if (pressed && !mouseWasPressed) {
            if      (newHov == BTN_SHUFFLE)       { if (onToggleShuffle != null) onToggleShuffle.run(); }
            else if (newHov == BTN_PREV)          { if (onPrevTrack != null) onPrevTrack.run(); }
            else if (newHov == BTN_PLAY)          { if (onTogglePlay != null) onTogglePlay.run(); }
            else if (newHov == BTN_NEXT)          { if (onNextTrack != null) onNextTrack.run(); }
            else if (newHov == BTN_REPEAT)        { if (onToggleRepeat != null) onToggleRepeat.run(); }
            else if (newHov == BTN_UPLOAD)        { if (onExportFile != null) onExportFile.run(); }
            else if (newHov == BTN_DOWNLOAD)      { if (onOpenImport != null) onOpenImport.run(); }
            else if (newHov == BTN_FOLDER)        { if (onOpenFile != null) onOpenFile.run(); }
            else if (newHov == BTN_DELETE)        { if (onDeleteFile != null) onDeleteFile.run(); }
            else if (newHov == BTN_IMPORT_CTA)   { if (onOpenImport != null) onOpenImport.run(); }
            else if (newHov == -2 && progressSlider != null) {
                isDraggingProgress = true;
                progressSlider.handleMouseDrag(mx);
                if (onSeekTo != null) onSeekTo.accept(progressSlider.ThumbPosition);
            }
            else if (newHov == -3 && volumeSlider != null) {
                isDraggingVolume = true;
                volumeSlider.handleMouseDrag(mx);
                if (onVolumeChange != null) onVolumeChange.accept(volumeSlider.ThumbPosition / 100.0);
            }
        } else if (pressed) {
            if      (isDraggingProgress && progressSlider != null) {
                progressSlider.handleMouseDrag(mx);
                if (onSeekTo != null) onSeekTo.accept(progressSlider.ThumbPosition);
            }
            else if (isDraggingVolume && volumeSlider != null) {
                volumeSlider.handleMouseDrag(mx);
                if (onVolumeChange != null) onVolumeChange.accept(volumeSlider.ThumbPosition / 100.0);
            }
        } else {
            isDraggingProgress = false;
            isDraggingVolume   = false;
        }
        // Saved for the next call's press-edge test.
        mouseWasPressed = pressed;
    }

    /**
     * Negative values show as 0:00. Minutes are not split into hours: 125 gives "2:05" and 3725
     * gives "62:05".
     */
    private static String formatTime(int totalSeconds) {
        int s = Math.max(0, totalSeconds);
        return String.format("%d:%02d", s / 60, s % 60);
    }
}

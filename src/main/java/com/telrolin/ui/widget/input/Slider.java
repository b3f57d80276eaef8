/*
 * Horizontal slider that maps the mouse x position onto an integer between MinValue and MaxValue.
 * A drag starts with a press over the track. While the button stays down, each handleInput call
 * recomputes ThumbPosition, copies it to value and fires onPositionChanged. render draws the
 * track, a fill proportional to the position, and the thumb at the fill's end.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

public class Slider implements Widget {
    // ── Clean Names ──
    public int Left, Top, Width, Height = 20;
    public int MinValue = 10, MaxValue = 50, ThumbPosition = 30;
    public int[] ColorLeft = Theme.ACCENT;
    public int[] ColorRight = Theme.BG_GLASS;
    public boolean Visible = true;
    // ── Clean Code: Propriedades Metadata ──
    public int NumberOfSteps = 0;
    public double WidthPercent, HeightPercent;
    public boolean ThumbEnabled = true;
    public int[] ThumbColor = Theme.TEXT_PRIMARY;

    // ── Eventos ──
    public java.util.function.IntConsumer onPositionChanged;
    public void PositionChanged(int thumbPosition) { if (onPositionChanged != null) onPositionChanged.accept(thumbPosition); }
    public void TouchDown() { }
    public void TouchUp() { }
    private boolean isDragging = false;

    @Override
    public void handleInput(Input in) {
        if (!Visible) return;
        int mx = in.getMouseX(); int my = in.getMouseY();
        
        // Hitbox generosa: a área da trilha com 6px de folga acima e abaixo
        boolean overTrack = (mx >= Left && mx <= Left + Width && my >= Top - 6 && my <= Top + Height + 6);

        if (in.isMousePressed()) {
            // A drag continues while the button is held, even after the pointer leaves the band.
            // The event fires on every such call, even when the position is unchanged.
            if (overTrack) isDragging = true;
            if (isDragging) {
                handleMouseDrag(mx);
                this.value = ThumbPosition; 
                PositionChanged(ThumbPosition);
            }
        } else {
            isDragging = false;
        }
    }

    // ── Backward compatibility ──
    @Deprecated public int x = 0, y = 0, w = 100, h = 20;
    @Deprecated public int value = 30;
    @Deprecated public int[] colorBg = Theme.BG_GLASS;
    @Deprecated public int[] colorFill = Theme.ACCENT;
    @Deprecated public int[] colorThumb = Theme.TEXT_PRIMARY;
    public Slider() { }

    public Slider(int x, int y, int w, int h, int max, int val, String label) {
        this.Left = x; this.Top = y; this.Width = w; this.Height = h > 0 ? h : 20;
        // This constructor fixes MinValue at 0, so the range runs from 0 to max. A non-positive h
        // gives a track height of 20.
        this.MaxValue = max; this.MinValue = 0; this.ThumbPosition = val;
        // Mantém os campos legados sincronizados
        this.x = x; this.y = y; this.w = w; this.h = h; this.value = val;
    }


    
    public boolean contains(int mx, int my) {
        return mx >= Left && mx <= Left + Width && my >= Top && my <= Top + Height;
    }

    public void handleMouseDrag(int mx) {
        int range = MaxValue - MinValue;
        // An empty or inverted range leaves ThumbPosition unchanged.
        if(range <= 0) return;
        
        // The pointer fraction is clamped to [0,1] and rounded. With Left 0, Width 200, range
        // 0..50 and mx 130, this gives 0.65, then 32.5, then 33.
        double pct = (double)(mx - Left) / Width;
        if (pct < 0) pct = 0;
        if (pct > 1) pct = 1;

        ThumbPosition = MinValue + (int)Math.round(pct * range);
    }

    @Override
    public void render(Display d) {
        if (!Visible) return;

        // Trilha de fundo
        int trackHeight = 4;
        int trackY = Top + (Height / 2) - (trackHeight / 2);
        Panel trackBg = new Panel(Left, trackY, Width, trackHeight);
        trackBg.color = ColorRight;
        trackBg.radius = trackHeight / 2;
        trackBg.bordered = false;
        trackBg.render(d);

        // Calcula a extensão da trilha preenchida baseado na posição corrente.
        int range = MaxValue - MinValue;
        if (range <= 0) range = 1;
        
        int pos = ThumbPosition - MinValue;
        if (pos < 0) pos = 0;
        if (pos > range) pos = range;
        
        // For example, position 30 in 10..50 with Width 100 gives pos 20 and a 50-pixel fill. A
        // zero fill skips the panel, but the thumb still draws at Left.
        int fillWidth = (int)((double)pos / range * Width);
        if (fillWidth > 0) {
            Panel trackFill = new Panel(Left, trackY, fillWidth, trackHeight);
            trackFill.color = ColorLeft;
            trackFill.radius = trackHeight / 2;
            trackFill.bordered = false;
            trackFill.render(d);
        }

        // Renderiza o gatilho circular (Bolinha Thumb)
        if (ThumbEnabled) {
            int thumbRadius = 8;
            int thumbX = Left + fillWidth;
            com.telrolin.ui.widget.display.CircleWidget thumb = new com.telrolin.ui.widget.display.CircleWidget(thumbX, Top + Height / 2, thumbRadius, ThumbColor);
            thumb.render(d);
        }
    }
}

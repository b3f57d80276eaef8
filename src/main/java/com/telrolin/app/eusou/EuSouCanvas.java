package com.telrolin.app.eusou;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.layout.VerticalArrangement;

import java.util.function.Consumer;

/**
 * A VerticalArrangement whose children are drawn and hit-tested shifted up by scrollY.
 */
public class EuSouCanvas extends VerticalArrangement {
    public Consumer<Display> onRender;
    public Consumer<Input> onUpdate;
    
    // Suporte a scroll nativo
    public int scrollY = 0;
    private int maxScrollY = 0;

    public EuSouCanvas(int w, int h) {
        // The area starts 58 px from the top, leaving room for a header above it.
        super(0, 58, w, h - 58);
        this.Gap = 15;
    }
    
    public void setMaxScroll(int max) {
        // Negative values clamp to 0. Until this is called, maxScrollY stays 0 and the wheel
        // cannot scroll.
        this.maxScrollY = Math.max(0, max);
    }

    @Override
    public void render(Display d) {
        if (onRender != null) {
            // This is drawn before the children, so anything drawn here appears behind the fields.
            onRender.accept(d); // Renderiza por trás dos campos
        }
        
        // Aplica o deslocamento do scroll na renderização do Arrangement
        int originalTop = this.Top;
        // Top is shifted only for the duration of the super call and then restored. Otherwise the
        // offset would accumulate every frame.
        this.Top = originalTop - scrollY;
        super.render(d);
        this.Top = originalTop;
    }

    @Override
    public void handleInput(Input in) {
        if (onUpdate != null) onUpdate.accept(in);
        
        // Lida com a rolagem
        int scrollDelta = in.getMouseScroll();
        if (scrollDelta != 0) {
            // Each wheel step moves 30 px, and the result is clamped to [0, maxScrollY].
            scrollY += scrollDelta * 30;
            if (scrollY < 0) scrollY = 0;
            if (scrollY > maxScrollY) scrollY = maxScrollY;
        }
        
        // Executa a interação do Arrangement com a posição deslocada pelo scroll
        int originalTop = this.Top;
        // Input uses the same shifted Top as rendering, so clicks land on fields where they are
        // drawn.
        this.Top = originalTop - scrollY;
        super.handleInput(in);
        this.Top = originalTop;
    }
}

package com.telrolin.ui.widget.navigation;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.feedback.TrafficLights;

/**
 * Barra de título da janela como widget: desenha o cabeçalho padrão
 * (Theme.drawWindowHeader, logo abaixo da barra de status, com TrafficLights)
 * e chama onClose num clique na luz vermelha.
 */
public class WindowHeader implements Widget {

    public int Left, Top, Width, Height = 32;
    public String title;
    public boolean showClose;
    public Runnable onClose;

    /**
     * Close hit-testing uses these fixed coordinates, 18 and 38, not Left or Top.
     */
    private final TrafficLights lights = new TrafficLights(18, 38);

    public WindowHeader(int width, String title, boolean showClose) {
        this.Width = width;
        this.title = title;
        this.showClose = showClose;
    }

    @Override
    public void render(Display d) {
        // Only title is passed here; position, size and showClose do not affect drawing.
        Theme.drawWindowHeader(d, title, false);
    }

    @Override
    public void handleInput(Input in) {
        // The click is consumed only when onClose actually runs.
        if (showClose && onClose != null && in.isMousePressed()
                && lights.closeContains(in.getMouseX(), in.getMouseY())) {
            onClose.run();
            in.clearBuffer();
        }
    }
}

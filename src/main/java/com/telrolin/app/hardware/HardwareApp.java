/*
 * Builds the "Meu Computador" app: init creates a full-display Screen holding one anonymous widget
 * that passes drawing and input to a HardwareCanvas. The app fills the canvas's public fields with
 * JVM runtime and drive figures. It does so once at the end of init, then at most every two
 * seconds from inside render. Canvas callbacks are wired to exit the app or to change the canvas's
 * expandedCard.
 */
package com.telrolin.app.hardware;

import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;

import java.io.File;

/**
 * Meu Computador — Diagnosticador de hardware e sistema.
 *
 * Interface visual com cards selecionáveis por teclado/mouse
 * para visualização de informações da máquina e recursos do sistema.
 */
public class HardwareApp implements Application {

    private OperatingSystem os;
    private Screen screen;
    private HardwareCanvas canvas;
    /**
     * Zero, so the first rendered frame always passes the two-second check and refreshes again.
     */
    private long lastRefresh = 0;

    @Override
    public Screen getScreen() {
        return screen;
    }

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        Display disp = os.getDisplay();
        int W = disp.getWidth();
        int H = disp.getHeight();

        screen = new Screen();
        screen.Title = "Meu Computador";
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width = W;
        screen.Height = H;

        canvas = new HardwareCanvas();
        canvas.onExit = () -> os.exitCurrentApplication();
        // Closing returns the canvas to grid mode, since -1 in expandedCard means no card is open.
        canvas.onCloseCard = () -> {
            canvas.expandedCard = -1;
        };
        canvas.onCardClicked = (id) -> {
            canvas.expandedCard = id; // Mantemos um pivô para identificar se está expandido
        };

        screen.addComponent(new Widget() {
            @Override
            public void render(Display d) {
                long now = System.currentTimeMillis();
                // The refresh runs inside render, so the figures update only while frames are
                // being drawn.
                if (now - lastRefresh > 2000) {
                    refreshSystemInfo();
                    lastRefresh = now;
                }
                canvas.render(d);
            }

            @Override
            public void handleInput(Input in) { canvas.handleInput(in); }
        }, 0, 0);

        refreshSystemInfo();
    }

    private void refreshSystemInfo() {
        Runtime rt = Runtime.getRuntime();
        canvas.maxMemory = rt.maxMemory();
        canvas.allocatedMemory = rt.totalMemory();
        canvas.freeMemory = rt.freeMemory();
        canvas.availableProcessors = rt.availableProcessors();

        // When the drive is absent, both sizes become zero, and the expanded storage view then
        // skips its storage lines.
        File cDrive = new File("C:");
        if (cDrive.exists()) {
            canvas.totalSpace = cDrive.getTotalSpace();
            canvas.freeSpace = cDrive.getFreeSpace();
        } else {
            canvas.totalSpace = 0;
            canvas.freeSpace = 0;
        }
    }

    @Override
    public void onDestroy() {}
}

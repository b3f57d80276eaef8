package com.telrolin.core.api;

import com.telrolin.ui.widget.core.Screen;

/**
 * Aplicativo do Aurora OS.
 */
public interface Application {

    /**
     * Gives the app the system services it will use.
     */
    void init(OperatingSystem os);
    void onDestroy();
    Screen getScreen();

    /** Tela cheia esconde a barra de status. */
    default boolean isFullScreen() { return false; }
}

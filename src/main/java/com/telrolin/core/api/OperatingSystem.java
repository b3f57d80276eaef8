package com.telrolin.core.api;

import java.util.List;

import javax.swing.JComponent;

/**
 * Serviços do sistema que o Aurora OS oferece aos aplicativos.
 */
public interface OperatingSystem {

    Display getDisplay();
    Input getInput();
    Storage getStorage();

    void launchApplication(Application app);
    /**
     * Returns the instance that runs, whether it was resumed or newly started.
     */
    Application launchOrResumeApplication(Class<? extends Application> appClass);
    void exitCurrentApplication();

    /** Abre o arquivo com o aplicativo do seu tipo, ou avisa o usuário. */
    void openFileOrPrompt(String path);

    void showAlert(String title, String message);
    /**
     * The action runs when the user acts on the alert.
     */
    void showAlert(String title, String message, Runnable action);
    void showFullScreenAlarm(String title, Runnable action);
    void showNotification(String message, Runnable onClickAction);
    void showNotification(String message);

    void lockSystem();

    /**
     * The overlay stays until removeOverlay is called with the same component.
     */
    void showOverlay(JComponent overlay, String title, int width, int height);
    void removeOverlay(JComponent overlay);

    List<String> getRunningApps();
    /**
     * Takes an app name as listed by getRunningApps.
     */
    void killApp(String appName);
}

/*
 * Runs a simulated phone-style operating system inside one borderless, screen-sized Swing frame,
 * and serves as the OperatingSystem object that apps call back into. The constructor builds the
 * display, input, storage and the system screens. start() then runs a frame loop capped near 60
 * frames a second, where tick() dispatches on sysState through BOOT, EULA, LOCKED and RUNNING;
 * each state draws its screen and consumes keys and clicks before display.render() shows the
 * frame. Modal, menu, toast and fade flags are shared between that loop, the widget callbacks and
 * the OperatingSystem methods that set them. Apps live in currentApp plus a back stack: the
 * launcher resets the stack and exiting pops it.
 */
package com.telrolin.desktop.emulator;

import com.telrolin.app.eusou.EuSouApp;
import com.telrolin.app.jarbis.JarbisVoiceController;
import com.telrolin.app.launcher.LauncherApp;
import com.telrolin.app.music.MusicApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.core.engine.AuroraSandbox;
import com.telrolin.core.system.LicenseManager;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.desktop.swing.SwingInput;
import com.telrolin.ui.core.SystemUI;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.BootScreen;
import com.telrolin.ui.widget.display.ControlCenterWidget;
import com.telrolin.ui.widget.display.FadeOverlayWidget;
import com.telrolin.ui.widget.display.FullScreenAlarmWidget;
import com.telrolin.ui.widget.display.JarbisOverlayWidget;
import com.telrolin.ui.widget.display.LockScreenWidget;
import com.telrolin.ui.widget.display.PowerMenuWidget;
import com.telrolin.ui.widget.display.StatusBar;
import com.telrolin.ui.widget.feedback.AlertModalWidget;
import com.telrolin.ui.widget.feedback.EulaScreenWidget;
import com.telrolin.ui.widget.feedback.ToastNotification;
import com.telrolin.ui.widget.feedback.TrafficLights;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Emulador do sistema operacional Aurora para ambientes desktop (JVM).
 */
public class DesktopEmulator extends JFrame implements OperatingSystem {

    /**
     * Created once in the constructor and handed to apps through getDisplay, getInput and
     * getStorage.
     */
    private final SwingDisplay display;
    private final SwingInput input;
    private final DesktopStorage storage;

    /**
     * Paused apps, newest at the head; launchApplication pushes a non-launcher current app here
     * without destroying it, and exitCurrentApplication pops it back.
     */
    private final Deque<Application> appStack = new ArrayDeque<>();
    /**
     * The app that receives input and is drawn in each RUNNING frame; when null, blankScreen's
     * wallpaper is drawn instead.
     */
    private Application currentApp;

    /**
     * Set true by start() and read as its loop condition on every pass; volatile so a write from
     * another thread is seen by the loop.
     */
    private volatile boolean running = false;
    private long lastFrameTime = 0;
    private static final int TARGET_FPS = 60;
    /**
     * Integer division gives 16 ms, so the loop runs at most about 62 frames a second rather than
     * exactly 60.
     */
    private static final long FRAME_MILLIS = 1000 / TARGET_FPS;

    /**
     * Top-level phase chosen in tick(). BOOT moves to EULA or LOCKED, EULA moves to LOCKED, and
     * LOCKED moves to RUNNING. The power menu or lockSystem() returns to LOCKED, and an error
     * caught in the loop restarts from BOOT.
     */
    private enum SystemState { BOOT, EULA, LOCKED, RUNNING }
    private SystemState sysState = SystemState.BOOT;

    /**
     * Decrypted unlock password; empty means any submit unlocks. It is loaded here and reread from
     * storage on each submit attempt.
     */
    private String lockPassword = "";
    /**
     * Characters typed on the lock screen, capped at 32 by handleLockTyping and passed to
     * lockWidget as PasswordDots.
     */
    private String lockInput = "";
    private String lockMessage = "";
    private boolean showPowerMenu = false;
    /**
     * Highlighted power menu option, kept in 1..4; the arrow keys wrap it, and
     * handlePowerMenuSelection resets it to 1 after every choice.
     */
    private int powerMenuSelection = 1;
    private boolean showControlCenter = false;
    private boolean caretVisible = true;
    /**
     * Time of the last caret flip; the lock screen caret toggles every 500 ms.
     */
    private long lastCaretToggle = 0;
    private int eulaScrollY = 0;
    private int bootProgress = 0;
    /**
     * Opacity 0..255 of the fade overlay that tick() draws over every non-boot frame while it is
     * above zero.
     */
    private int fadeAlpha = 0;
    private long lastFadeTick = 0;
    /**
     * Alert modal state; volatile so values written by showAlert from another thread are seen by
     * the loop, which reads them only in RUNNING.
     */
    private volatile boolean showAlertModal = false;
    private volatile String alertTitle = "";
    private volatile String alertMessage = "";
    private volatile Runnable alertAction = null;
    /**
     * Full-screen alarm state set by showFullScreenAlarm; lastAlarmBeepTime limits the repeating
     * beep to about one per second.
     */
    private boolean showFullScreenAlarmModal = false;
    private String fullScreenAlarmTitle = "";
    private Runnable fullScreenAlarmAction;
    private long lastAlarmBeepTime = 0;

    /**
     * Index into both BOOT_STAGES and BOOT_STAGE_PROGRESS, which have the same five entries;
     * lastBootStep times the 400 ms step.
     */
    private int bootStageIdx = 0;
    private long lastBootStep = 0;
    private static final String[] BOOT_STAGES = {
        "Acordando o sistema...",
        "Lendo seus arquivos mágicos...",
        "Carregando os aplicativos super legais...",
        "Deixando tudo bonitão...",
        "Tudo pronto, bora lá!"
    };
    /**
     * Progress percentage for each boot stage, read at the same index as the stage text.
     */
    private static final int[] BOOT_STAGE_PROGRESS = { 0, 25, 55, 80, 100 };

    /**
     * fadingOut marks the rising half of a fade; afterFade is the action run once the overlay
     * reaches full opacity.
     */
    private boolean fadingOut = false;
    private Runnable afterFade = null;

    /**
     * The toast being shown, or null. notificationStart times it against NOTIFICATION_DURATION_MS.
     */
    private String currentNotification = null;
    private long notificationStart = 0;
    private static final long NOTIFICATION_DURATION_MS = 4500;

    /**
     * Full-size system screens, each holding one widget that the matching tick method fills in
     * before rendering.
     */
    private Screen bootScreen;
    private BootScreen bootWidget;
    private Screen eulaScreen;
    private EulaScreenWidget eulaWidget;
    private Screen lockScreen;
    private LockScreenWidget lockWidget;
    /**
     * Shared top layer drawn after the current screen, holding the status bar, toast, control
     * center, alert, alarm, voice overlay and power menu widgets.
     */
    private Screen overlayScreen;

    private StatusBar statusBarWidget;
    private ToastNotification toastWidget;
    private FadeOverlayWidget fadeWidget;
    private Screen fadeScreen;
    /**
     * Wallpaper-only screen drawn in RUNNING whenever there is no current app.
     */
    private Screen blankScreen;
    private AlertModalWidget alertWidget;
    private PowerMenuWidget powerMenuWidget;
    private ControlCenterWidget controlCenterWidget;
    private FullScreenAlarmWidget alarmWidget;
    private TrafficLights trafficLights;
    private JarbisOverlayWidget jarbisWidget;
    private JarbisVoiceController jarbisController;
    /**
     * Volatile because hideJarbisOverlay can also run on the Swing event thread through the
     * controller's onClose callback.
     */
    private volatile boolean showJarbis = false;

    public DesktopEmulator() {
        super("Aurora OS");
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // Undecorated and fixed-size, so the frame acts as a borderless surface that covers the
        // usable desktop.
        setUndecorated(true);
        setResizable(false);
        // Keeps the frame from grabbing focus when shown; main() requests focus itself once the
        // frame is visible.
        setAutoRequestFocus(false);

        // The maximum window bounds exclude areas such as a taskbar. This size becomes the
        // display, panel and frame size used everywhere below.
        Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getMaximumWindowBounds();
        Dimension screen = screenBounds.getSize();

        display = new SwingDisplay(screen);
        input = new SwingInput();
        // Storage is rooted in the sandbox's user-profile and app-data folders; every path used in
        // this class, such as the EULA marker and password files, is relative to these roots.
        storage = new DesktopStorage(AuroraSandbox.getUserProfileRoot(), AuroraSandbox.getAppDataRoot());
        LicenseManager.startBackgroundVerifier(storage);
        com.telrolin.core.services.UpdateChecker.checkForUpdates(this, "2.8");
        // Read once at startup; tickLocked reads it again on each unlock attempt, so a password
        // changed while running still takes effect.
        lockPassword = loadLockPassword(storage);

        JPanel displayPanel = display.getPanel();
        // Null layout, so displayPanel keeps the absolute bounds set below, and the floating
        // panels from showOverlay can be stacked at index 0 above it.
        JPanel root = new JPanel(null);
        root.setBackground(Color.BLACK);
        root.add(displayPanel);
        displayPanel.setBounds(0, 0, screen.width, screen.height);
        setContentPane(root);

        // Registering input as a global key dispatcher lets it see every key no matter which
        // component has focus, including keys meant for floating overlays.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addKeyEventDispatcher(input);

        // The mouse listeners sit on the display panel, so the mouse coordinates that input
        // reports are relative to the drawn surface.
        java.awt.event.MouseAdapter mouseAdapter = input.getMouseAdapter();
        displayPanel.addMouseListener(mouseAdapter);
        displayPanel.addMouseMotionListener(mouseAdapter);
        displayPanel.addMouseWheelListener(mouseAdapter);

        setFocusable(true);
        displayPanel.setFocusable(true);
        // With focus traversal keys off, Tab is delivered as an ordinary key, which the lock
        // screen uses to open the power menu.
        displayPanel.setFocusTraversalKeysEnabled(false);

        display.setViewportSize(screen);
        setPreferredSize(screen);
        root.setPreferredSize(screen);

        setSize(screen);
        setLocation(0, 0);
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        setAlwaysOnTop(false);

        // If the window manager minimises the frame, it is re-maximised and sent behind other
        // windows instead of staying iconified.
        addWindowStateListener(new WindowStateListener() {
            @Override public void windowStateChanged(WindowEvent e) {
                if ((e.getNewState() & Frame.ICONIFIED) == Frame.ICONIFIED) {
                    setExtendedState(Frame.MAXIMIZED_BOTH);
                    toBack();
                }
            }
        });
        // Losing focus sends the frame behind other windows, so windows that apps open stay in
        // front of it.
        addWindowFocusListener(new WindowFocusListener() {
            @Override public void windowGainedFocus(WindowEvent e) { }
            @Override public void windowLostFocus(WindowEvent e) {
                toBack();
            }
        });

        validate();
        // buildSystemScreens sizes every screen from display.getWidth() and getHeight(), so it
        // must run after the display exists.
        buildSystemScreens();

        // The voice controller is created and pre-initialised up front; showJarbisOverlay creates
        // one again only if this field is null.
        jarbisController = new JarbisVoiceController(this);
        jarbisController.preInitialize();
    }

    /**
     * Creates each system Screen at full display size with no title and a null background, then
     * binds widget callbacks to the state fields that the frame loop reads.
     */
    private void buildSystemScreens() {
        int W = display.getWidth();
        int H = display.getHeight();

        bootWidget = new BootScreen();
        bootScreen = new Screen();
        bootScreen.Width = W; bootScreen.Height = H;
        bootScreen.TitleVisible = false; bootScreen.BackgroundColor = null;
        bootScreen.addComponent(bootWidget);

        eulaWidget = new EulaScreenWidget();
        eulaScreen = new Screen();
        eulaScreen.Width = W; eulaScreen.Height = H;
        eulaScreen.TitleVisible = false; eulaScreen.BackgroundColor = null;
        eulaScreen.components.add(eulaWidget);

        lockWidget = new LockScreenWidget();
        lockScreen = new Screen();
        lockScreen.Width = W; lockScreen.Height = H;
        lockScreen.TitleVisible = false; lockScreen.BackgroundColor = null;
        lockScreen.components.add(lockWidget);

        overlayScreen = new Screen();
        overlayScreen.Width = W; overlayScreen.Height = H;
        overlayScreen.TitleVisible = false; overlayScreen.BackgroundColor = null;

        statusBarWidget = new StatusBar();
        toastWidget = new ToastNotification();
        toastWidget.Visible = false;
        alertWidget = new AlertModalWidget();
        powerMenuWidget = new PowerMenuWidget();
        controlCenterWidget = new ControlCenterWidget();
        alarmWidget = new FullScreenAlarmWidget();

        overlayScreen.components.add(statusBarWidget);
        overlayScreen.components.add(toastWidget);
        overlayScreen.components.add(controlCenterWidget);
        overlayScreen.components.add(alertWidget);
        overlayScreen.components.add(alarmWidget);
        jarbisWidget = new JarbisOverlayWidget();
        overlayScreen.components.add(jarbisWidget);
        overlayScreen.components.add(powerMenuWidget);

        fadeWidget = new FadeOverlayWidget();
        // Built in a local variable and then stored in the field that tick() renders during fades.
        Screen fadeScreen = new Screen();
        fadeScreen.Width = W; fadeScreen.Height = H;
        fadeScreen.TitleVisible = false; fadeScreen.BackgroundColor = null;
        fadeScreen.addComponent(fadeWidget);
        this.fadeScreen = fadeScreen;

        blankScreen = new Screen();
        blankScreen.Width = W; blankScreen.Height = H;
        blankScreen.TitleVisible = false; blankScreen.BackgroundColor = null;
        // Gradient wallpaper with two blobs whose size is half the width. For a 1920x1040 area,
        // the blobs sit at (480, 346) and (1440, 693), each with size 960.
        Backdrop wallpaper = new Backdrop(0, 0, W, H,
                new int[] {15, 20, 35}, new int[] {45, 10, 55}, true);
        wallpaper.addBlob(W / 4,     H / 3,     W / 2, new int[] {80, 40, 120}, 40);
        wallpaper.addBlob(3 * W / 4, 2 * H / 3, W / 2, new int[] {20, 90, 150}, 40);
        blankScreen.components.add(wallpaper);

        // Only closeContains is used on trafficLights, in tickRunning, where a click inside the
        // close area exits the current app.
        trafficLights = new TrafficLights(18, 38);

        // Configuração EULA e Listeners
        eulaWidget.onLinkClick = url -> {
            // Opens the EULA link in the desktop browser; any failure, including a malformed URI,
            // is dropped silently.
            try { Desktop.getDesktop().browse(new URI(url)); }
            catch (Exception e) { /* silencia exceção — não pode lançar de dentro da lambda */ }
        };

        // Clears the alarm flag and the input buffer before running the alarm's action, so the
        // click or key that dismissed it is not handled again.
        alarmWidget.onDismiss = () -> {
            showFullScreenAlarmModal = false;
            input.clearBuffer();
            if (fullScreenAlarmAction != null) fullScreenAlarmAction.run();
        };

        alertWidget.onOk = () -> {
            showAlertModal = false;
            input.clearBuffer();
        };

        // tickRunning replaces this handler with one of the same body on every alert frame.
        alertWidget.onAction = () -> {
            showAlertModal = false;
            if (alertAction != null) alertAction.run();
            input.clearBuffer();
        };

        // A mouse choice in the power menu goes through the same handlePowerMenuSelection path as
        // Enter.
        powerMenuWidget.onSelected = sel -> {
            powerMenuSelection = sel;
            handlePowerMenuSelection(sel);
        };

        controlCenterWidget.onWifiToggle = () -> {
            SystemUI.wifiEnabled = !SystemUI.wifiEnabled;
            input.clearBuffer();
        };

        controlCenterWidget.onBluetoothToggle = () -> {
            SystemUI.bluetoothEnabled = !SystemUI.bluetoothEnabled;
            input.clearBuffer();
        };

        controlCenterWidget.onMusicToggle = () -> {
            MusicApp.toggleGlobalPlay();
            input.clearBuffer();
        };

        // Closes the control center before acting, so a lock or exit choice does not leave it open
        // behind the fade.
        controlCenterWidget.onPowerAction = sel -> {
            showControlCenter = false;
            input.clearBuffer();
            powerMenuSelection = sel;
            handlePowerMenuSelection(sel);
        };

        // The bounds check ignores an index that no longer matches the notification list.
        controlCenterWidget.onNotificationDismiss = idx -> {
            if (idx >= 0 && idx < SystemUI.notificationsList.size()) {
                SystemUI.notificationsList.remove(idx);
                input.clearBuffer();
            }
        };
        // Opens the notification's text in an alert that carries its click action, removes the
        // entry from the list, and closes the control center.
        controlCenterWidget.onNotificationClick = idx -> {
            if (idx >= 0 && idx < SystemUI.notificationsList.size()) {
                SystemUI.NotificationData nd = SystemUI.notificationsList.get(idx);
                showAlert("Detalhes da Notificação", nd.message, nd.onClick);
                SystemUI.notificationsList.remove(idx);
                showControlCenter = false;
                input.clearBuffer();
            }
        };
        controlCenterWidget.onDismiss = () -> {
            showControlCenter = false;
            input.clearBuffer();
        };

        // The status bar logo leaves the current app, which resumes the previous stacked app or
        // reopens the launcher.
        statusBarWidget.onLogoClick = () -> exitCurrentApplication();
        statusBarWidget.onControlCenterClick = () -> showControlCenter = !showControlCenter;
        statusBarWidget.onJarbisClick = () -> toggleJarbisOverlay();
        jarbisWidget.onClose = () -> { hideJarbisOverlay(); input.clearBuffer(); };
    }

    /**
     * Blocks until running is false, so main() runs it on its own thread. Background services and
     * the EuSou service start before the first frame.
     */
    public void start() {
        running = true;
        com.telrolin.core.services.BackgroundServices.init(this);
        com.telrolin.core.services.BackgroundServices.start();
        EuSouApp.startBackgroundService(this);
        sysState = SystemState.BOOT;
        // Stamped now so that the first boot stage waits its full 400 ms.
        lastBootStep = System.currentTimeMillis();

        while (running) {
            try {
                long now = System.currentTimeMillis();
                // A frame runs only after 16 ms have passed since the last one; otherwise the
                // thread sleeps 1 ms and checks again.
                if (now - lastFrameTime >= FRAME_MILLIS) {
                    lastFrameTime = now;
                    tick(now);
                    display.render();
                } else {
                    try { Thread.sleep(1); }
                    catch (InterruptedException ignored) {}
                }
            } catch (Throwable e) {
                e.printStackTrace();
                System.err.println("Erro fatal detectado! O sistema tentará se recuperar...");
                if (currentApp != null) {
                    try { currentApp.onDestroy(); } catch (Throwable ignored) {}
                    currentApp = null;
                }
                appStack.clear();
                sysState = SystemState.BOOT;
                bootStageIdx = 0;
                lastBootStep = System.currentTimeMillis();
                input.clearBuffer();
                try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
            }
        }
    }

    /**
     * Background services tick before the state handler. The fade overlay is drawn last, so it
     * covers the whole frame, and it is never drawn during BOOT.
     */
    private void tick(long now) {
        com.telrolin.core.services.BackgroundServices.tick();
        switch (sysState) {
            case BOOT:    tickBoot(now);    break;
            case EULA:    tickEula(now);    break;
            case LOCKED:  tickLocked(now);  break;
            case RUNNING: tickRunning(now); break;
        }
        if (sysState != SystemState.BOOT) {
            // tickFade runs while fading out and also while the overlay is still clearing after
            // the action has run.
            if (fadingOut || fadeAlpha > 0) tickFade(now);
            if (fadeAlpha > 0) {
                fadeWidget.Alpha = fadeAlpha;
                fadeScreen.render(display);
            }
        }
    }

    // ==================== BOOT ====================

    private void tickBoot(long now) {
        // Advances one stage every 400 ms: stages 1 to 4 appear at 400, 800, 1200 and 1600 ms with
        // progress 25, 55, 80 and 100, and at 2000 ms boot ends.
        if (now - lastBootStep >= 400) {
            lastBootStep = now;
            if (bootStageIdx >= BOOT_STAGES.length - 1) {
                // An existing EULA marker file skips straight to the lock screen; otherwise the
                // EULA is shown.
                if (storage.exists("SYS.H/AppData/Security/eula.txt"))
                     sysState = SystemState.LOCKED;
                else sysState = SystemState.EULA;
                // Drops any keys or clicks made during boot so they do not act on the next screen.
                input.clearBuffer();
                return;
            }
            bootStageIdx++;
            bootProgress = BOOT_STAGE_PROGRESS[bootStageIdx];
        }

        bootWidget.Progress = bootProgress;
        bootWidget.Stage    = BOOT_STAGES[bootStageIdx];
        bootScreen.render(display);
    }

    // ==================== EULA ====================

    private boolean eulaMouseWasPressed = false;

    private void tickEula(long now) {
        // While a fade is running, this state reads no input, so a second Enter cannot start a
        // second transition.
        if (fadingOut) return;

        // Repassa ao widget apenas o início de cada clique
        boolean isPressed = input.isMousePressed();
        // Passes only the frame in which the button goes down, so a held button is handled once.
        if (isPressed && !eulaMouseWasPressed) {
            eulaWidget.handleInput(input);
        }
        eulaMouseWasPressed = isPressed;

        int key = input.getNextKey();
        char ch = input.getNextChar();

        // If writing the marker fails, the transition still happens, and the next boot shows the
        // EULA again because tickBoot checks for this file.
        if (key == KeyEvent.VK_ENTER || ch == '\n' || ch == '\r') {
            try (OutputStream out = storage.writeFile(
                    "SYS.H/AppData/Security/eula.txt", false)) {
                if (out != null)
                    out.write("ACEITO".getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
            fadeTransitionTo(() -> { sysState = SystemState.LOCKED; input.clearBuffer(); });
            return;
        }
        eulaScreen.render(display);
    }

    // ==================== LOCK ====================

    private void tickLocked(long now) {
        if (fadingOut) return;

        // Each frame consumes at most one key code and one character from the input buffer.
        int key = input.getNextKey();
        char ch = input.getNextChar();
        if (key == 0 && ch == 0 && input.isMousePressed()) {}

        // While the power menu is open, it owns all input on the lock screen and the rest of this
        // method is skipped.
        if (showPowerMenu) {
            powerMenuWidget.SelectedIndex = powerMenuSelection;
            powerMenuWidget.Visible = true;
            renderLockOverlay(true);
            powerMenuWidget.handleMouseInput(input);
            // Up or Left moves the selection forward and Down or Right moves it back, wrapping
            // around: from 4, Up gives 5 and wraps to 1; from 1, Down gives 0 and wraps to 4.
            if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_UP) { powerMenuSelection++; if (powerMenuSelection > 4) powerMenuSelection = 1; }
            else if (key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_DOWN) { powerMenuSelection--; if (powerMenuSelection < 1) powerMenuSelection = 4; }
            else if (key == KeyEvent.VK_ENTER || ch == '\n' || ch == '\r') { handlePowerMenuSelection(powerMenuSelection); }
            else if (key != 0 || ch != 0) { handlePowerMenuInput(key, ch); }
            return;
        }

        powerMenuWidget.Visible = false;
        // Flips the caret every 500 ms of loop time.
        if (now - lastCaretToggle >= 500) { lastCaretToggle = now; caretVisible = !caretVisible; }

        lockWidget.TimeText      = com.telrolin.core.services.BackgroundServices.getHoraAtual();
        lockWidget.DateText      = com.telrolin.core.services.BackgroundServices.getDataAtual();
        lockWidget.PasswordDots  = lockInput;
        lockWidget.Message       = lockMessage;
        lockWidget.CaretVisible  = caretVisible;
        lockScreen.render(display);

        statusBarWidget.BatteryPercent = com.telrolin.core.services.BackgroundServices.getBatteryPercent();
        statusBarWidget.Locked = true;
        controlCenterWidget.Visible = showControlCenter;
        controlCenterWidget.currentInput = input;
        alertWidget.Visible = false;
        alarmWidget.Visible = false;
        toastWidget.Visible = false;
        notificationStart = now; // um aviso que chega com a tela bloqueada aparece ao desbloquear
        overlayScreen.render(display);

        // While the control center is open, Escape closes it and everything else goes to its mouse
        // handling, so typing never reaches the password.
        if (showControlCenter) {
            if (key == KeyEvent.VK_ESCAPE) { showControlCenter = false; input.clearBuffer(); }
            else { controlCenterWidget.handleMouseInputWithWidth(input, display.getWidth()); }
            return;
        }
        // A press in the top 22 pixels, the status bar band, toggles the control center instead of
        // submitting.
        if (input.isMousePressed() && input.getMouseY() < 22) {
            showControlCenter = !showControlCenter; input.clearBuffer(); return;
        }
        // With no key, character or press this frame, the message and typed text are left
        // unchanged.
        if (key == 0 && ch == 0 && !input.isMousePressed()) return;

        lockMessage = "";
        // Enter, or any mouse press below the status bar, submits the typed text.
        if (key == KeyEvent.VK_ENTER || ch == '\n' || ch == '\r' || input.isMousePressed()) {
            lockPassword = loadLockPassword(storage); // o Ajustes pode ter trocado a senha
            // An empty stored password unlocks with anything typed, even nothing; a mismatch
            // clears the typed text and shows the error message.
            if (!lockPassword.isEmpty() && !lockPassword.equals(lockInput)) {
                lockMessage = "Ops, senha errada! Tenta de novo aí.";
                lockInput = "";
            } else {
                lockInput = "";
                // The unlock fades out, then switches to RUNNING and opens a fresh launcher, which
                // also destroys any app kept from a lock without a fade.
                fadeTransitionTo(() -> { sysState = SystemState.RUNNING; launchApplication(new LauncherApp()); input.clearBuffer(); });
            }
        } else if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_TAB) {
            // Escape or Tab opens the power menu, which the next frame draws.
            showPowerMenu = true;
        } else {
            handleLockTyping(key, ch);
        }
    }

    /**
     * Backspace, the '\b' character or DEL (127) removes the last character. Other non-control
     * characters are appended until the text holds 32, so a 33rd character is dropped.
     */
    private void handleLockTyping(int key, char ch) {
        if (key == KeyEvent.VK_BACK_SPACE || ch == '\b' || ch == 127) {
            if (!lockInput.isEmpty()) lockInput = lockInput.substring(0, lockInput.length() - 1);
        } else if (!Character.isISOControl(ch) && ch != 0 && lockInput.length() < 32) {
            lockInput += ch;
        }
    }

    // ==================== RUNNING ====================

    private void updateOverlayState(boolean statusBar, boolean cc, boolean alert, boolean alarm, boolean power) {
        statusBarWidget.Visible = statusBar;
        statusBarWidget.BatteryPercent = com.telrolin.core.services.BackgroundServices.getBatteryPercent();
        statusBarWidget.Locked = false;
        controlCenterWidget.Visible = cc;
        alertWidget.Visible = alert;
        alarmWidget.Visible = alarm;
        powerMenuWidget.Visible = power;
        powerMenuWidget.SelectedIndex = powerMenuSelection;
    }

    /**
     * Checks the modals in priority order: power menu, full-screen alarm, then alert. Each one
     * draws the app or wallpaper underneath, shows only its own overlay, consumes input and
     * returns, so the app gets no input while a modal is open.
     */
    private void tickRunning(long now) {
        if (showPowerMenu) {
            if (currentApp != null) renderCurrentApp(); else blankScreen.render(display);
            updateOverlayState(false, false, false, false, true);
            overlayScreen.render(display);
            powerMenuWidget.handleMouseInput(input);
            int key = input.getNextKey(); char ch = input.getNextChar();
            if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_UP) { powerMenuSelection++; if (powerMenuSelection > 4) powerMenuSelection = 1; }
            else if (key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_DOWN) { powerMenuSelection--; if (powerMenuSelection < 1) powerMenuSelection = 4; }
            else if (key == KeyEvent.VK_ENTER || ch == '\n' || ch == '\r') { handlePowerMenuSelection(powerMenuSelection); }
            else if (key != 0 || ch != 0) { handlePowerMenuInput(key, ch); }
            return;
        }

        if (showFullScreenAlarmModal) {
            if (currentApp != null) renderCurrentApp(); else blankScreen.render(display);
            alarmWidget.Title = fullScreenAlarmTitle;
            boolean notFull = currentApp == null || !currentApp.isFullScreen();
            updateOverlayState(notFull, false, false, true, false);
            overlayScreen.render(display);

            long ct = System.currentTimeMillis();
            // Beeps at most once per second for as long as the alarm stays on screen.
            if (ct - lastAlarmBeepTime > 1000) {
                java.awt.Toolkit.getDefaultToolkit().beep();
                lastAlarmBeepTime = ct;
            }

            alarmWidget.handleMouseInput(input);
            int key = input.getNextKey(); char ch = input.getNextChar();
            // Enter or Escape dismiss the alarm through the widget, which runs onDismiss and so
            // the alarm's action.
            if (key == KeyEvent.VK_ENTER || ch == '\n' || ch == '\r' || key == KeyEvent.VK_ESCAPE) alarmWidget.dismiss();
            return;
        }

        if (showAlertModal) {
            if (currentApp != null) renderCurrentApp(); else blankScreen.render(display);
            alertWidget.Title   = alertTitle;
            alertWidget.Message = alertMessage;
            alertWidget.HasAction = alertAction != null;
            // Rebound on every frame, so the action button runs whatever alertAction holds at the
            // moment it is pressed.
            alertWidget.onAction = () -> { showAlertModal = false; if (alertAction != null) alertAction.run(); input.clearBuffer(); };
            boolean notFull = currentApp == null || !currentApp.isFullScreen();
            updateOverlayState(notFull, false, true, false, false);
            overlayScreen.render(display);
            alertWidget.handleInput(input);
            int key = input.getNextKey(); char ch = input.getNextChar();
            // Enter or Escape close the alert without running alertAction; only the widget's
            // action button runs it.
            if (key == KeyEvent.VK_ENTER || ch == '\n' || ch == '\r' || key == KeyEvent.VK_ESCAPE) { showAlertModal = false; input.clearBuffer(); }
            return;
        }

        if (input.isMousePressed()) {
            int mx = input.getMouseX(), my = input.getMouseY();
            // The close control is tested before the app sees the press, so clicking it exits the
            // app and the click is discarded.
            if (trafficLights.closeContains(mx, my)) { exitCurrentApplication(); input.clearBuffer(); return; }
        }

        // A press within the top 22 pixels goes to the status bar first. If its handler clears the
        // pressed state, the frame ends here without drawing the app.
        if (input.isMousePressed() && input.getMouseY() <= 22) {
            statusBarWidget.handleInput(input);
            // clique consumido pela barra de status
            if (!input.isMousePressed()) return;
        }

        if (currentApp != null) {
            // With the control center open, the app is still drawn but receives no input.
            if (!showControlCenter) updateCurrentApp();
            renderCurrentApp();
        } else {
            blankScreen.render(display);
        }

        boolean notFull = currentApp == null || !currentApp.isFullScreen();
        updateOverlayState(notFull, showControlCenter, false, false, false);

        controlCenterWidget.currentInput = input;

        // Only one toast is shown at a time: the next queued notification is taken only after the
        // current one has expired.
        if (com.telrolin.core.services.BackgroundServices.hasNotification() && currentNotification == null) {
            currentNotification = com.telrolin.core.services.BackgroundServices.popNextNotification();
            notificationStart = now;
        }
        if (currentNotification != null) {
            long elapsed = now - notificationStart;
            toastWidget.Message = currentNotification;
            // Progress is the fraction of 4500 ms elapsed: 2250 ms gives 0.5. At 4500 ms the toast
            // is cleared.
            toastWidget.Progress = elapsed / (float) NOTIFICATION_DURATION_MS;
            toastWidget.Visible = true;
            if (elapsed >= NOTIFICATION_DURATION_MS) { currentNotification = null; toastWidget.Visible = false; }
        } else { toastWidget.Visible = false; }
        overlayScreen.render(display);

        if (showControlCenter) {
            // Escape is consumed only when it is the pending key; otherwise the control center
            // handles the mouse using the display width.
            if (input.consumeKey(KeyEvent.VK_ESCAPE)) { showControlCenter = false; input.clearBuffer(); }
            else { controlCenterWidget.handleMouseInputWithWidth(input, display.getWidth()); }
        }
        if (showJarbis) {
            // The voice overlay reads input after the frame has been drawn, alongside any app
            // input handled earlier in the frame.
            jarbisWidget.handleInput(input);
        }
    }

    private void toggleJarbisOverlay() {
        if (showJarbis) {
            hideJarbisOverlay();
        } else {
            showJarbisOverlay();
        }
    }

    /**
     * Rebinds the controller callbacks to the overlay widget on every show and starts the
     * controller only if it is not already running. onClose hides the overlay through the Swing
     * event queue.
     */
    private void showJarbisOverlay() {
        showJarbis = true;
        statusBarWidget.jarbisActive = true;
        jarbisWidget.Visible = true;
        if (jarbisController == null) {
            jarbisController = new JarbisVoiceController(this);
            jarbisController.preInitialize();
        }
        jarbisController.onStateChange = state -> jarbisWidget.setState(state);
        jarbisController.onTranscript = text -> jarbisWidget.setTranscript(text);
        jarbisController.onResponse = text -> jarbisWidget.setResponse(text);
        jarbisController.onClose = () -> javax.swing.SwingUtilities.invokeLater(this::hideJarbisOverlay);
        if (!jarbisController.isRunning()) {
            jarbisController.start();
        }
    }

    /**
     * Clears the shown transcript and response and stops a running controller; the controller
     * object is kept for the next show.
     */
    private void hideJarbisOverlay() {
        showJarbis = false;
        statusBarWidget.jarbisActive = false;
        jarbisWidget.Visible = false;
        jarbisWidget.setTranscript(null);
        jarbisWidget.setResponse(null);
        if (jarbisController != null && jarbisController.isRunning()) {
            jarbisController.stop();
        }
    }

    /**
     * Starts a fade: tickFade adds 30 per frame, so 0 reaches 240 after 8 frames and 270 on the
     * 9th, which is clamped to 255. Then the action runs and alpha drops to 200, falling 20 per
     * frame to 0 in 10 frames. Calling again during a fade restarts it with the new action.
     */
    private void fadeTransitionTo(Runnable action) {
        fadingOut = true; fadeAlpha = 0; afterFade = action;
    }

    private void tickFade(long now) {
        if (fadingOut) {
            fadeAlpha += 30;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255; fadingOut = false;
                // The action runs inside tick after this frame's state handler, so the new state
                // first draws on the next frame.
                if (afterFade != null) { afterFade.run(); afterFade = null; }
                fadeAlpha = 200;
            }
        } else if (fadeAlpha > 0) {
            fadeAlpha -= 20;
            if (fadeAlpha < 0) fadeAlpha = 0;
        }
    }

    private void handlePowerMenuInput(int key, char ch) {
        // The digits 1 to 4 pick an option directly, and Escape closes the menu.
        if (ch >= '1' && ch <= '4') handlePowerMenuSelection(ch - '0');
        else if (ch == '2' || key == KeyEvent.VK_ESCAPE) showPowerMenu = false;
    }

    /**
     * 1 stops background services and ends the JVM; 2 closes the menu; 3 fades out, destroys the
     * app and the stack, and locks; 4 locks at once and keeps the app and stack, which the next
     * unlock replaces with a new launcher.
     */
    private void handlePowerMenuSelection(int sel) {
        switch (sel) {
            case 1: com.telrolin.core.services.BackgroundServices.stop(); System.exit(0); break;
            case 2: showPowerMenu = false; break;
            case 3:
                showPowerMenu = false;
                fadeTransitionTo(() -> {
                    lockInput   = ""; lockMessage = "";
                    sysState    = SystemState.LOCKED;
                    if (currentApp != null) { currentApp.onDestroy(); currentApp = null; }
                    appStack.clear(); input.clearBuffer();
                });
                break;
            case 4: showPowerMenu = false; sysState = SystemState.LOCKED; break;
        }
        powerMenuSelection = 1;
    }

    @Override public Display getDisplay() { return display; }
    @Override public Input getInput() { return input; }
    @Override public Storage getStorage() { return storage; }

    @Override
    public void launchApplication(Application app) {
        // Opening the launcher empties the back stack and destroys the current app. Example:
        // Launcher to Music destroys Launcher; Music to Files pushes Music; exiting Files resumes
        // Music; exiting Music reopens a launcher.
        if (app instanceof LauncherApp) {
            appStack.clear();
            if (currentApp != null) currentApp.onDestroy();
        } else {
            if (currentApp != null && !(currentApp instanceof LauncherApp)) {
                appStack.push(currentApp);
            } else if (currentApp != null) {
                currentApp.onDestroy();
            }
        }

        currentApp = app;
        // Also drops any leftover keys or clicks from the screen being left.
        input.clearBuffer(); // o clique/tecla que abriu o app não chega a ele
        // init receives this OperatingSystem before the first render; apps resumed from the stack
        // are not initialised again.
        currentApp.init(this);
        renderCurrentApp();
        // Renders at once, so the new app appears without waiting for the next frame.
        display.render();
    }

    @Override
    public void openFileOrPrompt(String path) {
        com.telrolin.app.filemanager.FileManagerApp.open(this, path);
    }

    @Override
    public Application launchOrResumeApplication(Class<? extends Application> appClass) {
        // Only the current app is checked; a stacked instance of the same class is not resumed,
        // and a new one is created.
        if (currentApp != null && appClass.isInstance(currentApp)) {
            return currentApp;
        }
        try {
            // Needs a public no-argument constructor; any reflection or init failure returns null
            // instead of throwing.
            Application app = appClass.getDeclaredConstructor().newInstance();
            launchApplication(app);
            return app;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void showAlert(String title, String message) {
        showAlert(title, message, null);
    }

    /**
     * Only sets fields and beeps. The loop shows the alert in its next RUNNING frame, so an alert
     * raised on the lock screen waits until unlock.
     */
    @Override
    public void showAlert(String title, String message, Runnable action) {
        alertTitle   = title;
        alertMessage = message;
        alertAction  = action;
        showAlertModal = true;
        java.awt.Toolkit.getDefaultToolkit().beep();
    }

    @Override
    public void showFullScreenAlarm(String title, Runnable action) {
        fullScreenAlarmTitle = title;
        fullScreenAlarmAction = action;
        showFullScreenAlarmModal = true;
        java.awt.Toolkit.getDefaultToolkit().beep();
    }

    @Override
    public void showNotification(String message, Runnable onClickAction) {
        currentNotification = message;
        notificationStart   = System.currentTimeMillis();
        com.telrolin.ui.core.SystemUI.addNotification(message, onClickAction);
        java.awt.Toolkit.getDefaultToolkit().beep();
    }

    @Override
    public void showNotification(String message) {
        showNotification(message, null);
    }

    /**
     * Destroys the current app, disposes every other JFrame and JDialog in the JVM, then resumes
     * the most recently stacked app, or opens a new launcher if the stack is empty.
     */
    @Override
    public void exitCurrentApplication() {
        if (currentApp != null) {
            currentApp.onDestroy();
            currentApp = null;
        }

        for (java.awt.Window window : java.awt.Window.getWindows()) {
            if (window instanceof JFrame && window != this) {
                window.dispose();
            } else if (window instanceof javax.swing.JDialog && window != this) {
                window.dispose();
            }
        }

        // The popped app is only rendered again: it is not re-initialised, and the input buffer is
        // not cleared.
        if (!appStack.isEmpty()) {
            currentApp = appStack.pop();
            renderCurrentApp();
            display.render();
        } else {
            launchApplication(new LauncherApp());
        }
    }

    /**
     * Same effect as power menu option 3: after the fade, the typed text is cleared, the app and
     * stack are destroyed, and the lock screen is shown.
     */
    @Override
    public void lockSystem() {
        fadeTransitionTo(() -> {
            lockInput   = ""; lockMessage = "";
            sysState    = SystemState.LOCKED;
            if (currentApp != null) { currentApp.onDestroy(); currentApp = null; }
            appStack.clear(); input.clearBuffer();
        });
    }

    // ==================== Helpers ====================

    private void renderCurrentApp() {
        // Apps with a null screen are skipped by both helpers, so nothing is drawn for them and
        // they receive no input.
        if (currentApp == null) return;
        Screen appScreen = currentApp.getScreen();
        if (appScreen != null) appScreen.render(display);
    }

    private void updateCurrentApp() {
        if (currentApp == null) return;
        Screen appScreen = currentApp.getScreen();
        if (appScreen != null) appScreen.handleInput(input);
    }

    /**
     * Used by the lock screen's power menu branch; unlike tickLocked's main path, it always hides
     * the control center.
     */
    private void renderLockOverlay(boolean showPower) {
        statusBarWidget.BatteryPercent = com.telrolin.core.services.BackgroundServices.getBatteryPercent();
        statusBarWidget.Locked    = true;
        statusBarWidget.Visible   = true;
        controlCenterWidget.Visible    = false;
        alertWidget.Visible            = false;
        alarmWidget.Visible            = false;
        powerMenuWidget.Visible        = showPower;
        powerMenuWidget.SelectedIndex  = powerMenuSelection;
        toastWidget.Visible            = false;
        overlayScreen.render(display);
    }

    /**
     * Static so other code can read the password from any Storage. An encrypted "false" in
     * bloqueio.txt disables the lock and returns empty; otherwise the first candidate file with
     * content is decrypted; empty is returned if none has content.
     */
    public static String loadLockPassword(Storage storage) {
        if (storage.exists("USUARIO/bloqueio.txt")) {
            try (InputStream is = storage.readFile("USUARIO/bloqueio.txt")) {
                if (is != null) {
                    byte[] b = is.readAllBytes();
                    String str = new String(b, StandardCharsets.UTF_8).trim();
                    String decrypted = com.telrolin.core.system.CryptoUtils.decrypt(str);
                    if ("false".equals(decrypted)) {
                        return "";
                    }
                }
            } catch (IOException ignored) {}
        }
        // Checked in this order: for example, if the first file is missing and password.txt
        // exists, password.txt is used. A read error moves on to the next file.
        String[] candidates = {
            "SYS.H/AppData/Security/senha.txt",
            "SYS.H/AppData/Security/password.txt",
            "USUARIO/senha.txt"
        };
        for (String path : candidates) {
            if (storage.exists(path)) {
                try (InputStream is = storage.readFile(path)) {
                    if (is == null) continue;
                    InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                    char[] buf = new char[256];
                    // A single read of at most 256 characters, so only that first block of the
                    // file is decrypted.
                    int read = isr.read(buf);
                    if (read <= 0) continue;
                    String encrypted = new String(buf, 0, read).trim();
                    return com.telrolin.core.system.CryptoUtils.decrypt(encrypted);
                } catch (IOException ignored) {}
            }
        }
        return "";
    }

    @Override
    public void showOverlay(javax.swing.JComponent overlay, String title, int width, int height) {
        // If the component already sits in a JPanel, that panel is brought to the front and no new
        // window is built.
        if (overlay.getParent() != null) {
            java.awt.Container parent = overlay.getParent();
            if (parent instanceof javax.swing.JPanel) {
                getContentPane().setComponentZOrder(parent, 0);
                getContentPane().repaint();
                return;
            }
        }

        // The floating window is a plain panel in the frame's content pane: a 24-pixel title bar
        // with a label and an X button, and the overlay filling the rest.
        javax.swing.JPanel floatingWindow = new javax.swing.JPanel(null);
        floatingWindow.setBackground(Color.WHITE);
        floatingWindow.setBorder(BorderFactory.createLineBorder(Color.GRAY));

        javax.swing.JPanel titleBar = new javax.swing.JPanel(null);
        titleBar.setBackground(new Color(230, 230, 230));
        titleBar.setBounds(0, 0, width, 24);

        javax.swing.JLabel lblTitle = new javax.swing.JLabel(title);
        lblTitle.setBounds(10, 0, width - 40, 24);
        titleBar.add(lblTitle);

        javax.swing.JButton btnClose = new javax.swing.JButton("X");
        btnClose.setBounds(width - 45, 2, 40, 20);
        btnClose.setMargin(new Insets(0, 0, 0, 0));
        // The X button passes the floating panel itself, whose parent is the content pane, so
        // removeOverlay removes it directly.
        btnClose.addActionListener(e -> removeOverlay(floatingWindow));
        titleBar.add(btnClose);

        floatingWindow.add(titleBar);

        overlay.setBounds(0, 24, width, height - 24);
        floatingWindow.add(overlay);

        java.awt.Container root = getContentPane();
        // Centres the window and clamps it at 0: in 1920x1040, a 600x400 overlay lands at (660,
        // 320); a window wider than the pane starts at x 0.
        int x = (root.getWidth() - width) / 2;
        int y = (root.getHeight() - height) / 2;
        if (x < 0) x = 0;
        if (y < 0) y = 0;

        floatingWindow.setBounds(x, y, width, height);
        // Index 0 puts the window in front of the display panel and any earlier overlays.
        root.add(floatingWindow, 0);
        root.repaint();
    }

    @Override
    public void removeOverlay(javax.swing.JComponent overlay) {
        java.awt.Container root = getContentPane();
        // Accepts either the floating panel or the component inside it, whose parent's parent is
        // the content pane; anything else is left in place.
        if (overlay.getParent() == root) {
            root.remove(overlay);
        } else if (overlay.getParent() != null && overlay.getParent().getParent() == root) {
            root.remove(overlay.getParent());
        }
        root.repaint();
    }

    @Override
    public List<String> getRunningApps() {
        // Simple class names: the current app first, then the stacked apps from most to least
        // recently paused. Duplicate names can appear.
        List<String> list = new ArrayList<>();
        if (currentApp != null) list.add(currentApp.getClass().getSimpleName());
        for (Application app : appStack) {
            list.add(app.getClass().getSimpleName());
        }
        return list;
    }

    @Override
    public void killApp(String appName) {
        // Killing the current app goes through exitCurrentApplication. Stacked apps with the name
        // are removed without calling onDestroy.
        if (currentApp != null && currentApp.getClass().getSimpleName().equals(appName)) {
            exitCurrentApplication();
            return;
        }

        appStack.removeIf(app -> app.getClass().getSimpleName().equals(appName));
    }

    /**
     * Builds the frame on the main thread, shows it and requests focus on the Swing event thread,
     * and runs the frame loop on a separate named thread.
     */
    public static void main(String[] args) {
        DesktopEmulator emulator = new DesktopEmulator();
        javax.swing.SwingUtilities.invokeLater(() -> {
            emulator.setVisible(true);
            emulator.toFront();
            emulator.requestFocus();
            emulator.display.getPanel().requestFocusInWindow();
            emulator.display.getPanel().requestFocus();
        });
        new Thread(emulator::start, "TelroLin-Main").start();
    }
}

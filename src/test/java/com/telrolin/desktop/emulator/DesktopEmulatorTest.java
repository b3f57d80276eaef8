/*
 * Boots a real emulator on a background daemon thread and drives it only through injected key,
 * mouse and wheel events. Its private fields are read by reflection to wait for each effect.
 * Helpers map points on a logical 480x320 screen onto the panel's real size. Each wait ends two
 * frames after its condition holds, so the next event meets a fresh frame.
 */
package com.telrolin.desktop.emulator;

import com.telrolin.core.engine.AuroraSandbox;
import com.telrolin.core.system.CryptoUtils;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.desktop.swing.SwingInput;
import com.telrolin.ui.core.SystemUI;
import com.telrolin.ui.widget.feedback.ToastNotification;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import javax.swing.JPanel;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The system jobs through the real DesktopEmulator (needs a display: xvfb-run). One emulator and
 * one sandbox for the class (AuroraSandbox is set once per JVM), so the tests run in order:
 * EULA -> lock screen -> desktop -> lock again. Input goes in through its own SwingInput.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class DesktopEmulatorTest {

    /**
     * Static because one emulator serves every ordered test; where one test leaves the system is
     * where the next begins.
     */
    static Path sandbox;
    static DesktopEmulator emu;
    static SwingInput input;
    static JPanel panel;
    static final String[] SERVICES = {"ai", "news", "weather", "update"};

    @BeforeAll
    static void boot() throws Exception {
        // Without a display the class is skipped rather than failed, and stop then finds no
        // emulator.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        sandbox = Files.createTempDirectory("aurora-emulator");
        // Set before the emulator is built, since the check below expects its sandbox root to be
        // this folder.
        System.setProperty("aurora.sandbox.dir", sandbox.toString());
        for (String service : SERVICES)   // every outside service at a closed port of this machine
            System.setProperty("aurora." + service + ".url", "http://127.0.0.1:9/" + service);
        emu = new DesktopEmulator();
        emu.getStorage().writeFile("SYS.H/AppData/Launcher/welcomed.txt", false).close(); // no first-run welcome
        assertEquals(sandbox.toRealPath(), AuroraSandbox.getSandboxRoot().toRealPath());
        input = (SwingInput) emu.getInput();
        panel = ((SwingDisplay) emu.getDisplay()).getPanel();
        // A daemon thread, so a loop still running cannot keep the JVM alive after the tests.
        Thread loop = new Thread(emu::start, "emulator-test");
        loop.setDaemon(true);
        loop.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Covers the case where boot was skipped for lack of a display.
        if (emu == null) return;
        set("running", false);
        com.telrolin.core.services.BackgroundServices.stop();
        emu.dispose();
        for (String service : SERVICES) System.clearProperty("aurora." + service + ".url");
    }

    @Test @Order(1)
    void enterAcceptsTheEulaAndOpensTheLockScreen() throws Exception {
        await(() -> "EULA".equals(state()));
        key(KeyEvent.VK_ENTER, '\n');
        await(() -> "LOCKED".equals(state()));
        // The SYS.H prefix maps to the appdata folder, so the accepted EULA is read straight from
        // disk.
        Path eula = sandbox.resolve("appdata/AppData/Security/eula.txt");
        assertEquals("ACEITO", Files.readString(eula));
    }

    @Test @Order(2)
    void aWrongPasswordIsRefusedAndTheRightOneOpensTheLauncher() throws Exception {
        // Written with the one-argument encrypt, unlike the plain-text file the crypto test reads
        // back.
        try (OutputStream out = emu.getStorage().writeFile("SYS.H/AppData/Security/senha.txt", false)) {
            out.write(CryptoUtils.encrypt("1234").getBytes(StandardCharsets.UTF_8));
        }
        // Typed key by key with a 150 ms pause after each; the trailing newline becomes Enter and
        // submits.
        type("999\n");
        await(() -> "Ops, senha errada! Tenta de novo aí.".equals(get("lockMessage")));
        assertEquals("LOCKED", state());

        type("1234\n");
        await(() -> "RUNNING".equals(state()) && emu.getRunningApps().equals(List.of("LauncherApp")));
    }

    @Test @Order(3)
    void aNotificationShowsAsAToastAndStaysInTheControlCenterList() throws Exception {
        // The toast is read from a private field and awaited until visible. The control center
        // list is static and read at index 0.
        emu.showNotification("Hora de beber água!");
        ToastNotification toast = (ToastNotification) get("toastWidget");
        await(() -> toast.Visible && "Hora de beber água!".equals(toast.Message));
        assertEquals("Hora de beber água!", SystemUI.notificationsList.get(0).message);
    }

    @Test @Order(4)
    void anAppOpenedFromTheDockClosesBackToTheLauncher() throws Exception {
        click(278, 270, () -> emu.getRunningApps().equals(List.of("NotepadApp")));   // dock: Bloco de Notas
        click(18, 38, () -> emu.getRunningApps().equals(List.of("LauncherApp")));    // red traffic light
    }

    @Test @Order(5)
    void thePowerMenuLocksTheSystem() throws Exception {
        click(322, 10, () -> (boolean) get("showControlCenter"));                   // status bar: control center
        move(330, 200);
        for (int i = 0; i < 3; i++) {               // to the power row at the bottom
            // Each event carries a wheel rotation of 10 at the logical point (330,200) where the
            // mouse was moved.
            input.getMouseAdapter().mouseWheelMoved(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL,
                    System.currentTimeMillis(), 0, x(330), y(200), 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 10));
            Thread.sleep(100);
        }
        click(264, 236, () -> "LOCKED".equals(state()));                            // Soneca
        // Soneca locks but keeps the launcher open, unlike De Novo below, which leaves no app
        // running.
        assertEquals(List.of("LauncherApp"), emu.getRunningApps());

        key(KeyEvent.VK_ESCAPE, '\u001b');          // Esc opens the power menu, 2 = Deixa Pra Lá
        await(() -> (boolean) get("showPowerMenu"));
        key(KeyEvent.VK_2, '2');
        await(() -> !(boolean) get("showPowerMenu"));

        key(KeyEvent.VK_TAB, '\t');                 // Tab opens it too, 3 = De Novo: locked afresh
        await(() -> (boolean) get("showPowerMenu"));
        key(KeyEvent.VK_3, '3');
        await(() -> emu.getRunningApps().isEmpty() && "LOCKED".equals(state()) && !(boolean) get("showPowerMenu"));
    }

    // ── helpers ──

    static String state() throws Exception {
        // String.valueOf lets an enum state compare to its name, and a null state becomes "null"
        // instead of throwing.
        return String.valueOf(get("sysState"));
    }

    static Object get(String name) throws Exception {
        Field f = DesktopEmulator.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(emu);
    }

    static void set(String name, Object value) throws Exception {
        Field f = DesktopEmulator.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(emu, value);
    }

    interface Check { boolean ok() throws Exception; }

    static void await(Check check) throws Exception {
        // Twenty seconds per wait, inside the class's 60-second timeout for each test.
        long end = System.currentTimeMillis() + 20_000;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
        for (int i = 0; i < 2; i++) {   // two frames on: the one that made the change (and may still
            // The inner loop spins until this long value changes, which marks a new frame.
            long frame = (long) get("lastFrameTime");   // clear the input buffer) has ended
            while ((long) get("lastFrameTime") == frame) Thread.sleep(5);
        }
    }

    static void key(int code, char ch) throws InterruptedException {
        input.injectKey(code, ch);
        Thread.sleep(150);
    }

    static void type(String text) throws InterruptedException {
        // Newline maps to Enter. Other characters take their extended key code, so '9' gives VK_9
        // with the char itself alongside.
        for (char c : text.toCharArray()) key(c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c), c);
    }

    /**
     * Multiplies before dividing to scale a logical x on the 480-wide screen; on a 960-pixel
     * panel, 278 becomes 556.
     */
    static int x(int logical) { return logical * panel.getWidth() / 480; }
    static int y(int logical) { return logical * panel.getHeight() / 320; }

    static void move(int lx, int ly) {
        input.getMouseAdapter().mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED,
                System.currentTimeMillis(), 0, x(lx), y(ly), 0, false));
    }

    /** A press at logical screen coordinates, held until it took effect (a slow frame can't miss it). */
    static void click(int lx, int ly, Check until) throws Exception {
        var mouse = input.getMouseAdapter();
        mouse.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                x(lx), y(ly), 1, false, MouseEvent.BUTTON1));
        await(until);
        mouse.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                x(lx), y(ly), 1, false, MouseEvent.BUTTON1));
    }
}

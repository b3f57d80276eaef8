/*
 * Builds a settings screen with a sidebar of five sections and a content canvas that showSection
 * rebuilds from scratch whenever a section is chosen or a value changes. Each section reads its
 * values straight from SystemUI flags, BackgroundServices, Storage files or AiConfig, and row
 * handlers write changes straight back. Text input goes through one shared InputModal set as the
 * screen overlay: ask fills it, and its confirm callback clears the overlay, applies a non-blank
 * trimmed value and redraws the section. The lock password and the lock flag are stored encrypted
 * with CryptoUtils.
 */
package com.telrolin.app.settings;

import com.telrolin.core.ai.AiConfig;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.core.services.BackgroundServices;
import com.telrolin.core.system.CryptoUtils;
import com.telrolin.core.system.LicenseManager;
import com.telrolin.ui.core.SystemUI;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.display.SettingsRow;
import com.telrolin.ui.widget.feedback.InputModal;
import com.telrolin.ui.widget.navigation.NavItem;
import com.telrolin.ui.widget.navigation.SidebarPanel;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Ajustes: as configurações que o resto do sistema lê — Wi-Fi e Bluetooth
 * (SystemUI), a senha da tela de bloqueio (também do cofre da Galeria e dos
 * Apps do PC), a chave e os modelos do Robô (IA) (AiConfig) — e os dados do sistema.
 */
public class SettingsApp implements Application {

    static final String PASSWORD_FILE = "SYS.H/AppData/Security/senha.txt";
    /**
     * Holds the encrypted text "true" or "false"; isLockOn treats a missing or unreadable file as
     * on.
     */
    static final String LOCK_FILE = "USUARIO/bloqueio.txt";
    /**
     * SECTIONS and ICONS are parallel by index, and the same index picks the case in showSection,
     * where 4 falls to the default (AI) branch.
     */
    private static final String[] SECTIONS = {"Geral", "Wi-Fi", "Bluetooth", "Segurança", "Robô (IA)"};
    private static final String[] ICONS = {"info", "wifi", "bluetooth", "security", "agent"};
    private static final int NAV_W = 130;

    private OperatingSystem os;
    private Screen screen;
    private SettingsCanvas canvas;
    private int section;
    /**
     * -1 means no nav item is under the mouse.
     */
    private int hoveredNav = -1;
    private final NavItem[] nav = new NavItem[SECTIONS.length];
    /**
     * One modal serves every prompt; each ask replaces its title, value and confirm callback.
     */
    private final InputModal modal = new InputModal();

    public SettingsApp() { this(0); }

    /** Abre direto numa seção (4 = Robô (IA), como pede o Manual IA). */
    public SettingsApp(int section) { this.section = section; }

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        int W = os.getDisplay().getWidth(), H = os.getDisplay().getHeight();
        canvas = new SettingsCanvas(W, H);
        canvas.Left = NAV_W;
        // The content canvas starts right of the NAV_W-wide sidebar and fills the rest of the
        // width.
        canvas.Width = W - NAV_W;
        canvas.padding = 10;
        canvas.Gap = 6;
        canvas.AlignVertical = 1;
        canvas.onRender = this::renderChrome;
        canvas.onUpdate = this::updateNav;
        for (int i = 0; i < nav.length; i++) {
            int idx = i;
            // Items are stacked 40 px apart from y = 60 and are 38 px tall, so item 2 sits at y =
            // 140; idx is a per-iteration copy because the lambda needs an effectively final
            // value.
            nav[i] = new NavItem(0, 60 + i * 40, NAV_W, 38, ICONS[i], SECTIONS[i]);
            nav[i].onClick = () -> showSection(idx);
        }
        modal.Width = W;
        modal.Height = H;
        // Cancel only removes the overlay; the typed value is discarded.
        modal.onCancel = () -> screen.overlay = null;

        screen = new Screen();
        screen.Title = "Ajustes";
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width = W;
        screen.Height = H;
        screen.components.add(canvas);
        // The constructor's section is clamped here: 9 opens section 4 and -1 opens section 0.
        showSection(Math.max(0, Math.min(section, SECTIONS.length - 1)));
    }

    @Override public Screen getScreen() { return screen; }
    @Override public void onDestroy() {}

    // ── Seções ───────────────────────────────────────────────────────────────

    private void showSection(int i) {
        section = i;
        // Clearing first lets showSection be called again to refresh values without stacking
        // duplicate rows.
        canvas.clearComponents();
        Label title = new Label();
        title.Text = SECTIONS[i].toUpperCase();
        title.fontSize = 13;
        title.fontStyle = 1;
        title.color = Theme.ACCENT;
        canvas.addComponent(title, 0, 22);
        Storage st = os.getStorage();
        switch (i) {
            case 0:
                row(SettingsRow.Type.INFO, "Versão", "Aurora OS 2.8");
                int battery = BackgroundServices.getBatteryPercent();   // negativo: na tomada, como na barra de status
                row(SettingsRow.Type.INFO, "Bateria", battery < 0 ? "Na tomada" : battery + "%");
                row(SettingsRow.Type.INFO, "Data e hora", BackgroundServices.getDataAtual() + " " + BackgroundServices.getHoraAtual());
                row(SettingsRow.Type.INFO, "Espaço livre",
                        String.format("%.1f GB", new File(st.getRoot()).getUsableSpace() / (1024.0 * 1024 * 1024)));
                break;
            case 1:
                // Wi-Fi redraws the section so the network row switches between the network name
                // and "Desativado".
                toggle("Wi-Fi", SystemUI.wifiEnabled, on -> { SystemUI.wifiEnabled = on; showSection(1); });
                row(SettingsRow.Type.INFO, "Rede", SystemUI.wifiEnabled ? BackgroundServices.getWifiName() : "Desativado");
                break;
            case 2:
                toggle("Bluetooth", SystemUI.bluetoothEnabled, on -> SystemUI.bluetoothEnabled = on);
                break;
            case 3:
                // Only whether the password file exists is shown, never its content.
                row(SettingsRow.Type.VALUE, "Senha de bloqueio", st.exists(PASSWORD_FILE) ? "Definida" : "Nenhuma")
                        .onClick = () -> ask("Nova senha de bloqueio", "", true, this::setPassword);
                toggle("Pedir senha ao desbloquear", isLockOn(st), on -> write(LOCK_FILE, CryptoUtils.encrypt(String.valueOf(on))));
                break;
            default:
                AiConfig cfg = AiConfig.load(st);
                // Shows four bullets and the last four characters of the key; a key shorter than
                // four characters is shown whole, e.g. "abc" as "••••abc".
                String key = cfg.isConfigured() ? "••••" + cfg.apiKey.substring(Math.max(0, cfg.apiKey.length() - 4)) : "Não configurada";
                row(SettingsRow.Type.VALUE, "Chave da API", key)
                        .onClick = () -> ask("Chave da API (cole e tecle Enter)", "", true, v -> { cfg.apiKey = v; cfg.save(st); });
                row(SettingsRow.Type.VALUE, "Modelo de chat", cfg.chatModel)
                        .onClick = () -> ask("Modelo de chat", cfg.chatModel, false, v -> { cfg.chatModel = v; cfg.save(st); });
                row(SettingsRow.Type.VALUE, "Modelo de imagem", cfg.imageModel)
                        .onClick = () -> ask("Modelo de imagem", cfg.imageModel, false, v -> { cfg.imageModel = v; cfg.save(st); });
                row(SettingsRow.Type.INFO, "Licença IA", LicenseManager.isAiUnlocked(st) ? "Ativa" : "Inativa");
        }
    }

    /**
     * Each row is appended to the canvas with a height of 40 and returned so callers can attach
     * onClick.
     */
    private SettingsRow row(SettingsRow.Type type, String label, String value) {
        SettingsRow r = new SettingsRow();
        r.type = type;
        r.label = label;
        r.value = value;
        canvas.addComponent(r, 0, 40);
        return r;
    }

    /** Linha com chave: a linha toda é clicável (o fundo da SettingsRow recebe o clique). */
    private void toggle(String label, boolean on, Consumer<Boolean> onChange) {
        SettingsRow r = row(SettingsRow.Type.TOGGLE, label, "");
        r.toggled = on;
        // The row flips its own state before calling onChange, so the callback receives the new
        // value.
        r.onClick = () -> { r.toggled = !r.toggled; onChange.accept(r.toggled); };
    }

    private void ask(String title, String initial, boolean masked, Consumer<String> onValue) {
        modal.title = title;
        modal.value = initial;
        modal.masked = masked;
        modal.onConfirm = () -> {
            screen.overlay = null;
            // Blank input changes nothing but the section is still redrawn.
            if (!modal.value.trim().isEmpty()) onValue.accept(modal.value.trim());
            showSection(section);
        };
        screen.overlay = modal;
    }

    // ── Segurança (lida por DesktopEmulator.loadLockPassword) ────────────────

    private void setPassword(String password) {
        // Saving a password also switches the lock on.
        write(PASSWORD_FILE, CryptoUtils.encrypt(password));
        write(LOCK_FILE, CryptoUtils.encrypt("true"));
        os.showNotification("Senha de bloqueio salva.");
    }

    /** Um "false" cifrado em bloqueio.txt desliga a senha da tela de bloqueio. */
    private static boolean isLockOn(Storage st) {
        // A missing file, a read error or a decryption failure all mean on; only text that
        // decrypts to exactly "false" turns it off.
        if (!st.exists(LOCK_FILE)) return true;
        try (InputStream in = st.readFile(LOCK_FILE)) {
            return !"false".equals(CryptoUtils.decrypt(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim()));
        } catch (Exception e) {
            return true;
        }
    }

    private void write(String path, String text) {
        // Overwrites the file; any failure, including a null stream, is reported as a
        // notification.
        try (OutputStream out = os.getStorage().writeFile(path, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            os.showNotification("Erro ao salvar o ajuste.");
        }
    }

    // ── Canvas ───────────────────────────────────────────────────────────────

    private void renderChrome(Display d) {
        Theme.drawWindowHeader(d, "Ajustes", false);
        new SidebarPanel(0, 54, NAV_W, d.getHeight() - 54).render(d);
        // Draws each nav item, marking the current section and the hovered one.
        for (int i = 0; i < nav.length; i++) nav[i].render(d, i == section, i == hoveredNav);
    }

    private void updateNav(Input in) {
        // Hover is recomputed every update, and the last item containing the mouse wins; every
        // item also receives the input, so its click runs showSection.
        hoveredNav = -1;
        for (int i = 0; i < nav.length; i++) {
            if (nav[i].contains(in.getMouseX(), in.getMouseY())) hoveredNav = i;
            nav[i].handleInput(in);
        }
    }
}

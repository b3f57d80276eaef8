/*
 * Keeps the user's AI agents as one JSON array in a single storage file and builds the screens to
 * list, create or edit, run and review them. Each screen comes from newPage, which replaces the
 * screen field, so getScreen returns whatever page was built last. Every change reloads the whole
 * list, replaces the entry with the same id and rewrites the file. Simple agents run on the shared
 * executor and append one "[UNREAD] " line per run to a per-agent history file. showHistory shows
 * those lines and then rewrites the file without the marker, while context and project agents are
 * handed to their own apps.
 */
package com.telrolin.app.agents;

import com.google.gson.Gson;
import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.CheckBox;
import com.telrolin.ui.widget.input.Dropdown;
import com.telrolin.ui.widget.input.TextArea;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;
import com.telrolin.ui.widget.navigation.WindowHeader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Agentes: cria, edita, executa e mostra o histórico dos agentes de IA do usuário.
 */
public class AgentsApp implements Application, AiActionReceiver {

    /** Agente de IA do usuário; os ids dos agentes rápidos começam com "quick_". */
    public static class CustomAgent {
        /**
         * Gson maps these public fields to JSON keys by name, so renaming a field leaves it
         * unfilled when files saved under the old name are read.
         */
        public String id, name, prompt;
        public int intervalMinutes;
        /**
         * In this class it is only set through the constructor, and both creation paths pass 0.
         */
        public long lastRunTime;
        public boolean notifyUser, canSave;
        /**
         * Expected to be one of SAVE_FORMATS; showForm falls back to the first entry when it is
         * not.
         */
        public String saveFormat;
        /** 1 = agente de contexto, 2 = agente de projeto, outro = agente simples. */
        public int type;
        public boolean loopExecution;

        public CustomAgent(String id, String name, String prompt, int intervalMinutes, long lastRunTime,
                           boolean notifyUser, boolean canSave, String saveFormat, int type, boolean loopExecution) {
            this.id = id;
            this.name = name;
            this.prompt = prompt;
            this.intervalMinutes = intervalMinutes;
            this.lastRunTime = lastRunTime;
            this.notifyUser = notifyUser;
            this.canSave = canSave;
            this.saveFormat = saveFormat;
            this.type = type;
            this.loopExecution = loopExecution;
        }
    }

    /**
     * The per-agent history files returned by historyPath live in this same folder.
     */
    static final String STORE_PATH = "SYS.H/AppData/Agents/agents.json";
    private static final Gson GSON = new Gson();
    /**
     * The index equals the type value; showList and showForm map any type other than 1 or 2 to
     * index 0.
     */
    private static final String[] TYPE_NAMES = {"Simples", "Contexto", "Projeto"};
    /**
     * The order sets the dropdown order, and index 0 ("txt") is the fallback in showForm.
     */
    private static final String[] SAVE_FORMATS = {"txt", "md", "json", "csv", "html", "xml", "log", "png"};

    private OperatingSystem os;
    private Screen screen;

    /** Lê os agentes salvos; nunca retorna null. */
    public static synchronized List<CustomAgent> loadCustomAgents(OperatingSystem os) {
        // Any failure here, whether a missing file, unreadable storage or malformed JSON, drops to
        // the empty list below, so callers never need a null check.
        try (InputStream in = os.getStorage().readFile(STORE_PATH)) {
            if (in != null) {
                CustomAgent[] agents = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), CustomAgent[].class);
                // Gson yields null for empty input; the copy into an ArrayList is needed because
                // Arrays.asList is fixed-size and callers call removeIf and add on the result.
                if (agents != null) return new ArrayList<>(Arrays.asList(agents));
            }
        } catch (Exception ignored) {}
        return new ArrayList<>();
    }

    public static synchronized void saveCustomAgents(OperatingSystem os, List<CustomAgent> agents) {
        // Opened with append false, so the whole list replaces the file; exceptions are swallowed
        // and a failed save gives no feedback.
        try (OutputStream out = os.getStorage().writeFile(STORE_PATH, false)) {
            if (out != null) out.write(GSON.toJson(agents).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        showList();
    }

    @Override
    public Screen getScreen() { return screen; }

    @Override
    public void onDestroy() {}

    /** Comando roteado pela IA do launcher: abre um novo agente com o comando como instrução. */
    @Override
    public void processAiCommand(String command) {
        // The agent is only shown in the form and is not stored until the user presses Salvar; the
        // id comes from the current millisecond time, as in showForm.
        showForm(new CustomAgent("agent_" + System.currentTimeMillis(), "Novo Agente", command, 0, 0, true, false, "txt", 0, false));
    }

    /** Executa o agente: contexto e projeto abrem seus apps; os outros fazem uma chamada à IA registrada no histórico. */
    void runAgent(CustomAgent ca) {
        // Types 1 and 2 open their own apps synchronously; every other value, including 0, takes
        // the simple path.
        if (ca.type == 1) {
            os.launchApplication(new ContextAgentApp(os, ca));
        } else if (ca.type == 2) {
            os.launchApplication(new ProjectAgentApp(os, ca));
        } else {
            os.showNotification("Executando Agente: " + ca.name + "...");
            // The AI call runs off the UI thread, so the notification appears before any result
            // exists.
            AuroraGlobals.getExecutor().submit(() -> runSimpleAgent(ca));
        }
    }

    void runSimpleAgent(CustomAgent ca) {
        AiChatService ai = new AiChatService(os);
        // Gives each agent its own context id, "agente_" followed by the agent id.
        ai.setContextId("agente_" + ca.id);
        AiResponse resp = ai.process(ca.prompt);
        // Prefers a non-empty fullText, then shortText even if it is empty, and only when both are
        // null uses "Sem resposta".
        String text = (resp.fullText != null && !resp.fullText.isEmpty()) ? resp.fullText : (resp.shortText != null ? resp.shortText : "Sem resposta");
        // Newlines become spaces so that each run is exactly one line, which showHistory relies on
        // when it splits on "\n".
        String line = "[UNREAD] " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " - [AGENTES] " + text.replace("\n", " ") + "\n";
        // Opened with append true, so earlier runs stay in the file.
        try (OutputStream out = os.getStorage().writeFile(historyPath(ca), true)) {
            if (out != null) out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        if (ca.notifyUser) os.showAlert("Agente: " + ca.name, text);
    }

    static String historyPath(CustomAgent ca) {
        return "SYS.H/AppData/Agents/history_" + ca.id + ".txt";
    }

    // ==================== Telas ====================

    private VerticalScrollArrangement newPage(String title, Runnable onClose) {
        int W = os.getDisplay().getWidth(), H = os.getDisplay().getHeight();
        // Key 27 (Escape) is consumed before the widgets see it, so Esc runs the same action as
        // the header's close button.
        screen = new Screen() {
            @Override
            public void handleInput(Input in) {
                if (in.consumeKey(27)) { onClose.run(); return; }
                super.handleInput(in);
            }
        };
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width = W;
        screen.Height = H;
        WindowHeader header = new WindowHeader(W, title, true);
        header.onClose = onClose;
        screen.addComponent(header, 0, 54);
        // The height H - 54 matches the 54 passed for the header.
        VerticalScrollArrangement content = new VerticalScrollArrangement(0, 0, W, H - 54);
        content.padding = 12;
        content.Gap = 8;
        screen.addComponent(content, 0, 0);
        return content;
    }

    private static Label label(String text, int[] color, int size) {
        Label l = new Label();
        l.Text = text;
        l.color = color;
        l.fontSize = size;
        return l;
    }

    private static Button button(String text, int[] bg, Runnable onClick) {
        Button b = new Button(0, 0, 0, 28, text, bg, Theme.TEXT_PRIMARY);
        b.Shape = 1;
        b.FontSize = 12;
        b.onClick = onClick;
        return b;
    }

    void showList() {
        // Only the list page exits the app on close; the form and history pages return here
        // instead.
        VerticalScrollArrangement content = newPage("Agentes", () -> os.exitCurrentApplication());
        HorizontalArrangement top = new HorizontalArrangement(0, 0, 0, 30);
        top.addComponent(button("+ Novo Agente", Theme.ACCENT, () -> showForm(null)), 140, 30);
        content.addComponent(top, 0, 30);

        // Reloaded from storage on every build, so saves and deletes made by the other pages show
        // up at once.
        List<CustomAgent> agents = loadCustomAgents(os);
        if (agents.isEmpty()) {
            content.addComponent(label("Nenhum agente criado ainda.", Theme.TEXT_MUTED, 13), 0, 24);
        }
        for (CustomAgent ca : agents) {
            // For example, type 2 with interval 15 gives "Projeto · a cada 15 min", and interval 0
            // adds no suffix.
            String info = TYPE_NAMES[ca.type == 1 || ca.type == 2 ? ca.type : 0]
                    + (ca.intervalMinutes > 0 ? " · a cada " + ca.intervalMinutes + " min" : "");
            content.addComponent(label(ca.name + "  (" + info + ")", Theme.TEXT_PRIMARY, 14), 0, 20);
            HorizontalArrangement row = new HorizontalArrangement(0, 0, 0, 28);
            row.Gap = 6;
            row.addComponent(button("Executar", Theme.ACCENT, () -> runAgent(ca)), 90, 28);
            row.addComponent(button("Editar", Theme.BG_SURFACE, () -> showForm(ca)), 80, 28);
            row.addComponent(button("Histórico", Theme.BG_SURFACE, () -> showHistory(ca)), 90, 28);
            row.addComponent(button("Excluir", Theme.BG_SURFACE, () -> {
                // Works on a fresh copy from storage rather than the list above, then deletes by
                // id and rebuilds the page.
                List<CustomAgent> all = loadCustomAgents(os);
                all.removeIf(a -> a.id.equals(ca.id));
                saveCustomAgents(os, all);
                showList();
            }), 80, 28);
            content.addComponent(row, 0, 28);
        }
    }

    /** Formulário de criação (agent == null) ou edição. */
    void showForm(CustomAgent agent) {
        // In edit mode the passed object is changed, but only inside Salvar, so Cancelar leaves it
        // untouched.
        CustomAgent ca = agent != null ? agent
                : new CustomAgent("agent_" + System.currentTimeMillis(), "", "", 0, 0, true, false, "txt", 0, false);
        VerticalScrollArrangement content = newPage(agent == null ? "Novo Agente" : "Editar Agente", this::showList);
        // Subtracts twice the content padding of 12 so fields fit inside the scroll area.
        int fieldW = os.getDisplay().getWidth() - 24;

        content.addComponent(label("Nome:", Theme.TEXT_MUTED, 12), 0, 16);
        TextField name = new TextField(0, 0, fieldW, 28);
        name.Text = ca.name;
        content.addComponent(name, 0, 28);

        content.addComponent(label("Instrução (prompt):", Theme.TEXT_MUTED, 12), 0, 16);
        TextArea prompt = new TextArea(0, 0, fieldW, 80);
        prompt.value = ca.prompt;
        content.addComponent(prompt, 0, 80);

        content.addComponent(label("Executar a cada (minutos, 0 = só manualmente):", Theme.TEXT_MUTED, 12), 0, 16);
        TextField interval = new TextField(0, 0, 120, 28);
        interval.Text = String.valueOf(ca.intervalMinutes);
        content.addComponent(interval, 0, 28);

        content.addComponent(label("Tipo:", Theme.TEXT_MUTED, 12), 0, 16);
        Dropdown type = new Dropdown();
        type.Elements.addAll(Arrays.asList(TYPE_NAMES));
        // The dropdown index is one-based, so type 2 gives SelectionIndex 3, and Selection is the
        // element at index 2, "Projeto".
        type.SelectionIndex = (ca.type == 1 || ca.type == 2 ? ca.type : 0) + 1;
        type.Selection = type.Elements.get(type.SelectionIndex - 1);
        content.addComponent(type, 0, 26);

        CheckBox notify = new CheckBox(0, 0, "Notificar o resultado");
        notify.Checked = ca.notifyUser;
        content.addComponent(notify, 0, 24);
        CheckBox loop = new CheckBox(0, 0, "Repetir a execução (agente de contexto)");
        loop.Checked = ca.loopExecution;
        content.addComponent(loop, 0, 24);
        CheckBox canSave = new CheckBox(0, 0, "Salvar o resultado em arquivo");
        canSave.Checked = ca.canSave;
        content.addComponent(canSave, 0, 24);
        Dropdown format = new Dropdown();
        format.Elements.addAll(Arrays.asList(SAVE_FORMATS));
        // indexOf returns -1 for a null or unknown format, and the max turns that into 0, "txt".
        int fmt = Math.max(0, format.Elements.indexOf(ca.saveFormat));
        format.SelectionIndex = fmt + 1;
        format.Selection = format.Elements.get(fmt);
        content.addComponent(format, 0, 26);

        Label error = label("", new int[]{230, 90, 90}, 12);
        content.addComponent(error, 0, 18);
        HorizontalArrangement buttons = new HorizontalArrangement(0, 0, 0, 30);
        buttons.Gap = 8;
        buttons.addComponent(button("Salvar", Theme.ACCENT, () -> {
            // Both fields are checked after trimming, so text made only of spaces counts as empty
            // and nothing is saved.
            if (name.Text.trim().isEmpty() || prompt.value.trim().isEmpty()) {
                error.Text = "Preencha o nome e a instrução.";
                return;
            }
            ca.name = name.Text.trim();
            ca.prompt = prompt.value.trim();
            try {
                // A negative number becomes 0 and a non-number such as "abc" also becomes 0, which
                // means manual runs only.
                ca.intervalMinutes = Math.max(0, Integer.parseInt(interval.Text.trim()));
            } catch (NumberFormatException e) {
                ca.intervalMinutes = 0;
            }
            // Reverses the one-based mapping, and an index of 0 (no selection) gives type 0.
            ca.type = Math.max(0, type.SelectionIndex - 1);
            ca.notifyUser = notify.Checked;
            ca.loopExecution = loop.Checked;
            ca.canSave = canSave.Checked;
            ca.saveFormat = format.SelectionIndex > 0 ? format.Elements.get(format.SelectionIndex - 1) : "txt";
            List<CustomAgent> all = loadCustomAgents(os);
            // Removing by id and then appending turns the save into an insert-or-replace, and an
            // edited agent moves to the end of the list.
            all.removeIf(a -> a.id.equals(ca.id));
            all.add(ca);
            saveCustomAgents(os, all);
            showList();
        }), 100, 30);
        buttons.addComponent(button("Cancelar", Theme.BG_SURFACE, this::showList), 100, 30);
        content.addComponent(buttons, 0, 30);
    }

    /** Histórico do agente; as linhas novas deixam de ser [UNREAD] ao serem vistas. */
    void showHistory(CustomAgent ca) {
        VerticalScrollArrangement content = newPage("Histórico: " + ca.name, this::showList);
        String history = "";
        try (InputStream in = os.getStorage().readFile(historyPath(ca))) {
            if (in != null) history = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
        if (history.isBlank()) {
            content.addComponent(label("Nenhuma execução registrada.", Theme.TEXT_MUTED, 13), 0, 24);
            return;
        }
        for (String line : history.split("\n")) {
            if (line.isBlank()) continue;
            boolean unread = line.startsWith("[UNREAD] ");
            // substring(9) drops exactly the nine characters of "[UNREAD] "; unread lines use the
            // primary color and read lines the muted one.
            Label l = label(unread ? line.substring(9) : line, unread ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED, 12);
            l.WordWrap = true;
            // Estimates the wrapped height at 16 per started 70 characters of the raw line, so a
            // 150-character line gets 150/70+1 = 3 rows, 48.
            content.addComponent(l, 0, 16 * Math.max(1, line.length() / 70 + 1));
        }
        // Runs after the labels are built, so this visit still highlights new lines and the next
        // visit shows them muted.
        try (OutputStream out = os.getStorage().writeFile(historyPath(ca), false)) {
            if (out != null) out.write(history.replace("[UNREAD] ", "").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }
}

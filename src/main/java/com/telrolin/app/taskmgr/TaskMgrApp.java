/*
 * Shows a task manager screen with two views, chosen by viewState: a list of scheduled automations
 * and running apps, and a form to create or edit one automation. Every change goes through
 * buildUI, which clears root and rebuilds the whole view, so form input is mirrored into String
 * fields and read back on each rebuild. init must run first because it creates screen and root and
 * seeds demo automations once. An invisible widget's render call drives periodic work: it reloads
 * the process list every five seconds in list view and runs due custom agents on a background
 * executor, appending their replies to history files.
 */
package com.telrolin.app.taskmgr;

import com.telrolin.app.agents.AgentsApp;
import com.telrolin.app.shortcutcreator.ShortcutCreatorApp;
import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.core.models.Automation;
import com.telrolin.core.services.Scheduler;
import com.telrolin.core.util.Log;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.ConfirmDialog;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.Dropdown;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;
import com.telrolin.ui.widget.navigation.WindowHeader;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Gerenciador de Tarefas - Automatizador visual e estilizado!
 */
public class TaskMgrApp implements Application {
    private OperatingSystem os;
    private Screen screen;
    /**
     * Replaced as a whole by fetchRealProcesses and read by buildListUI to draw one row per entry.
     */
    public List<Proc> realProcesses = new ArrayList<>();
    private VerticalArrangement root;
    private VerticalScrollArrangement listScroll;
    private int viewState = 0; // 0 = List, 1 = Create/Edit Form
    /**
     * The form widgets are recreated on every buildFormUI, so they are only valid for the form
     * view currently shown; saveAutomation reads them directly.
     */
    private TextField formName;
    private TextField formActionTarget;
    private Dropdown formFreq;
    private TextField formInterval;
    private TextField formHour;
    private TextField formMin;
    private TextField formDate;

    // Persistent form values to prevent data loss during rebuild
    private String formFreqSelection = "Diário";
    private String formActionTargetValue = "";
    private List<AgentsApp.CustomAgent> agentsCache = new ArrayList<>();
    private String formNameValue = "";
    private String formIntervalValue = "";
    private String formHourValue = "";
    private String formMinValue = "";
    private String formDateValue = "";
    /**
     * -1 means the form creates a new automation; a value of 0 or more is the position in
     * Scheduler's list that saveAutomation replaces.
     */
    private int editingIndex = -1;
    private boolean isNotificationForm = false;
    /**
     * Timestamps in milliseconds used to throttle agent checks (30 s) and process reloads (5 s);
     * they start at 0, so the first check of each runs immediately.
     */
    private long lastCustomAgentCheck = 0;
    private long lastProcessFetch = 0;

    /**
     * fetchRealProcesses fills pid with the same app name as name, and mem with a fixed label; the
     * kill button passes pid to os.killApp.
     */
    public static class Proc {
        public String name, pid, mem;
        public Proc(String n, String p, String m) { this.name = n; this.pid = p; this.mem = m; }
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        fetchRealProcesses();
        // Loaded once here; processCustomAgents reloads agents from storage itself rather than
        // reading this cache.
        agentsCache = com.telrolin.app.agents.AgentsApp.loadCustomAgents(os);

        // 1. Automatically populate Demos only on first installation using a marker file
        List<Automation> autos = Scheduler.getAutomations();
        String markerPath = "SYS.H/AppData/TaskMgr/exemplos_criados.marker";
        // Demos are added only when there are no automations and the marker is absent; once the
        // marker exists, deleting every automation does not bring the demos back.
        if (autos.isEmpty() && !os.getStorage().exists(markerPath)) {
            Scheduler.addAutomation(new Automation("Lembrar de Beber Água", "notificar://Hora de beber um copo de água!", 60));
            Scheduler.addAutomation(new Automation("Hora de Dormir", "notificar://Boa noite! Hora de desligar o PC e dormir.", 21, 0, "Diário", ""));
            Scheduler.addAutomation(new Automation("Lição de Casa", "notificar://Vamos lá! Hora de fazer a lição de casa.", 15, 0, "Diário", ""));
            os.getStorage().createDirectory("SYS.H/AppData/TaskMgr");
            try (OutputStream marker = os.getStorage().writeFile(markerPath, false)) {
                // Writes a single byte because only the file's existence is checked later.
                if (marker != null) marker.write(1);
            } catch (Exception e) {
                Log.warn("TaskMgrApp", "Failed to create marker", e);
            }
        }

        int W = os.getDisplay().getWidth();
        int H = os.getDisplay().getHeight();

        screen = new Screen();
        screen.Title = "Gerenciador de Tarefas";
        screen.TitleVisible = false;
        screen.Width = W;
        screen.Height = H;

        // Periodic tick: runs custom agents and refreshes the process list
        screen.components.add(new Widget() {
            @Override
            public void render(Display d) {
                processCustomAgents();
                // Reloading and rebuilding only in list view avoids wiping a form the user is
                // filling in.
                if (System.currentTimeMillis() - lastProcessFetch > 5000 && viewState == 0) {
                    fetchRealProcesses();
                    buildUI();
                }
            }
            @Override
            public void handleInput(Input in) {
                // Esc in the form discards edits and returns to the list; Esc in the list closes
                // the app.
                if (in.getNextKey() == 27) { // Esc
                    if (viewState == 1) {
                        viewState = 0;
                        buildUI();
                    } else {
                        exitApp();
                    }
                }
            }
        });

        // root covers the full display and is the single container that buildUI clears and
        // refills.
        root = new VerticalArrangement(0, 0, W, H);
        root.BackgroundColor = Theme.BG_BASE;
        screen.addComponent(root, 0, 0);

        buildUI();
    }

    private void buildUI() {
        // Everything below root is discarded here, which is why form state must live in the String
        // fields and not in the widgets.
        root.clearComponents();

        // Safe area spacer for status bar
        Divider statusBarSpacer = new Divider(0, 0, screen.Width, 22);
        // Invisible spacer: it only reserves 22 pixels at the top so the header sits below the
        // status bar.
        statusBarSpacer.alpha = 0;
        root.addComponent(statusBarSpacer, 0, 22);

        // Header
        com.telrolin.ui.widget.navigation.WindowHeader header = new com.telrolin.ui.widget.navigation.WindowHeader(screen.Width, "Gerenciador de Tarefas", true);
        header.onClose = () -> exitApp();
        root.addComponent(header, 0, 48);

        // viewState 0 shows the list; any other value shows the form.
        if (viewState == 0) {
            buildListUI();
        } else {
            buildFormUI();
        }
    }

    private void buildListUI() {
        // Horizontal wrapper for content padding
        HorizontalArrangement paddingRow = new HorizontalArrangement();
        paddingRow.Width = 0;
        paddingRow.Height = 0;

        Label padL = new Label(0, 0, 0, "");
        Label padR = new Label(0, 0, 0, "");

        // On the very first build listScroll is still null, so the list starts at scroll offset 0.
        int keepScrollY = listScroll != null ? listScroll.scrollY : 0; // a atualização periódica não volta a lista ao topo
        listScroll = new VerticalScrollArrangement();
        listScroll.scrollY = keepScrollY;
        listScroll.Width = 0;
        listScroll.Height = 0;
        listScroll.Gap = 16;

        // The 24-wide empty labels on both sides inset the scroll area from the screen edges.
        paddingRow.addComponent(padL, 24, 0);
        paddingRow.addComponent(listScroll, 0, 0);
        paddingRow.addComponent(padR, 24, 0);
        root.addComponent(paddingRow, 0, 0);

        // Gap
        listScroll.addComponent(new Label(0, 0, 0, ""), 0, 10);

        // 1. Header Section (Active Automations)
        HorizontalArrangement headerAuto = new HorizontalArrangement();
        headerAuto.Height = 40;
        Label section1 = new Label(0, 0, 0, "Automações Ativas");
        section1.fontSize = 20;
        section1.fontStyle = 1;
        section1.color = Theme.TEXT_PRIMARY;
        headerAuto.addComponent(section1, 0, 40);

        Button btnAddAction = new Button(0, 0, 140, 32, "+ Nova Ação", Theme.PRIMARY, Theme.TEXT_PRIMARY);
        // Clears every mirrored value so the form opens empty; editingIndex -1 makes saving add a
        // new automation rather than replace one.
        btnAddAction.onClick = () -> {
            editingIndex = -1;
            isNotificationForm = false;
            formNameValue = "";
            formActionTargetValue = "";
            formIntervalValue = "";
            formHourValue = "";
            formMinValue = "";
            formDateValue = "";
            formFreqSelection = "Diário";
            viewState = 1;
            buildUI();
        };
        headerAuto.addComponent(btnAddAction, 140, 32);

        Label gap1 = new Label(0, 0, 0, "");
        headerAuto.addComponent(gap1, 10, 32);

        Button btnAddNotif = new Button(0, 0, 160, 32, "+ Nova Notificação", Theme.PRIMARY, Theme.TEXT_PRIMARY);
        // Same reset as the action button, but with isNotificationForm set, so the form asks for a
        // message and hides the target picker.
        btnAddNotif.onClick = () -> {
            editingIndex = -1;
            isNotificationForm = true;
            formNameValue = "";
            formActionTargetValue = "";
            formIntervalValue = "";
            formHourValue = "";
            formMinValue = "";
            formDateValue = "";
            formFreqSelection = "Diário";
            viewState = 1;
            buildUI();
        };
        headerAuto.addComponent(btnAddNotif, 160, 32);

        listScroll.addComponent(headerAuto, 0, 40);

        // autos is captured by the row lambdas below, so Edit and Delete look up their
        // automation's position in this same list.
        List<Automation> autos = Scheduler.getAutomations();
        if (autos.isEmpty()) {
            Label empty = new Label(0, 0, 0, "Nenhuma automação configurada.");
            empty.color = Theme.TEXT_MUTED;
            listScroll.addComponent(empty, 0, 30);
        } else {
            for (Automation a : autos) {
                HorizontalArrangement row = new HorizontalArrangement();
                row.Width = 0;
                row.Height = 60;
                row.BackgroundColor = Theme.BG_SURFACE;

                Label spacer = new Label(0, 0, 0, "");
                row.addComponent(spacer, 16, 0);

                Label lbl = new Label(0, 0, 0, a.getName());
                lbl.iconName = "clock";
                lbl.color = Theme.TEXT_PRIMARY;
                lbl.fontSize = 14;
                row.addComponent(lbl, 0, 0);

                // Example: an interval automation of 60 minutes shows "A cada 60 min"; a daily one
                // at hour 21, minute 0 shows "Diário às 21:00".
                String schedInfo = a.isIntervalBased() ? "A cada " + a.getIntervalMinutes() + " min"
                        : a.getFrequency() + " às " + String.format("%02d:%02d", a.getHour(), a.getMinute());
                Label status = new Label(0, 0, 0, schedInfo);
                status.color = Theme.TEXT_MUTED;
                status.fontSize = 12;
                row.addComponent(status, 150, 0);

                Button btnEdit = new Button(0, 0, 80, 32, "Editar", Theme.BG_SURFACE, Theme.TEXT_PRIMARY);
                btnEdit.onClick = () -> {
                    editingIndex = autos.indexOf(a);
                    formNameValue = a.getName();
                    isNotificationForm = a.getAction() != null && a.getAction().startsWith("notificar://");
                    formActionTargetValue = isNotificationForm ? a.getAction().substring(12) : a.getAction();
                    if (a.isIntervalBased()) {
                        formFreqSelection = "A cada X minutos";
                        formIntervalValue = String.valueOf(a.getIntervalMinutes());
                    } else {
                        // A null frequency falls back to "Diário" so the dropdown has a valid
                        // selection.
                        formFreqSelection = a.getFrequency() != null ? a.getFrequency() : "Diário";
                        formDateValue = a.getSpecificDate() != null ? a.getSpecificDate() : "";
                        formHourValue = String.valueOf(a.getHour());
                        formMinValue = String.valueOf(a.getMinute());
                    }
                    viewState = 1;
                    buildUI();
                };
                row.addComponent(btnEdit, 80, 32);

                Label gapEdit = new Label(0, 0, 0, "");
                row.addComponent(gapEdit, 8, 0);

                Button btnDel = new Button(0, 0, 80, 32, "Excluir", Theme.DANGER, Theme.TEXT_PRIMARY);
                // Deletion waits for confirmation in an overlay dialog; both buttons clear
                // screen.overlay to close it.
                btnDel.onClick = () -> {
                    com.telrolin.ui.widget.feedback.ConfirmDialog dlg = new com.telrolin.ui.widget.feedback.ConfirmDialog(
                                    os.getDisplay().getWidth(), os.getDisplay().getHeight(),
                                    "Excluir Automação", "Deseja realmente excluir a automação '" + a.getName() + "'?",
                                    "Excluir", "Cancelar");
                    dlg.confirmButton.onClick = () -> {
                        // The index is looked up again at confirm time instead of being captured
                        // earlier, and the list is then rebuilt to drop the row.
                        Scheduler.removeAutomation(autos.indexOf(a));
                        screen.overlay = null;
                        buildUI();
                    };
                    dlg.cancelButton.onClick = () -> {
                        screen.overlay = null;
                    };
                    screen.overlay = dlg;
                };
                row.addComponent(btnDel, 80, 32);

                Label spacerR = new Label(0, 0, 0, "");
                row.addComponent(spacerR, 16, 0);
                listScroll.addComponent(row, 0, 60);
            }
        }

        // Gap
        listScroll.addComponent(new Label(0, 0, 0, ""), 0, 20);

        // 2. Processes Section
        Label section2 = new Label(0, 0, 0, "Processos do Sistema");
        section2.fontSize = 20;
        section2.fontStyle = 1;
        section2.color = Theme.TEXT_PRIMARY;
        listScroll.addComponent(section2, 0, 40);

        if (realProcesses.isEmpty()) {
            Label emptyProc = new Label(0, 0, 0, "Nenhum processo em execução.");
            emptyProc.color = Theme.TEXT_MUTED;
            listScroll.addComponent(emptyProc, 0, 30);
        }
        for (Proc p : realProcesses) {
            HorizontalArrangement row = new HorizontalArrangement();
            row.Width = 0;
            row.Height = 60;
            row.BackgroundColor = Theme.BG_SURFACE;

            Label spacer = new Label(0, 0, 0, "");
            row.addComponent(spacer, 16, 0);

            Label lbl = new Label(0, 0, 0, p.name);
            lbl.iconName = "pc";
            lbl.color = Theme.TEXT_PRIMARY;
            lbl.fontSize = 14;
            row.addComponent(lbl, 0, 0);

            // Kills go through a confirmation dialog because unsaved work in the target app can be
            // lost.
            Button btn = new Button(0, 0, 90, 32, "Encerrar", Theme.RED, new int[]{255, 255, 255});
            btn.onClick = () -> {
                com.telrolin.ui.widget.feedback.ConfirmDialog dlg = new com.telrolin.ui.widget.feedback.ConfirmDialog(os.getDisplay().getWidth(), os.getDisplay().getHeight(),
                        "Encerrar Processo", "Deseja realmente encerrar '" + p.name + "'? Trabalho não salvo pode ser perdido.", "Encerrar", "Cancelar");
                dlg.confirmButton.onClick = () -> {
                    // A failed kill is reported with an alert; either way the dialog closes and
                    // the process list is reloaded and redrawn.
                    try {
                        os.killApp(p.pid);
                    } catch (Exception ex) {
                        os.showAlert("Erro", "Não foi possível encerrar '" + p.name + "'.");
                    }
                    screen.overlay = null;
                    fetchRealProcesses();
                    buildUI();
                };
                dlg.cancelButton.onClick = () -> {
                    screen.overlay = null;
                };
                screen.overlay = dlg;
            };
            row.addComponent(btn, 90, 32);

            Label spacerR = new Label(0, 0, 0, "");
            row.addComponent(spacerR, 16, 0);
            listScroll.addComponent(row, 0, 60);
        }

        // Bottom gap
        listScroll.addComponent(new Label(0, 0, 0, ""), 0, 40);
    }

    private void buildFormUI() {
        // Wrapper para centralizar conteúdo maravilhosamente
        HorizontalArrangement paddingRow = new HorizontalArrangement();
        paddingRow.Width = 0;
        paddingRow.Height = 0;

        Label padL = new Label(0, 0, 0, "");
        Label padR = new Label(0, 0, 0, "");

        VerticalScrollArrangement formContainer = new VerticalScrollArrangement();
        formContainer.Width = 0;
        formContainer.Height = 0;
        formContainer.Gap = 16;

        paddingRow.addComponent(padL, 24, 0);
        paddingRow.addComponent(formContainer, 0, 0);
        paddingRow.addComponent(padR, 24, 0);
        root.addComponent(paddingRow, 0, 0);

        // Gap
        formContainer.addComponent(new Label(0, 0, 0, ""), 0, 20);

        // A non-negative editingIndex means an existing automation is being edited, which changes
        // only the title; saving decides add versus replace on its own.
        Label title = new Label(0, 0, 0, editingIndex >= 0 ? "Editar Automação" : "Criar Nova Automação");
        title.fontSize = 20;
        title.fontStyle = 1;
        title.color = Theme.TEXT_PRIMARY;
        formContainer.addComponent(title, 0, 40);

        // 1. Nome da Automação
        formName = new TextField();
        formName.Hint = "Nome da Tarefa (ex: Backup)";
        formName.Text = formNameValue;
        // Each onTextChanged writes back to its mirror field so the value survives the next
        // rebuild.
        formName.onTextChanged = (txt) -> formNameValue = txt;
        formContainer.addComponent(formName, 0, 40);

        // 2. O que vai fazer + Botão Selecionador Amigável
        formActionTarget = new TextField();
        formActionTarget.Hint = isNotificationForm ? "Mensagem da notificação" : "Destino (ex: c://..., file://...)";
        formActionTarget.Text = formActionTargetValue;
        formActionTarget.onTextChanged = (txt) -> formActionTargetValue = txt;

        // The target picker is only offered for action automations, since notifications take free
        // text.
        if (!isNotificationForm) {
            Button btnPickTarget = new Button(0, 0, 0, 40, "🎯 Selecionar Alvo...", Theme.BG_SURFACE, Theme.TEXT_PRIMARY);
            btnPickTarget.onClick = () -> {
                // ShortcutCreatorApp hands back the chosen action string; the callback stores it
                // in the mirror, forces the form view and rebuilds so the field shows it.
                os.launchApplication(new com.telrolin.app.shortcutcreator.ShortcutCreatorApp((actionStr) -> {
                    formActionTargetValue = actionStr;
                    viewState = 1;
                    buildUI();
                }));
            };
            formContainer.addComponent(btnPickTarget, 0, 40);
        }
        formContainer.addComponent(formActionTarget, 0, 40);

        // 3. Frequência
        formFreq = new Dropdown();
        formFreq.Elements.add("Diário");
        formFreq.Elements.add("Semanal");
        formFreq.Elements.add("Mensal");
        formFreq.Elements.add("Anual");
        formFreq.Elements.add("Data Específica");
        formFreq.Elements.add("A cada X minutos");

        // Preserve dropdown selection state across UI rebuilds
        formFreq.Selection = formFreqSelection;
        // SelectionIndex is set one higher than the list position; a selection not in the list
        // gives indexOf -1, so the index becomes 0.
        formFreq.SelectionIndex = formFreq.Elements.indexOf(formFreqSelection) + 1;

        // Rebuilding after a selection swaps the conditional fields below (interval field versus
        // date and time fields).
        formFreq.onAfterSelecting = () -> {
            formFreqSelection = formFreq.Selection;
            buildUI();
        };
        formContainer.addComponent(formFreq, 0, 40);

        // Conditional View based on Frequency
        if ("A cada X minutos".equals(formFreqSelection)) {
            formInterval = new TextField();
            formInterval.Hint = "Intervalo em minutos (ex: 30)";
            formInterval.Text = formIntervalValue;
            formInterval.onTextChanged = (txt) -> formIntervalValue = txt;
            formContainer.addComponent(formInterval, 0, 40);
        } else {
            if ("Data Específica".equals(formFreqSelection)) {
                formDate = new TextField();
                formDate.Hint = "Data (DD/MM/AAAA)";
                formDate.Text = formDateValue;
                formDate.onTextChanged = (txt) -> formDateValue = txt;
                formContainer.addComponent(formDate, 0, 40);
            }

            HorizontalArrangement timeRow = new HorizontalArrangement();
            timeRow.Gap = 16;

            formHour = new TextField();
            formHour.Hint = "Hora (0-23)";
            formHour.Text = formHourValue;
            formHour.onTextChanged = (txt) -> formHourValue = txt;

            formMin = new TextField();
            formMin.Hint = "Minuto (0-59)";
            formMin.Text = formMinValue;
            formMin.onTextChanged = (txt) -> formMinValue = txt;

            timeRow.addComponent(formHour, 0, 40);
            timeRow.addComponent(formMin, 0, 40);
            formContainer.addComponent(timeRow, 0, 40);
        }

        // Botões
        HorizontalArrangement btnRow = new HorizontalArrangement();
        btnRow.Gap = 16;

        Button btnCancel = new Button(0, 0, 0, 40, "Cancelar", Theme.BG_SURFACE, Theme.TEXT_PRIMARY);
        // Cancel drops the edit: mirrors are left as they are but the next Nova or Editar click
        // overwrites them.
        btnCancel.onClick = () -> {
            viewState = 0;
            buildUI();
        };
        btnRow.addComponent(btnCancel, 0, 40);

        Button btnSave = new Button(0, 0, 0, 40, "Salvar Automação", Theme.PRIMARY, Theme.TEXT_PRIMARY);
        btnSave.onClick = () -> {
            saveAutomation();
        };
        btnRow.addComponent(btnSave, 0, 40);
        formContainer.addComponent(btnRow, 0, 40);

        // Bottom gap
        formContainer.addComponent(new Label(0, 0, 0, ""), 0, 40);
    }

    private void saveAutomation() {
        // The name is read from the widget, using Text when it is non-empty and value otherwise.
        String name = (formName.Text != null && !formName.Text.isEmpty()) ? formName.Text : formName.value;
        if (name == null || name.isEmpty()) { os.showAlert("Falta o nome", "Digite um nome para a automação."); return; }

        // The mirrored value is preferred because it also holds a target chosen through the
        // picker, which only updates the mirror.
        String actionStr = (formActionTargetValue != null && !formActionTargetValue.isEmpty()) ? formActionTargetValue
                : (formActionTarget.Text != null && !formActionTarget.Text.isEmpty()) ? formActionTarget.Text : formActionTarget.value;

        if (actionStr.isEmpty()) {
            os.showAlert("Falta o destino", isNotificationForm ? "Digite a mensagem da notificação." : "Escolha ou preencha o destino da automação."); 
            return; 
        }
        if (isNotificationForm && !actionStr.startsWith("notificar://")) {
            actionStr = "notificar://" + actionStr;
        }

        Automation auto;
        if ("A cada X minutos".equals(formFreqSelection)) {
            String inv = (formInterval.Text != null && !formInterval.Text.isEmpty()) ? formInterval.Text : formInterval.value;
            int interval = 0;
            // A parse failure leaves interval at 0, so input such as "abc" or "0" falls into the
            // same alert as a negative number.
            try { interval = Integer.parseInt(inv); } catch (Exception e) {}
            if (interval <= 0) { os.showAlert("Intervalo inválido", "Digite um número de minutos maior que zero."); return; }
            auto = new Automation(name, actionStr, interval);
            AuroraGlobals.registrarAtividade(name, actionStr, "int", String.valueOf(interval));
        } else {
            String hStr = (formHour.Text != null && !formHour.Text.isEmpty()) ? formHour.Text : formHour.value;
            String mStr = (formMin.Text != null && !formMin.Text.isEmpty()) ? formMin.Text : formMin.value;
            int h = -1, m = -1;
            // If the hour parses but the minute does not, m stays -1 and the range check rejects
            // it; e.g. hour "24" or minute "60" is also rejected.
            try { h = Integer.parseInt(hStr); m = Integer.parseInt(mStr); } catch (Exception e) {}
            if (h < 0 || h > 23 || m < 0 || m > 59) { os.showAlert("Horário inválido", "Hora deve ser de 0 a 23 e minuto de 0 a 59."); return; }

            String dStr = "";
            // A date is only read in "Data Específica" mode; other frequencies store an empty date
            // string.
            if ("Data Específica".equals(formFreqSelection) && formDate != null) {
                dStr = (formDate.Text != null && !formDate.Text.isEmpty()) ? formDate.Text : formDate.value;
            }
            auto = new Automation(name, actionStr, h, m, formFreqSelection, dStr);
            AuroraGlobals.registrarAtividade(name, actionStr, String.valueOf(h), String.valueOf(m));
        }

        // The bounds check makes an out-of-range editingIndex fall back to adding a new
        // automation; otherwise removing and inserting at the same index keeps the edited entry in
        // its old position.
        if (editingIndex >= 0 && editingIndex < Scheduler.getAutomations().size()) {
            Scheduler.removeAutomation(editingIndex);
            Scheduler.getAutomations().add(editingIndex, auto);
        } else {
            Scheduler.addAutomation(auto);
        }
        // After a successful save the view returns to the list; every validation failure above
        // returns early and leaves the form open.
        viewState = 0;
        buildUI();
    }

    public void fetchRealProcesses() {
        // The timestamp is set before reading so the 5-second tick in render counts from this
        // fetch, including fetches triggered by a kill.
        lastProcessFetch = System.currentTimeMillis();
        List<Proc> list = new ArrayList<>();
        for (String appName : os.getRunningApps()) {
            list.add(new Proc(appName, appName, "Aurora Core"));
        }
        // A new list is built and assigned in one step instead of clearing and refilling the
        // existing one.
        realProcesses = list;
    }

    private void processCustomAgents() {
        long now = System.currentTimeMillis();
        // Limit checks to every 30 seconds
        if (now - lastCustomAgentCheck <= 30000) return;
        lastCustomAgentCheck = now;

        // Agents are reloaded from storage on each check, so edits made in the agents app are
        // picked up.
        List<AgentsApp.CustomAgent> agents = com.telrolin.app.agents.AgentsApp.loadCustomAgents(os);
        boolean changed = false;
        for (AgentsApp.CustomAgent ca : agents) {
            // An agent is due when more than intervalMinutes × 60000 ms have passed since its last
            // run, e.g. 15 minutes is 900000 ms; the long cast keeps the product from overflowing
            // int.
            if (ca.intervalMinutes > 0 && now - ca.lastRunTime > (long) ca.intervalMinutes * 60000) {
                // lastRunTime is advanced before the job is submitted, so the next check does not
                // submit the same agent again while the job is still running.
                ca.lastRunTime = now;
                changed = true;
                // Run on background thread
                AuroraGlobals.getExecutor().submit(() -> {
                    try {
                        AiChatService ai = new AiChatService(os.getStorage());
                        // A context id per agent keeps each agent's conversation separate.
                        ai.setContextId("agente_" + ca.id);
                        AiResponse resp = ai.process(ca.prompt);
                        // Prefers fullText, then shortText, then "Sem resposta"; newlines are
                        // replaced by spaces so each reply stays on one history line.
                        String resText = (resp != null && resp.fullText != null && !resp.fullText.isEmpty()) ? resp.fullText.replace("\n", " ") : (resp != null && resp.shortText != null ? resp.shortText.replace("\n", " ") : "Sem resposta");
                        // Each entry has the form "[UNREAD] dd/MM/yyyy HH:mm:ss - text" followed
                        // by a newline.
                        String line = "[UNREAD] " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " - " + resText + "\n";
                        // Opened in append mode so earlier history lines are kept.
                        java.io.OutputStream out = os.getStorage().writeFile("SYS.H/AppData/Agents/history_" + ca.id + ".txt", true);
                        if (out != null) { out.write(line.getBytes("UTF-8")); out.close(); }
                        
                        // Show notification alert if notifyUser is true!
                        if (ca.notifyUser) {
                            os.showAlert("Agente: " + ca.name, resText);
                        }
                    } catch (Exception ignored) {}
                });
            }
        }
        // Storage is written only when at least one agent's lastRunTime changed, so the updated
        // run times persist.
        if (changed) {
            AgentsApp.saveCustomAgents(os, agents);
        }
    }

    /**
     * Used by the header close button and by Esc in list view.
     */
    public void exitApp() {
        os.exitCurrentApplication();
    }

    @Override
    public void onDestroy() { }
}

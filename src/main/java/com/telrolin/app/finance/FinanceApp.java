/*
 * Keeps lists of income and expense transactions grouped into named tabs, shows the selected tab
 * as cards with running totals, and lets the user or an AI reply add, change or delete entries.
 * All data lives in one JSON file: loadData reads it during init, and refreshList calls saveData
 * before every redraw, so each change is written when the list is rebuilt. flowNames gives the tab
 * order and flowData maps each name to its list, while currentFlowIndex picks the tab that the
 * list, summary, forms and AI commands act on. init must run first, since it sets os and builds
 * the widgets that refreshList fills.
 */
package com.telrolin.app.finance;

import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.InputModal;
import com.telrolin.ui.widget.feedback.PreloaderOverlay;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;
import com.telrolin.ui.widget.navigation.TabBar;
import com.telrolin.ui.widget.navigation.WindowHeader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aplicativo de finanças do TelroLin.
 * Cores de status (verde/vermelho) e layout compacto.
 */
public class FinanceApp implements Application, AiActionReceiver {

    /**
     * Shape of the saved JSON; flowNames is stored alongside the map because it carries the tab
     * order, which the map's keys do not promise.
     */
    static class FinanceDataWrapper {
        List<String> flowNames;
        Map<String, List<com.telrolin.app.finance.FinanceApp.Transaction>> flowData;
    }

    /**
     * Shared Gson instance for the data file; the adapter stores LocalDateTime as its ISO-8601
     * text and parses it back, writing JSON null for a missing value so an unedited transaction's
     * updatedAt round-trips as null.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(LocalDateTime.class, new TypeAdapter<LocalDateTime>() {
            @Override
            public void write(JsonWriter out, LocalDateTime value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.toString());
                }
            }

            @Override
            public LocalDateTime read(JsonReader in) throws IOException {
                // A stored null must be consumed with nextNull before returning, or the reader
                // would be left on the null token.
                if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return LocalDateTime.parse(in.nextString());
            }
        })
        .create();

    // ── Cores de Destaque ────────────────────────────────────────
    private static final int[] COLOR_GREEN        = {46, 213, 115};
    private static final int[] COLOR_RED          = {255, 71, 87};
    private static final int[] COLOR_ACCENT       = {99, 102, 241};
    private static final int[] COLOR_CARD         = {26, 28, 40};
    private static final int[] COLOR_CARD_BORDER  = {42, 44, 62};
    private static final int[] COLOR_TOOLBAR      = {18, 20, 30};
    private static final int[] COLOR_BTN_DEL      = {130, 38, 45};
    private static final int[] COLOR_BTN_EDIT     = {38, 58, 105};
    private static final int[] COLOR_BTN_ADD      = {32, 90, 55};
    private static final int[] COLOR_MUTED        = {100, 105, 135};
    private static final int[] COLOR_DATE         = {80, 84, 115};

    // Accent glows para tipo de transação
    private static final int[] COLOR_INCOME_GLOW  = {46, 213, 115, 18};
    private static final int[] COLOR_EXPENSE_GLOW = {255, 71, 87, 18};
    private static final int[] COLOR_SUMMARY_BG   = {20, 22, 34};

    /**
     * Two-digit year with 24-hour time; used only through formatDate, which also handles null.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm");

    private OperatingSystem os;
    private Screen screen;
    /**
     * Tab names in display order; these three defaults are rebuilt by loadData whenever the file
     * is missing or unreadable, and currentFlowIndex is clamped in refreshList and
     * deleteCurrentTab when tabs disappear.
     */
    private List<String> flowNames = new ArrayList<>(Arrays.asList("Pessoal", "Empresa", "Projetos"));
    private int currentFlowIndex = 0;
    
    /**
     * Transactions per tab name; the same list objects are mutated in place by the forms, delete
     * buttons and AI commands, so a rename moves the list to the new key rather than copying it.
     */
    private Map<String, List<Transaction>> flowData = new HashMap<>();

    private TabBar tabBar;
    private VerticalScrollArrangement listScroll;
    private Label totalLabel;
    private Label incomeLabel;
    private Label expenseLabel;

    /**
     * Single file read by getSummarySync and loadData and overwritten by saveData.
     */
    private static final String FINANCE_DATA_PATH = "SYS.H/AppData/Financas/dados.json";

    /**
     * Builds a text digest of all tabs straight from the file, without an app instance, so it can
     * be called while the app is closed. Each tab with at least one transaction gives one line of
     * income and expense sums; tabs with no list or an empty list are skipped. Any failure while
     * reading or parsing, including a file with names but no flowData map, ends in the generic
     * error text.
     */
    public static String getSummarySync(com.telrolin.core.api.Storage storage) {
        if (!storage.exists(FINANCE_DATA_PATH)) return "Nenhuma movimentação financeira registrada.";
        try (java.io.InputStream is = storage.readFile(FINANCE_DATA_PATH)) {
            String json = new String(is.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            FinanceDataWrapper wrapper = GSON.fromJson(json, FinanceDataWrapper.class);
            if (wrapper == null || wrapper.flowNames == null || wrapper.flowNames.isEmpty()) return "Nenhuma aba financeira.";
            
            StringBuilder sb = new StringBuilder();
            for (String flow : wrapper.flowNames) {
                List<Transaction> list = wrapper.flowData.get(flow);
                if (list == null || list.isEmpty()) continue;
                double totalInc = 0, totalExp = 0;
                for (Transaction t : list) {
                    if (t.isIncome) totalInc += t.amount;
                    else totalExp += t.amount;
                }
                // Locale.US pins the decimal point whatever the device locale. Example: income 100
                // and expenses 30 and 20 give "- Pessoal: Receita (+100.00), Despesa (-50.00)".
                sb.append("- ").append(flow).append(": ")
                  .append(String.format(java.util.Locale.US, "Receita (+%.2f), Despesa (-%.2f)", totalInc, totalExp)).append("\n");
            }
            // Reached when every tab was empty; otherwise trim drops the final newline.
            if (sb.length() == 0) return "Sem transações.";
            return sb.toString().trim();
        } catch (Exception e) { return "Erro ao ler finanças."; }
    }

    /**
     * Replaces flowNames and flowData with the file contents, or falls back to the three default
     * tabs with empty lists when the file is missing, lacks either field, or fails to read or
     * parse. The fallback puts into the existing flowData map, so it depends on that map still
     * being the empty one from field initialisation.
     */
    private void loadData(Storage storage) {
        if (!storage.exists(FINANCE_DATA_PATH)) {
            flowNames = new ArrayList<>(Arrays.asList("Pessoal", "Empresa", "Projetos"));
            for(String f : flowNames) flowData.put(f, new ArrayList<>());
            return;
        }
        try (java.io.InputStream is = storage.readFile(FINANCE_DATA_PATH)) {
            String json = new String(is.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            FinanceDataWrapper wrapper = GSON.fromJson(json, FinanceDataWrapper.class);
            // Both fields must be present; loaded names are not checked against the map keys,
            // which is why refreshList tolerates a tab with no list.
            if (wrapper != null && wrapper.flowNames != null && wrapper.flowData != null) {
                this.flowNames = wrapper.flowNames;
                this.flowData = wrapper.flowData;
            } else {
                flowNames = new ArrayList<>(Arrays.asList("Pessoal", "Empresa", "Projetos"));
                for(String f : flowNames) flowData.put(f, new ArrayList<>());
            }
        } catch (Exception e) {
            e.printStackTrace();
            flowNames = new ArrayList<>(Arrays.asList("Pessoal", "Empresa", "Projetos"));
            for(String f : flowNames) flowData.put(f, new ArrayList<>());
        }
    }

    /**
     * Writes both collections as one JSON document in UTF-8; it does nothing until init has set
     * os, and errors are only printed, leaving the in-memory state as it is.
     */
    private void saveData() {
        if (os == null) return;
        try {
            FinanceDataWrapper wrapper = new FinanceDataWrapper();
            wrapper.flowNames = this.flowNames;
            wrapper.flowData = this.flowData;
            
            String json = GSON.toJson(wrapper);
            try (java.io.OutputStream osStream = os.getStorage().writeFile(FINANCE_DATA_PATH, false)) {
                osStream.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }


    /**
     * One entry in a tab; isIncome alone decides whether amount adds to income or expenses.
     * createdAt is stamped at construction, and updatedAt stays null until the entry is edited
     * through the form or an [ALTERAR] command.
     */
    static class Transaction {
        String name; double amount; boolean isIncome;
        LocalDateTime createdAt;
        LocalDateTime updatedAt;
        public Transaction(String n, double a, boolean inc) { 
            this.name = n; 
            this.amount = a; 
            this.isIncome = inc; 
            this.createdAt = LocalDateTime.now();
            this.updatedAt = null;
        }
    }

    /**
     * Order matters here: os is set before loadData and refreshList because saveData returns early
     * without it, tabs are loaded before the TabBar is built from flowNames, and buildSummaryBar
     * must create the three value labels before refreshList writes to them.
     */
    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        loadData(os.getStorage());
        screen = new Screen();
        screen.Title = "Finanças";
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width  = os.getDisplay().getWidth();
        screen.Height = os.getDisplay().getHeight();
        // Escape first jumps back to the first tab and only exits when already there; see
        // EscHandler.
        screen.inputHandlers.add(new EscHandler());

        // ── Header ───────────────────────────────────────────────
        WindowHeader header = new WindowHeader(screen.Width, "Finanças", true);
        header.onClose = () -> os.exitCurrentApplication();
        screen.addComponent(header, 0, 54);

        // ── Toolbar ──────────────────────────────────────────────
        HorizontalArrangement tabControls = new HorizontalArrangement(0, 0, screen.Width, 40);
        tabControls.BackgroundColor = COLOR_TOOLBAR;
        tabControls.Gap = 6;
        tabControls.AlignVertical = 2;
        tabControls.padding = 10;

        Button newTabBtn = makeSmallBtn("add", COLOR_BTN_ADD);
        newTabBtn.onClick = () -> showTabForm(null);
        tabControls.addComponent(newTabBtn, 36, 26);

        Button editTabBtn = makeSmallBtn("edit", COLOR_BTN_EDIT);
        // The guard keeps get from failing once every tab has been deleted.
        editTabBtn.onClick = () -> {
            if (!flowNames.isEmpty()) showTabForm(flowNames.get(currentFlowIndex));
        };
        tabControls.addComponent(editTabBtn, 36, 26);

        Button delTabBtn = makeSmallBtn("trash", COLOR_BTN_DEL);
        delTabBtn.onClick = () -> deleteCurrentTab();
        tabControls.addComponent(delTabBtn, 36, 26);

        Button newTransBtn = makeSmallBtn("finance_add", COLOR_ACCENT);
        newTransBtn.onClick = () -> showForm(null);
        tabControls.addComponent(newTransBtn, 36, 26);

        Button aiBtn = makeSmallBtn("stars", new int[]{156, 39, 176});
        aiBtn.onClick = () -> showAiPrompt();
        tabControls.addComponent(aiBtn, 36, 26);

        screen.addComponent(tabControls, 0, 40);

        // ── Tab Bar ──────────────────────────────────────────────
        tabBar = new TabBar(0, 0, screen.Width, 32, flowNames.toArray(new String[0]));
        // v is the chosen tab index; refreshList both redraws and saves, so switching tabs also
        // writes the file.
        tabBar.onTabSelected = v -> {
            currentFlowIndex = v;
            refreshList();
        };
        screen.addComponent(tabBar, 0, 32);

        // ── Lista ────────────────────────────────────────────────
        listScroll = new VerticalScrollArrangement();
        listScroll.Gap = 10;
        listScroll.padding = 12;
        screen.addComponent(listScroll, 0, 0);

        // ── Resumo ────────────────────────────────────────────────
        buildSummaryBar();
        // The first refresh fills the list and totals and also writes the data file, creating it
        // with the defaults on a first run.
        refreshList();
    }

    /**
     * Icon-only toolbar button; differs from makeIconBtn only in font size.
     */
    private Button makeSmallBtn(String iconName, int[] color) {
        Button b = new Button();
        b.iconName = iconName;
        b.Text = "";
        b.BackgroundColor = color;
        b.FontSize = 11;
        b.Shape = 1;
        return b;
    }

    /**
     * Builds the fixed bar with three columns for income, expenses and balance, each a small
     * caption over a value label; only the value labels are kept in fields, because
     * updateSummaryLabels rewrites their text and, for the balance, its colour.
     */
    private void buildSummaryBar() {
        HorizontalArrangement summary = new HorizontalArrangement(0, 0, screen.Width, 54);
        summary.BackgroundColor = COLOR_SUMMARY_BG;
        summary.Gap = 0;
        summary.AlignVertical = 2;
        summary.padding = 12;

        // Receitas col
        VerticalArrangement incCol = new VerticalArrangement(0, 0, 0, 40);
        incCol.Gap = 3; incCol.AlignVertical = 2;
        Label incHint = makeMicroLabel("↑ RECEITAS");
        incHint.color = COLOR_GREEN;
        incCol.addComponent(incHint, 0, 13);
        incomeLabel = new Label();
        incomeLabel.fontStyle = 1; incomeLabel.fontSize = 14;
        incomeLabel.color = COLOR_GREEN;
        incCol.addComponent(incomeLabel, 0, 20);
        summary.addComponent(incCol, 0, 40);

        // Separator
        VerticalArrangement sep = new VerticalArrangement(0, 0, 1, 36);
        sep.BackgroundColor = COLOR_CARD_BORDER;
        summary.addComponent(sep, 1, 36);

        // Despesas col
        VerticalArrangement expCol = new VerticalArrangement(0, 0, 0, 40);
        expCol.Gap = 3; expCol.AlignVertical = 2; expCol.padding = 12;
        Label expHint = makeMicroLabel("↓ DESPESAS");
        expHint.color = COLOR_RED;
        expCol.addComponent(expHint, 0, 13);
        expenseLabel = new Label();
        expenseLabel.fontStyle = 1; expenseLabel.fontSize = 14;
        expenseLabel.color = COLOR_RED;
        expCol.addComponent(expenseLabel, 0, 20);
        summary.addComponent(expCol, 0, 40);

        // Separator 2
        VerticalArrangement sep2 = new VerticalArrangement(0, 0, 1, 36);
        sep2.BackgroundColor = COLOR_CARD_BORDER;
        summary.addComponent(sep2, 1, 36);

        // Saldo col
        VerticalArrangement balCol = new VerticalArrangement(0, 0, 0, 40);
        balCol.Gap = 3; balCol.AlignVertical = 2; balCol.padding = 12;
        Label balHint = makeMicroLabel("= SALDO");
        balHint.color = COLOR_MUTED;
        balCol.addComponent(balHint, 0, 13);
        totalLabel = new Label();
        totalLabel.fontStyle = 1; totalLabel.fontSize = 14;
        totalLabel.color = Theme.TEXT_PRIMARY;
        balCol.addComponent(totalLabel, 0, 20);
        summary.addComponent(balCol, 0, 40);

        screen.addComponent(summary, 0, 54);
    }

    /**
     * Central redraw: saves first, then rebuilds every card for the current tab from scratch and
     * sums the totals in the same loop, so the totals match the cards shown. Widgets are never
     * reused; each call creates new cards and button callbacks.
     */
    private void refreshList() {
        saveData();
        listScroll.clearComponents();
        // With no tabs left the summary is zeroed and the list stays empty.
        if (flowNames.isEmpty()) { updateSummaryLabels(0, 0); return; }

        // Clamps an index left past the end, for example after loading a file with fewer tabs, and
        // moves the tab bar to match.
        if (currentFlowIndex >= flowNames.size()) {
            currentFlowIndex = flowNames.size() - 1;
            tabBar.activeIndex = currentFlowIndex;
        }

        List<Transaction> rawTransactions = flowData.get(flowNames.get(currentFlowIndex));
        // A name without a list in flowData shows as an empty tab; the substitute list is not put
        // back into the map.
        final List<Transaction> transactions = rawTransactions == null ? new ArrayList<>() : rawTransactions;
        double totalIncome = 0, totalExpense = 0;

        for (final Transaction t : transactions) {
            int[] cardBg = t.isIncome ? COLOR_INCOME_GLOW : COLOR_EXPENSE_GLOW;
            int[] accent = t.isIncome ? COLOR_GREEN : COLOR_RED;

            VerticalArrangement itemCard = new VerticalArrangement(0, 0, 0, 82);
            itemCard.BackgroundColor = COLOR_CARD;
            itemCard.radius  = 14;
            itemCard.Gap     = 4;
            itemCard.padding = 14;

            // Row: badge tipo + valor + botões ação
            HorizontalArrangement topRow = new HorizontalArrangement(0, 0, 0, 30);
            topRow.AlignVertical = 2;
            topRow.Gap = 8;

            Label typeBadge = new Label();
            typeBadge.Text = t.isIncome ? "▲ RECEITA" : "▼ DESPESA";
            typeBadge.fontSize  = 9;
            typeBadge.fontStyle = 1;
            typeBadge.color     = accent;
            topRow.addComponent(typeBadge, 68, 13);

            HorizontalArrangement sp = new HorizontalArrangement(0, 0, 0, 10);
            topRow.addComponent(sp, 0, 10);

            Label amountLbl = new Label();
            amountLbl.fontStyle      = 1;
            amountLbl.fontSize       = 15;
            amountLbl.TextAlignment  = 2;
            // Same text as formatBRL: two decimals, then every period becomes a comma, e.g. 12.5
            // gives "R$ 12,50" when the default locale prints a period.
            String amountStr = String.format("R$ %.2f", t.amount).replace(".", ",");
            if (t.isIncome) {
                totalIncome += t.amount;
                amountLbl.color = COLOR_GREEN;
                amountLbl.Text  = "+ " + amountStr;
            } else {
                totalExpense += t.amount;
                amountLbl.color = COLOR_RED;
                amountLbl.Text  = "- " + amountStr;
            }
            topRow.addComponent(amountLbl, 130, 20);

            Button editBtn = makeIconBtn("edit", COLOR_BTN_EDIT);
            // Opens the form in edit mode for this same object, so saving mutates it in place.
            editBtn.onClick = () -> showForm(t);
            topRow.addComponent(editBtn, 30, 30);

            Button delBtn = makeIconBtn("trash", COLOR_BTN_DEL);
            // Removes this exact object from the tab's list (Transaction has no equals override,
            // so identity is compared) and redraws, which also saves.
            delBtn.onClick = () -> {
                transactions.remove(t);
                refreshList();
            };
            topRow.addComponent(delBtn, 30, 30);
            itemCard.addComponent(topRow, 0, 30);

            // Nome
            Label nameLbl = new Label();
            nameLbl.Text     = t.name;
            nameLbl.fontStyle = 1;
            nameLbl.fontSize  = 16;
            nameLbl.color     = Theme.TEXT_PRIMARY;
            itemCard.addComponent(nameLbl, 0, 22);

            // Row de datas
            HorizontalArrangement dateRow = new HorizontalArrangement(0, 0, 0, 14);
            dateRow.AlignVertical = 2;
            dateRow.Gap = 10;
            Label createdLbl = makeDateLabel("Criado: " + formatDate(t.createdAt));
            dateRow.addComponent(createdLbl, 0, 12);
            // The edited date appears only after a form or AI edit has set updatedAt.
            if (t.updatedAt != null) {
                Label updatedLbl = makeDateLabel("• Editado: " + formatDate(t.updatedAt));
                updatedLbl.color = new int[]{140, 100, 50};
                dateRow.addComponent(updatedLbl, 0, 12);
            }
            itemCard.addComponent(dateRow, 0, 14);

            listScroll.addComponent(itemCard, 0, 84);
        }
        updateSummaryLabels(totalIncome, totalExpense);
    }

    /**
     * Balance is income minus expenses, printed as a magnitude with a leading "- " when negative.
     * Example: income 100 and expenses 150 give "- R$ 50,00" in red; a zero balance is shown in
     * green.
     */
    private void updateSummaryLabels(double income, double expense) {
        double balance = income - expense;
        incomeLabel.Text = formatBRL(income);
        expenseLabel.Text = formatBRL(expense);
        String balStr = formatBRL(Math.abs(balance));
        if (balance < 0) balStr = "- " + balStr;
        totalLabel.Text  = balStr;
        totalLabel.color = balance >= 0 ? COLOR_GREEN : COLOR_RED;
    }

    /**
     * Uses the default locale for %.2f and then swaps every period for a comma; %.2f adds no
     * grouping separator, so only the decimal point is affected.
     */
    private String formatBRL(double value) {
        return String.format("R$ %.2f", value).replace(".", ",");
    }

    /**
     * Null-safe because updatedAt, and any date absent from the file, may be null.
     */
    private String formatDate(LocalDateTime dt) {
        return dt != null ? dt.format(DATE_FMT) : "--";
    }

    private Label makeDateLabel(String text) {
        Label l = new Label();
        l.Text      = text;
        l.fontSize  = 9;
        l.fontStyle = 0;
        l.color     = COLOR_DATE;
        return l;
    }

    /**
     * Bold 9-point caption used for the summary column titles.
     */
    private Label makeMicroLabel(String text) {
        Label l = new Label();
        l.Text      = text;
        l.fontSize  = 9;
        l.fontStyle = 1;
        l.color     = COLOR_MUTED;
        return l;
    }

    private Button makeIconBtn(String iconName, int[] color) {
        Button b = new Button();
        b.iconName = iconName;
        b.Text = "";
        b.BackgroundColor = color;
        b.FontSize = 13;
        b.Shape    = 1;
        return b;
    }

    /**
     * Opens the transaction form as the screen overlay, prefilled from t when editing, or blank,
     * income-typed and zero when t is null. On save an entry is accepted only with a non-empty
     * name, an amount above zero and at least one tab; an edit updates t in place and stamps
     * updatedAt, while a new entry goes to the end of the current tab. The overlay closes whether
     * or not the values were accepted, so rejected input is dropped without a message.
     */
    private void showForm(final Transaction t) {
        String initialName = (t != null) ? t.name : "";
        double initialAmount = (t != null) ? t.amount : 0;
        boolean initialIncome = (t != null) ? t.isIncome : true;
        String createdInfo = (t != null) ? formatDate(t.createdAt) : null;
        String updatedInfo = (t != null && t.updatedAt != null) ? formatDate(t.updatedAt) : null;

        FinanceTransactionForm form = new FinanceTransactionForm(
            screen.Width, screen.Height, initialName, initialAmount, initialIncome, createdInfo, updatedInfo);
            
        form.onCancel = () -> screen.overlay = null;
        form.onSave = () -> { 
            String name = form.getTransactionName();
            double amt = form.getAmount();
            boolean inc = form.isIncome();

            if (!name.isEmpty() && amt > 0 && !flowNames.isEmpty()) {
                List<Transaction> transactions = flowData.get(flowNames.get(currentFlowIndex));
                if (t != null) {
                    t.name      = name;
                    t.amount    = amt;
                    t.isIncome  = inc;
                    t.updatedAt = LocalDateTime.now();
                } else {
                    transactions.add(new Transaction(name, amt, inc));
                }
                refreshList();
            }
            screen.overlay = null;
        };
        screen.overlay = form;
    }

    /**
     * Opens the tab-name form to create a tab (existingName null) or rename the current one. A
     * name is accepted if it is not blank and is either unchanged or unused by another tab; it is
     * stored as typed, without trimming. A rename moves the list to the new key and replaces the
     * name at currentFlowIndex, so existingName must be the current tab, as the toolbar passes it.
     * A new tab is appended and selected.
     */
    private void showTabForm(String existingName) {
        FinanceTabForm form = new FinanceTabForm(screen.Width, screen.Height, existingName != null ? existingName : "");
        form.onCancel = () -> screen.overlay = null;
        form.onSave = () -> { 
            String name = form.getTabName();
            if(!name.trim().isEmpty() && (name.equals(existingName) || !flowNames.contains(name))) {
                if(existingName != null) {
                    List<Transaction> data = flowData.get(existingName);
                    flowData.remove(existingName);
                    flowData.put(name, data);
                    flowNames.set(currentFlowIndex, name);
                } else {
                    flowNames.add(name);
                    flowData.put(name, new ArrayList<>());
                    currentFlowIndex = flowNames.size() - 1;
                }
                // The tab bar keeps its own label array, so it is rebuilt from flowNames after
                // each change.
                tabBar.labels = flowNames.toArray(new String[0]);
                tabBar.activeIndex = currentFlowIndex;
                refreshList();
            }
            screen.overlay = null;
        };
        screen.overlay = form;
    }

    /**
     * Deletes the selected tab and all its transactions without confirmation. If the last tab was
     * selected the index moves back one, e.g. deleting index 2 of three tabs selects index 1;
     * deleting the only tab leaves index 0 with no tabs, which refreshList handles.
     */
    private void deleteCurrentTab() {
        if (flowNames.isEmpty()) return;
        String name = flowNames.get(currentFlowIndex);
        flowNames.remove(currentFlowIndex);
        flowData.remove(name);
        if (currentFlowIndex >= flowNames.size()) {
            currentFlowIndex = Math.max(0, flowNames.size() - 1);
        }
        tabBar.labels = flowNames.toArray(new String[0]);
        tabBar.activeIndex = currentFlowIndex;
        refreshList();
    }

    /**
     * Full-screen prompt for a free-text AI command; confirming closes it and starts processing
     * only when the text is not blank.
     */
    private void showAiPrompt() {
        InputModal aiModal = new InputModal("Comando IA para Finanças", "Ex: Adicione 50 em lanche");
        aiModal.Left = 0;
        aiModal.Top = 0;
        aiModal.Width = screen.Width;
        aiModal.Height = screen.Height;
        
        aiModal.onCancel = () -> screen.overlay = null;
        aiModal.onConfirm = () -> { 
            String prompt = aiModal.value;
            screen.overlay = null;
            if (prompt != null && !prompt.trim().isEmpty()) {
                startAiProcessing(prompt);
            }
        };
        
        screen.overlay = aiModal;
    }

    /**
     * Shows a loading overlay and runs the AI request as an executor task. The current tab's
     * transactions go into the system prompt with their list index as ID, along with three line
     * tags. Each reply line starting with a tag is parsed and applied to that same list, and every
     * other line is kept as the message shown. The list changes at once, but it is redrawn and
     * saved only when the user dismisses the result with OK.
     */
    private void startAiProcessing(String userPrompt) {
        screen.overlay = new PreloaderOverlay("Processando", "A IA está analisando sua solicitação...");
        
        com.telrolin.core.config.AuroraGlobals.getExecutor().submit(() -> {
            try {
                com.telrolin.core.ai.AiChatService ai = new com.telrolin.core.ai.AiChatService(os);
                ai.setAnonymous(true);
                
                StringBuilder context = new StringBuilder();
                // With no tab at currentFlowIndex, get throws and the catch below shows the
                // failure message.
                context.append("Aba atual: ").append(flowNames.get(currentFlowIndex)).append("\n");
                context.append("Transações atuais:\n");
                
                List<Transaction> transactions = flowData.get(flowNames.get(currentFlowIndex));
                for (int i = 0; i < transactions.size(); i++) {
                    Transaction t = transactions.get(i);
                    // Example context line: "ID 0: Lanche|50.0|DESPESA", with the amount in Java's
                    // default double text.
                    context.append("ID ").append(i).append(": ").append(t.name).append("|")
                           .append(t.amount).append("|").append(t.isIncome ? "RECEITA" : "DESPESA").append("\n");
                }
                
                String sysPrompt = "Você gerencia as finanças do usuário. Use as seguintes tags na sua resposta para executar ações na aba atual:\n" +
                        "[CRIAR] nome|valor_numerico|tipo(RECEITA ou DESPESA)\n" +
                        "[ALTERAR] ID|nome|valor_numerico|tipo(RECEITA ou DESPESA)\n" +
                        "[EXCLUIR] ID\n" +
                        "Responda em português detalhadamente. Explique o que fez.\n" +
                        context.toString();
                ai.setSystemPrompt(sysPrompt);

                com.telrolin.core.ai.AiResponse resp = ai.process(userPrompt);
                
                if (resp != null && resp.fullText != null) {
                    String text = resp.fullText;
                    boolean modified = false;
                    
                    java.util.List<String> lines = java.util.Arrays.asList(text.split("\n"));
                    StringBuilder cleanText = new StringBuilder();
                    
                    for (String line : lines) {
                        String trimmed = line.trim();
                        // The tags are 7 characters for [CRIAR] and 9 for the other two, hence the
                        // substring offsets. Example: "[CRIAR] Lanche|50,5|DESPESA" splits into
                        // Lanche, 50,5 and DESPESA, giving an expense of 50.5 once the comma
                        // becomes a period. A missing, unparsable or non-positive amount leaves a
                        // at 0 and the line is ignored.
                        if (trimmed.startsWith("[CRIAR]")) {
                            // The -1 limit keeps trailing empty fields, so "a|1|" still yields
                            // three parts.
                            String[] p = trimmed.substring(7).trim().split("\\|", -1);
                            if (p.length >= 3) {
                                String n = p[0]; 
                                double a = 0; try { a = Double.parseDouble(p[1].replace(",", ".")); } catch(Exception e){}
                                // Only RECEITA, in any case, means income; any other text,
                                // including one with surrounding spaces, becomes an expense.
                                boolean inc = p[2].equalsIgnoreCase("RECEITA");
                                if (a > 0) { transactions.add(new Transaction(n, a, inc)); modified = true; }
                            }
                        } else if (trimmed.startsWith("[ALTERAR]")) {
                            String[] p = trimmed.substring(9).trim().split("\\|", -1);
                            if (p.length >= 4) {
                                try {
                                    int id = Integer.parseInt(p[0]);
                                    // IDs are positions in the list as it was sent; an ID already
                                    // cleared by an earlier [EXCLUIR] holds null and is skipped. A
                                    // parse failure in the ID or amount abandons the line, though
                                    // a name set before the failure stays changed.
                                    if (id >= 0 && id < transactions.size()) {
                                        Transaction t = transactions.get(id);
                                        if (t != null) {
                                            t.name = p[1];
                                            t.amount = Double.parseDouble(p[2].replace(",", "."));
                                            t.isIncome = p[3].equalsIgnoreCase("RECEITA");
                                            t.updatedAt = LocalDateTime.now();
                                            modified = true;
                                        }
                                    }
                                } catch(Exception e){}
                            }
                        } else if (trimmed.startsWith("[EXCLUIR]")) {
                            try {
                                // The ID is the rest of the line after the tag, trimmed.
                                int id = Integer.parseInt(trimmed.substring(9).trim());
                                if (id >= 0 && id < transactions.size()) {
                                    // Marked as null first so the remaining IDs stay valid
                                    transactions.set(id, null);
                                    modified = true;
                                }
                            } catch(Exception e){}
                        } else {
                            // The untrimmed line is kept, so the shown message keeps the reply's
                            // own indentation.
                            cleanText.append(line).append("\n");
                        }
                    }
                    
                    // Compacts the list once all lines are handled, so every deletion takes effect
                    // together.
                    if (modified) transactions.removeIf(java.util.Objects::isNull);
                    
                    String resultMsg = cleanText.toString().trim();
                    // A reply made only of tag lines still gets a confirmation text.
                    if (resultMsg.isEmpty()) resultMsg = "Ação executada com sucesso.";
                    
                    showAiResult(resultMsg, modified);
                } else {
                    showAiResult("Erro na resposta da IA.", false);
                }
            } catch (Exception e) {
                // Any failure while building the context, calling the service or applying tags
                // ends here; changes already applied to the list stay in memory.
                com.telrolin.core.util.Log.warn("FinanceApp", "AI processing failed", e);
                showAiResult("Ops! Não consegui falar com a IA agora.", false);
            }
        });
    }

    /**
     * Replaces whatever overlay is showing, including the preloader, with an alert; OK closes it
     * and, when the AI changed data, calls refreshList to redraw and save.
     */
    private void showAiResult(String msg, boolean refresh) {
        com.telrolin.ui.widget.feedback.AlertModalWidget alert = new com.telrolin.ui.widget.feedback.AlertModalWidget();
        alert.Title = "Resultado IA";
        alert.Message = msg;
        alert.Visible = true;
        alert.onOk = () -> {
            screen.overlay = null;
            if (refresh) refreshList();
        };
        screen.overlay = alert;
    }

    /**
     * Entry point for commands arriving from outside the app; takes the same path as the toolbar
     * prompt and acts on the current tab.
     */
    @Override
    public void processAiCommand(String command) {
        startAiProcessing(command);
    }

    @Override
    public Screen getScreen() { return screen; }


    /**
     * Escape (key code 27) is consumed here: from any other tab it returns to the first one and
     * redraws, and from the first tab it closes the app.
     */
    public class EscHandler {
        public void handleInput(Input in) {
            if (in.consumeKey(27)) {
                if (currentFlowIndex > 0) {
                    currentFlowIndex = 0;
                    if (tabBar != null) tabBar.activeIndex = 0;
                    refreshList();
                } else {
                    os.exitCurrentApplication();
                }
            }
        }
    }

    /**
     * Nothing to release: data is written on every refresh rather than on shutdown.
     */
    @Override public void onDestroy() {}
}

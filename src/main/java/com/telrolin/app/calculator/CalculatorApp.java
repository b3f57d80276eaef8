/*
 * Runs a calculator whose button grid, keyboard handler and history, AI and learn views all edit a
 * few shared State fields and the history list. Button clicks and mapped key characters go through
 * handleButtonClick, which appends to the formula text and calls evaluateLive for a running
 * preview; = or Enter calls computeResult, which finishes the calculation and logs it in history.
 * Both convert display symbols with toCalcString and pass the text to a recursive evaluator that
 * splits on the rightmost top-level operator of the lowest precedence. Mode buttons, goBack and AI
 * replies swap the lower area by calling rebuildGrid, which builds from currentMode and
 * isScientific. AI requests run on the shared executor and report back by appending history
 * entries or by placing an alert overlay on the screen.
 */
package com.telrolin.app.calculator;

import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.core.util.Log;
import com.telrolin.ui.declarative.EventBus;
import com.telrolin.ui.declarative.State;
import com.telrolin.ui.declarative.UIBuilder;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.AlertModalWidget;
import com.telrolin.ui.widget.feedback.PreloaderOverlay;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;
import com.telrolin.ui.widget.navigation.WindowHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Calculator with a calculation history, an AI assistant and a learning view.
 *
 * Basic mode: digits, +, −, ×, ÷, %, ±.
 * Scientific mode adds: sin, cos, tan, log, ln, √ and parentheses.
 *
 * All arithmetic uses the internal recursive expression evaluator.
 * Dynamic result preview updates as you type.
 *
 * The header buttons switch between Calculator, History/AI and Learn modes.
 */
public class CalculatorApp implements Application, AiActionReceiver {

    /**
     * Size values passed as width and height arguments throughout the layout calls below, in place
     * of fixed pixel sizes.
     */
    private static final int FP = 0;
    private static final int AU = -1;

    private OperatingSystem os;
    private Input input;

    // ── State (observable) ──────────────────────────────────────────────────
    private final State<String> formula = new State<>("");
    /**
     * Text of the large number; it starts at "0" and is reset to "0" whenever the formula becomes
     * empty.
     */
    private final State<String> result = new State<>("0");
    /**
     * Set when = or Enter evaluates without an exception, so the next non-operator input starts a
     * new formula instead of appending to the shown result; cleared by C and by the next input.
     */
    private boolean justCalculated = false;
    /**
     * Chooses BTNS_SCI or BTNS_BASIC and the row count in buildGrid; only the Mais and Menos
     * buttons change it.
     */
    private final State<Boolean> isScientific = new State<>(false);
    private final EventBus eventBus = new EventBus();

    // ── Modes ───────────────────────────────────────────────────────────────
    private enum Mode {
        CALCULATOR, HISTORY_AI, LEARN
    }

    /**
     * Decides what buildGrid returns, whether the state subscriptions write to the labels, and
     * which input path KeyboardHandler takes.
     */
    private Mode currentMode = Mode.CALCULATOR;

    // ── History / AI state ──────────────────────────────────────────────────
    private final List<String> history = new ArrayList<>();
    private int historyScroll = 0;
    /**
     * Text of the AI box, kept in state because the history view recreates aiField on each rebuild
     * and restores its value from here.
     */
    private final State<String> aiQuery = new State<>("");
    /**
     * True from submitAiQuery until the background reply arrives; it blocks further submits and
     * makes the history view show the thinking label.
     */
    private boolean aiLoading = false;

    // ── UI members ──────────────────────────────────────────────────────────
    private Screen screen;
    private Label formulaLbl, resultLbl;
    private Button toggleBtn, learnBtn;
    private VerticalArrangement buttonGrid;
    private TextField aiField;
    private VerticalScrollArrangement learnScroll;

    /**
     * Twenty labels read row by row as 5 rows of 4; "Mais" switches to the scientific layout.
     */
    private static final String[] BTNS_BASIC = {
            "C", "±", "%", "÷", "7", "8", "9", "×",
            "4", "5", "6", "−", "1", "2", "3", "+",
            "Mais", "0", ".", "="
    };
    /**
     * Twenty-eight labels read as 7 rows of 4; "Menos" switches back to the basic layout.
     */
    private static final String[] BTNS_SCI = {
            "(", ")", "C", "÷", "sin", "cos", "tan", "×",
            "ln", "log", "√", "−", "7", "8", "9", "+",
            "4", "5", "6", "%", "1", "2", "3", "±",
            "Menos", "0", ".", "="
    };

    private enum BtnType {
        DIGIT, OPERATOR, ACTION, EQUALS, SCIENTIFIC
    }

    /**
     * Classifies a label for colors and for how handleButtonClick appends it; anything not listed,
     * including digits and ".", is DIGIT, and "^", "π" and "e" are recognised although no button
     * carries them.
     */
    private BtnType btnType(String b) {
        switch (b) {
            case "C":
            case "±":
            case "%":
            case "Mais":
            case "Menos":
                return BtnType.ACTION;
            case "÷":
            case "×":
            case "−":
            case "+":
            case "^":
                return BtnType.OPERATOR;
            case "=":
                return BtnType.EQUALS;
            case "sin":
            case "cos":
            case "tan":
            case "log":
            case "ln":
            case "√":
            case "(":
            case ")":
            case "π":
            case "e":
                return BtnType.SCIENTIFIC;
            default:
                return BtnType.DIGIT;
        }
    }

    /**
     * Only EQUALS gets the accent background and DIGIT the surface background; every other type
     * shares the glass background.
     */
    private int[] bgFor(BtnType t) {
        switch (t) {
            case ACTION:
                return Theme.BG_GLASS;
            case OPERATOR:
                return Theme.BG_GLASS;
            case EQUALS:
                return Theme.ACCENT;
            case SCIENTIFIC:
                return Theme.BG_GLASS;
            default:
                return Theme.BG_SURFACE;
        }
    }

    private int[] fgFor(BtnType t, String label) {
        // "C" is checked before the type switch so it gets red even though btnType reports it as
        // ACTION.
        if (label.equals("C"))
            return Theme.RED;
        switch (t) {
            case ACTION:
                return Theme.TEXT_SECONDARY;
            case OPERATOR:
                return Theme.ACCENT;
            case EQUALS:
                return new int[] { 255, 255, 255 };
            case SCIENTIFIC:
                return Theme.ACCENT;
            default:
                return Theme.TEXT_PRIMARY;
        }
    }

    /**
     * Resets formula, result, layout, mode and history before building, so each init starts at "0"
     * in the basic calculator layout with an empty history.
     */
    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        this.input = os.getInput();

        formula.set("");
        result.set("0");
        justCalculated = false;
        isScientific.set(false);
        currentMode = Mode.CALCULATOR;
        history.clear();
        historyScroll = 0;

        buildScreen();
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    /**
     * Shows a preloader overlay, asks the AI on the background executor, then swaps the preloader
     * for an alert with the reply; before init, when screen is null, the command is ignored.
     */
    @Override
    public void processAiCommand(String command) {
        if (screen != null) {
            PreloaderOverlay po = new PreloaderOverlay(
                    "Processando IA", "A Calculadora está processando seu pedido...");
            screen.overlay = po;

            AuroraGlobals.getExecutor().submit(() -> {
                try {
                    AiChatService ai = new AiChatService(os);
                    ai.setAnonymous(true);
                    ai.setSystemPrompt(
                            "Você é o agente da Calculadora. Responda o que você faria em resposta ao comando do usuário. Se não for possível executar agora, explique que esta integração é simulada por enquanto.");

                    AiResponse resp = ai.process(command);
                    // A null response or missing text becomes a fixed error message instead of an
                    // empty alert.
                    String text = (resp != null && resp.fullText != null) ? resp.fullText : "Erro na resposta da IA.";

                    AlertModalWidget alert = new AlertModalWidget();
                    alert.Title = "Resultado IA (Calculadora)";
                    alert.Message = text;
                    alert.Visible = true;

                    // Pressing OK clears the overlay, which returns the screen to normal input.
                    alert.onOk = () -> {
                        screen.overlay = null;
                    };
                    screen.overlay = alert;
                } catch (Exception e) {
                    Log.warn("AiAction", "AI processing failed", e);
                    // On failure the overlay is cleared so the preloader does not stay over the
                    // screen.
                    screen.overlay = null;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
    }

    // ── Build screen ────────────────────────────────────────────────────────

    private void buildScreen() {
        // Builds the whole screen: the top block with the formula and result labels and both mode
        // buttons, then the lower grid, then the keyboard handler; the display size is read once
        // here and fixes the screen size.
        int W = os.getDisplay().getWidth(), H = os.getDisplay().getHeight();

        screen = new Screen();
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width = W;
        screen.Height = H;

        // ── Display area (formula + result) ─────────────────────────────────
        formulaLbl = new Label(0, 0, 0, "");
        formulaLbl.FontSize = 16;
        formulaLbl.TextColor = Theme.TEXT_MUTED;
        formulaLbl.TextAlignment = 2;
        formulaLbl.Height = 22;

        resultLbl = new Label(0, 0, 0, "0");
        resultLbl.FontSize = 44;
        resultLbl.FontBold = true;
        resultLbl.TextColor = Theme.TEXT_PRIMARY;
        resultLbl.TextAlignment = 2;
        resultLbl.Height = 56;

        // The subscriptions write to the labels only in calculator mode; the other modes blank the
        // labels, and the toggle buttons and goBack copy the current values back when returning.
        formula.subscribe(v -> {
            if (currentMode == Mode.CALCULATOR)
                formulaLbl.Text = v;
        });
        result.subscribe(v -> {
            if (currentMode == Mode.CALCULATOR)
                resultLbl.Text = v;
        });
        // Keeps the text field in step when aiQuery changes from the keyboard handler or is
        // cleared after a reply; guarded because aiField exists only after the history view has
        // been built once.
        aiQuery.subscribe(v -> {
            if (aiField != null)
                aiField.value = v;
        });

        // ── Mode toggle buttons ─────────────────────────────────────────────
        toggleBtn = UIBuilder.button("Hist / IA", 100, 26, btn -> {
            // From calculator or learn mode this enters history/AI; from history/AI it returns to
            // the calculator, and the other button's caption is reset so only one shows "Voltar".
            currentMode = (currentMode == Mode.CALCULATOR || currentMode == Mode.LEARN) ? Mode.HISTORY_AI
                    : Mode.CALCULATOR;
            btn.Text = currentMode == Mode.HISTORY_AI ? "Voltar" : "Hist / IA";
            if (learnBtn != null)
                learnBtn.Text = "Aprender";
            formulaLbl.Text = currentMode == Mode.CALCULATOR ? formula.get() : "";
            resultLbl.Text = currentMode == Mode.CALCULATOR ? result.get() : "";
            rebuildGrid();
        });
        toggleBtn.FontSize = 12;
        toggleBtn.Shape = 1;
        UIBuilder.bg(toggleBtn, Theme.BG_SURFACE, Theme.TEXT_PRIMARY);

        // ── Learn toggle button ─────────────────────────────────────────────
        learnBtn = UIBuilder.button("Aprender", 100, 26, btn -> {
            // Mirrors the history toggle: calculator or history/AI goes to learn, learn goes back
            // to the calculator.
            currentMode = (currentMode == Mode.CALCULATOR || currentMode == Mode.HISTORY_AI) ? Mode.LEARN
                    : Mode.CALCULATOR;
            learnBtn.Text = currentMode == Mode.LEARN ? "Voltar" : "Aprender";
            if (toggleBtn != null)
                toggleBtn.Text = "Hist / IA";
            formulaLbl.Text = currentMode == Mode.CALCULATOR ? formula.get() : "";
            resultLbl.Text = currentMode == Mode.CALCULATOR ? result.get() : "";
            rebuildGrid();
        });
        learnBtn.FontSize = 12;
        learnBtn.Shape = 1;
        UIBuilder.bg(learnBtn, Theme.BG_SURFACE, Theme.TEXT_PRIMARY);

        // ── Assemble ────────────────────────────────────────────────────────
        WindowHeader header = new WindowHeader(W, "Calculadora", true);
        header.onClose = () -> os.exitCurrentApplication();

        // Status bar spacer
        Divider statusBarSpacer = new Divider(0, 0, W, 22);
        statusBarSpacer.alpha = 0;

        int navHeight = 140;
        // Top block placed at navHeight 140: a transparent spacer, the window header, and a row
        // holding the two labels and the mode buttons.
        screen.addComponent(UIBuilder.vbox(0, navHeight,
                statusBarSpacer,
                header,
                UIBuilder.bg(UIBuilder.hbox(0, 0,
                        new Divider(0, 0, 16, 0),
                        UIBuilder.align(UIBuilder.vbox(0, 0, formulaLbl, resultLbl), 2, 3),
                        new Divider(0, 0, 16, 0),
                        UIBuilder.align(UIBuilder.hbox(AU, 0, learnBtn, new Divider(0, 0, 8, 0), toggleBtn),
                                3, 1),
                        new Divider(0, 0, 16, 0)),
                        null)),
                0, navHeight);
        // The lower area is added after the top block; rebuildGrid later removes and replaces this
        // same component.
        buttonGrid = buildGrid();
        screen.addComponent(buttonGrid, 0, 0);

        // Keyboard handler on screen
        screen.inputHandlers.add(new KeyboardHandler());
    }

    /**
     * Replaces the lower area with a fresh build for the current mode; mode switches, layout
     * switches and both ends of an AI query all go through here.
     */
    private void rebuildGrid() {
        if (buttonGrid != null)
            screen.removeComponent(buttonGrid);
        buttonGrid = buildGrid();
        screen.addComponent(buttonGrid, buttonGrid.Width, buttonGrid.Height);
    }

    private VerticalArrangement buildGrid() {
        if (currentMode == Mode.HISTORY_AI) {
            return buildHistoryView();
        }
        if (currentMode == Mode.LEARN) {
            return buildLearnView();
        }
        // Row counts match the arrays, 5×4 = 20 basic and 7×4 = 28 scientific; the idx check below
        // stops early if an array is shorter.
        String[] labels = isScientific.get() ? BTNS_SCI : BTNS_BASIC;
        int cols = 4;
        int rows = isScientific.get() ? 7 : 5;

        // Padding container around the button grid
        VerticalArrangement padGrid = new VerticalArrangement();
        padGrid.Gap = 0;
        padGrid.Width = FP;
        padGrid.Height = FP;
        Divider topPad = new Divider(0, 0, 10, 8);
        topPad.alpha = 0;
        padGrid.addComponent(topPad, FP, 8);

        VerticalArrangement grid = new VerticalArrangement();
        grid.Gap = 8;
        grid.Width = FP;
        grid.Height = FP;

        for (int r = 0; r < rows; r++) {
            HorizontalArrangement row = new HorizontalArrangement();
            row.Gap = 8;
            row.AlignVertical = 2;
            row.Width = FP;
            row.Height = FP;
            Divider lPad = new Divider(0, 0, 16, 10);
            lPad.alpha = 0;
            row.addComponent(lPad, 16, FP);
            for (int c = 0; c < cols; c++) {
                // Row-major index: r = 1, c = 2 gives idx 6, which is "9" in the basic array and
                // "tan" in the scientific one.
                int idx = r * cols + c;
                if (idx >= labels.length)
                    break;
                String label = labels[idx];
                Button btn = new Button(0, 0, 0, 0, label, bgFor(btnType(label)), fgFor(btnType(label), label));
                // Labels longer than two characters (sin, Mais, Menos) get size 9, shorter ones
                // 14, and "=" is raised to 18.
                btn.FontSize = label.length() > 2 ? 9 : 14;
                if (btn.Text.equals("="))
                    btn.FontSize = 18;
                btn.Shape = 1;
                // Each lambda captures its own label, so a click passes exactly the text shown on
                // that button.
                btn.onClick = () -> handleButtonClick(label);
                row.addComponent(btn, FP, FP);
            }
            Divider rPad = new Divider(0, 0, 16, 10);
            rPad.alpha = 0;
            row.addComponent(rPad, 16, FP);
            grid.addComponent(row, FP, FP);
        }
        padGrid.addComponent(grid, FP, FP);
        Divider bPad = new Divider(0, 0, 10, 10);
        bPad.alpha = 0;
        padGrid.addComponent(bPad, FP, 10);
        return padGrid;
    }

    private VerticalArrangement buildHistoryView() {
        VerticalArrangement view = new VerticalArrangement();
        view.Width = FP;
        view.Height = FP;

        // History/AI scroll area
        VerticalScrollArrangement scroll = new VerticalScrollArrangement();
        scroll.Gap = 8;

        // An empty history still shows a placeholder line so the scroll area is not blank.
        if (history.isEmpty()) {
            Label emptyLbl = new Label(0, 0, 0, "Nenhum cálculo ainda. Faça uma conta!");
            emptyLbl.fontName = "SansSerif";
            emptyLbl.fontStyle = 0;
            emptyLbl.fontSize = 14;
            emptyLbl.color = Theme.TEXT_MUTED;
            emptyLbl.TextAlignment = 2;
            scroll.addComponent(emptyLbl, FP, 24);
        }

        for (String entry : history) {
            // submitAiQuery prefixes chat turns with "Você:" and "IA:"; every other entry is a
            // "formula = result" line from computeResult.
            boolean isIA = entry.startsWith("IA:");
            boolean isUser = entry.startsWith("Você:");
            Label lbl = new Label(0, 0, 0, entry);
            lbl.fontName = "SansSerif";
            lbl.fontStyle = 0;
            lbl.fontSize = isIA || isUser ? 16 : 18; // chat entries slightly smaller than calculations
            // User questions use the accent color; AI answers and calculation lines both use the
            // primary text color.
            lbl.color = isUser ? Theme.ACCENT
                    : (isIA ? Theme.TEXT_PRIMARY : Theme.TEXT_PRIMARY);
            // Only calculation lines get TextAlignment 2; chat lines keep the default alignment.
            if (!isIA && !isUser)
                lbl.TextAlignment = 2;
            lbl.WordWrap = true;
            lbl.disableEllipsis = true;
            scroll.addComponent(lbl, FP, AU);
        }

        view.addComponent(scroll, FP, 0);

        // AI query input box at the bottom
        aiField = new TextField(0, 0, FP, 44);
        aiField.placeholder = "Pergunte para a IA...";
        aiField.value = aiQuery.get();
        aiField.onTextChanged = text -> aiQuery.set(text);
        aiField.onEnter = this::submitAiQuery;
        aiField.onEsc = this::goBack;
        aiField.setFocused(true);
        view.addComponent(aiField, FP, 44);

        // submitAiQuery rebuilds once when it starts and once after the reply, so this label
        // appears for the wait and then disappears.
        if (aiLoading) {
            Label loadingLbl = new Label(0, 0, FP, "A IA está pensando...");
            loadingLbl.fontName = "SansSerif";
            loadingLbl.fontStyle = 2;
            loadingLbl.fontSize = 12;
            loadingLbl.color = Theme.TEXT_MUTED;
            loadingLbl.TextAlignment = 2;
            view.addComponent(loadingLbl, FP, 20);
        }

        // Auto-scroll to bottom
        scroll.scrollY = 999999;

        return view;
    }

    private VerticalArrangement buildLearnView() {
        VerticalArrangement view = new VerticalArrangement();
        view.Width = FP;
        view.Height = FP;

        learnScroll = new VerticalScrollArrangement();
        learnScroll.Gap = 16;

        HorizontalArrangement paddingRow = new HorizontalArrangement();
        paddingRow.Width = FP;
        paddingRow.Height = FP;
        paddingRow.addComponent(new Divider(0, 0, 16, 16), 16, FP);

        VerticalArrangement content = new VerticalArrangement();
        content.Gap = 8;
        content.Width = FP;
        content.Height = FP;

        // Each numbered heading is followed by one body paragraph; the first entry is the page
        // title.
        String[] lessons = {
                "📚 MATEMÁTICA BÁSICA - GUIA DE ESTUDO",
                "1. Operações Básicas",
                "Adição (+): É juntar. Subtração (-): É tirar a diferença. Multiplicação (×): É somar o mesmo número várias vezes. Divisão (÷): É repartir em partes iguais.",
                "2. A Tabuada Básica",
                "Saber a tabuada ajuda a fazer contas bem mais rápido!\n• 2x: 2, 4, 6, 8, 10, 12...\n• 3x: 3, 6, 9, 12, 15, 18...\n• 4x: 4, 8, 12, 16, 20, 24...\n• 5x: 5, 10, 15, 20, 25, 30...\nDica Mágica do 9x: Os números do resultado sempre somam 9! (Ex: 9x2 = 18 → 1+8=9)",
                "3. Ordem das Operações (PEMDAS)",
                "Lembre-se da regra de ouro: primeiro resolva o que está entre (Parênteses). Depois, Multiplicação e Divisão. Por último, Adição e Subtração.",
                "4. Frações e Decimais",
                "Uma fração é um pedaço de um todo. 1/2 significa a metade de algo (0,5). 1/4 é a metade da metade (0,25).",
                "5. Porcentagem (%)",
                "Porcentagem significa 'por cem'. 50% é a metade. Para achar 10% de um número, basta dividir por 10. Para achar 20%, ache 10% e dobre!",
                "6. Números Negativos",
                "Pense neles como dinheiro. Se você tem 5 reais (+5) e gasta 8 reais (-8), fica devendo 3 reais (-3)."
        };

        for (int i = 0; i < lessons.length; i++) {
            Label lbl = new Label(0, 0, FP, lessons[i]);
            lbl.fontName = "SansSerif";
            lbl.WordWrap = true;
            lbl.disableEllipsis = true;

            // A heading is the first entry or one starting with a digit and a dot, e.g. "3. Ordem
            // das Operações (PEMDAS)"; it is bold in the accent color with a 12-high spacer added
            // above it.
            if (i == 0 || lessons[i].matches("^[0-9]\\..*")) {
                lbl.fontStyle = 1; // Bold
                lbl.fontSize = i == 0 ? 18 : 16;
                lbl.color = Theme.ACCENT;
                content.addComponent(new Divider(0, 0, 10, 12), FP, 12);
            } else {
                lbl.fontStyle = 0; // Regular
                lbl.fontSize = 14;
                lbl.color = Theme.TEXT_PRIMARY;
            }

            content.addComponent(lbl, FP, AU);
        }

        learnScroll.addComponent(content, FP, AU);
        learnScroll.addComponent(new Divider(0, 0, 10, 24), FP, 24);

        paddingRow.addComponent(learnScroll, FP, FP);
        paddingRow.addComponent(new Divider(0, 0, 16, 16), 16, FP);

        view.addComponent(paddingRow, FP, FP);
        return view;
    }

    // ── AI query ────────────────────────────────────────────────────────────

    private void submitAiQuery() {
        // Trimmed question; an empty question or one sent while a reply is pending is ignored.
        String q = aiQuery.get().trim();
        if (q.isEmpty() || aiLoading)
            return;
        // Loading is set and the view rebuilt before the background call, so the thinking label
        // shows and a repeated Enter returns at the guard above.
        aiLoading = true;
        rebuildGrid();

        // Build conversation context from history
        StringBuilder ctx = new StringBuilder("Histórico de cálculos recentes:\n");
        for (String h : history)
            ctx.append(h).append('\n');

        // Run AI call on the background executor
        final String question = q;
        AuroraGlobals.getExecutor().submit(() -> {
            String answer;
            try {
                AiChatService ai = new AiChatService(os);
                ai.setAnonymous(true);
                ai.setSystemPrompt("Você é um assistente de matemática dentro de uma calculadora. " +
                        "Responda de forma curta e clara em português.\n" + ctx);
                AiResponse resp = ai.process(question);
                // A missing or empty reply becomes a fixed message; a real reply is trimmed.
                answer = (resp != null && resp.fullText != null && !resp.fullText.isEmpty())
                        ? resp.fullText.trim()
                        : "Não consegui responder agora.";
            } catch (Exception e) {
                Log.warn("CalculatorApp", "AI query failed", e);
                answer = "Ops! Não consegui falar com a IA agora. Tente de novo.";
            }
            // Question and answer are both appended even when the call failed, then the box is
            // cleared, loading ends and the view is rebuilt to show them.
            history.add("Você: " + question);
            history.add("IA: " + answer);
            aiQuery.set("");
            aiLoading = false;
            rebuildGrid();
        });
    }

    // ── Navigation ─────────────────────────────────────────────────────────

    private void goBack() {
        // Called by Esc in every mode and by the AI field: outside calculator mode it returns to
        // the calculator, restoring captions and label text; in calculator mode it exits the app.
        if (currentMode != Mode.CALCULATOR) {
            currentMode = Mode.CALCULATOR;
            if (toggleBtn != null)
                toggleBtn.Text = "Hist / IA";
            if (learnBtn != null)
                learnBtn.Text = "Aprender";
            formulaLbl.Text = formula.get();
            resultLbl.Text = result.get();
            rebuildGrid();
        } else {
            os.exitCurrentApplication();
        }
    }

    // ── Calculator logic ────────────────────────────────────────────────────

    private void handleButtonClick(String b) {
        // Reads the current formula, edits it per label and writes it back at the end; "=", "Mais"
        // and "Menos" return early because they do their own updates.
        String f = formula.get();
        String res = result.get();

        switch (b) {
            case "C":
                f = "";
                res = "0";
                justCalculated = false;
                break;
            // computeResult sets both formula and result itself, so the write-back below is
            // skipped.
            case "=":
                computeResult();
                return;
            case "±":
                // Toggles a leading minus on the whole formula: "5+3" becomes "-5+3", which
                // evaluates to -5 + 3 = -2, and pressing again restores "5+3".
                if (!f.isEmpty()) {
                    if (f.startsWith("-"))
                        f = f.substring(1);
                    else
                        f = "-" + f;
                    evaluateLive(f);
                }
                break;
            case "Mais":
                isScientific.set(true);
                rebuildGrid();
                return;
            case "Menos":
                isScientific.set(false);
                rebuildGrid();
                return;
            default:
                // After a finished calculation an operator continues from the result ("12" then
                // "×" gives "12×"), while any other input starts a new formula.
                if (justCalculated) {
                    if (btnType(b) != BtnType.OPERATOR)
                        f = "";
                    justCalculated = false;
                }
                // sin, cos, tan, ln and log are appended with an opening parenthesis, e.g. "sin"
                // becomes "sin("; √ gets its own branch for the same effect, and the closing ")"
                // comes from the user.
                if (btnType(b) == BtnType.SCIENTIFIC && !b.equals("(") && !b.equals(")") && !b.equals("π")
                        && !b.equals("e") && !b.equals("√")) {
                    f = f + b + "(";
                } else if (b.equals("√")) {
                    f = f + "√(";
                } else {
                    f = f + b;
                }
                evaluateLive(f);
                break;
        }
        // An empty formula, e.g. after C, always resets the result to "0".
        formula.set(f);
        if (f.isEmpty())
            result.set("0");
    }

    /**
     * Live preview: an exception, NaN or infinity leaves the previous result shown. "5+" shows 5
     * because the empty right side evaluates to 0, while "sin(" fails in parseDouble and keeps the
     * old value.
     */
    private void evaluateLive(String f) {
        try {
            double r = evaluate(toCalcString(f));
            if (!Double.isNaN(r) && !Double.isInfinite(r)) {
                result.set(formatNumber(r));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * An empty formula does nothing. On success the formula is replaced by the result text, and
     * only finite results are logged as "formula = result": "1÷0" becomes "1/0", evaluates to
     * infinity and shows "Infinito" unlogged, and √ of a negative gives NaN and shows "Ops!". On
     * an exception the result is "Ops!" and the formula stays.
     */
    private void computeResult() {
        String f = formula.get();
        if (f.isEmpty())
            return;
        String r = result.get();
        try {
            double v = evaluate(toCalcString(f));
            if (Double.isNaN(v))
                r = "Ops!";
            else if (Double.isInfinite(v))
                r = "Infinito";
            else {
                r = formatNumber(v);
                history.add(f + " = " + r);
            }
            f = r;
            justCalculated = true;
        } catch (Exception e) {
            Log.warn("CalculatorApp", "Eval: " + f, e);
            r = "Ops!";
        }
        formula.set(f);
        result.set(r);
    }

    /**
     * Turns display symbols into the ASCII operators the evaluator splits on and inserts the
     * digits of Math.PI and Math.E, e.g. "2×π" becomes "2*3.141592653589793"; only lowercase e is
     * replaced, so an exponent "E" from formatNumber survives.
     */
    private String toCalcString(String s) {
        return s.replace("÷", "/").replace("×", "*").replace("−", "-")
                .replace("π", String.valueOf(Math.PI)).replace("e", String.valueOf(Math.E));
    }

    /**
     * Whole values print without decimals, 6.0 gives "6". Otherwise String.valueOf is used unless
     * it is over 12 characters: 1/3 gives "0.3333333333333333" (18 characters), so %.8G yields
     * "0.33333333". Locale.ROOT keeps the dot separator, and "E+" is shortened to "E" because the
     * evaluator splits on a "+" but skips a "-" after E.
     */
    private String formatNumber(double v) {
        if (v == (long) v)
            return String.format("%d", (long) v);
        String s = String.valueOf(v);
        return s.length() > 12 ? String.format(Locale.ROOT, "%.8G", v).replace("E+", "E") : s;
    }

    // ── Keyboard handler ────────────────────────────────────────────────────

    public class KeyboardHandler {
        /**
         * Dispatches on the mode: history/AI has its own handler, and learn mode reacts only to
         * key 27 by going back.
         */
        public void handleInput(Input in) {
            if (currentMode == Mode.HISTORY_AI) {
                handleAiInput(in);
                return;
            }
            if (currentMode == Mode.LEARN) {
                if (in.consumeKey(27))
                    goBack();
                return;
            }

            int key;
            // Key codes are drained before typed characters: 27 goes back and stops, 8 deletes one
            // character, and 10 runs computeResult.
            while ((key = in.getNextKey()) != 0) {
                if (key == 27) {
                    goBack();
                    return;
                }
                // Deleting one character re-evaluates the rest: "12+3" becomes "12+" with preview
                // 12, "sin(" becomes "sin", and an empty formula shows "0".
                if (key == 8) {
                    String f = formula.get();
                    if (!f.isEmpty())
                        f = f.substring(0, f.length() - 1);
                    formula.set(f);
                    if (f.isEmpty())
                        result.set("0");
                    else
                        evaluateLive(f);
                }
                if (key == 10)
                    computeResult();
            }
            char c;
            while ((c = in.getNextChar()) != '\0') {
                // '\b' and 127 are skipped too, since deletion is already handled through key 8.
                if (c == '\n' || c == '\r' || c == '\b' || c == 127) {
                    continue; // Enter já calculou pela tecla (10)
                }
                // Only printable characters reach mapKeyChar.
                if (c >= ' ' && c != 127 && !Character.isISOControl(c))
                    mapKeyChar(c);
            }
        }

        /**
         * Edits aiQuery instead of the formula: key 8 deletes its last character, and key 10 or a
         * '\n'/'\r' character submits; if both arrive for one Enter, the second submit returns
         * early because aiLoading is already set.
         */
        private void handleAiInput(Input in) {
            int key;
            while ((key = in.getNextKey()) != 0) {
                if (key == 27) {
                    goBack();
                    return;
                }
                if (key == 8) {
                    String q = aiQuery.get();
                    if (!q.isEmpty())
                        aiQuery.set(q.substring(0, q.length() - 1));
                }
                if (key == 10)
                    submitAiQuery();
            }
            // Typed characters
            char c;
            while ((c = in.getNextChar()) != '\0') {
                if (c == '\n' || c == '\r') {
                    submitAiQuery();
                    continue;
                }
                if (c >= ' ' && c != 127 && !Character.isISOControl(c)) {
                    aiQuery.set(aiQuery.get() + c);
                }
            }
        }

        /**
         * Maps ASCII operators to the same symbols the buttons use, so keyboard and buttons build
         * identical formula text; letters are ignored, so function names come only from the
         * buttons.
         */
        private void mapKeyChar(char c) {
            switch (c) {
                case '/':
                    handleButtonClick("÷");
                    break;
                case '*':
                    handleButtonClick("×");
                    break;
                case '-':
                    handleButtonClick("−");
                    break;
                case '%':
                    handleButtonClick("%");
                    break;
                case '(':
                    handleButtonClick("(");
                    break;
                case ')':
                    handleButtonClick(")");
                    break;
                case '.':
                    handleButtonClick(".");
                    break;
                case '+':
                    handleButtonClick("+");
                    break;
                default:
                    if (c >= '0' && c <= '9')
                        handleButtonClick(String.valueOf(c));
            }
        }
    }

    // ── Recursive expression evaluator ──────────────────────────────────────

    private double evaluate(String s) {
        // Empty text evaluates to 0, which is what makes a trailing operator like "5+" usable in
        // the live preview.
        s = s.trim();
        if (s.isEmpty())
            return 0;

        // Addition and subtraction (lowest precedence)
        int depth = 0, lastAdd = -1, lastSub = -1;
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (c == ')')
                depth++;
            else if (c == '(')
                depth--;
            else if (depth == 0) {
                // i > 0 keeps a leading sign from splitting, so "-5" reaches parseDouble. A minus
                // right after another operator is a sign too: "3*-2" does not split here, and the
                // multiplication step gives 3 * evaluate("-2") = -6.
                if (c == '+' && i > 0) {
                    lastAdd = i;
                    break;
                }
                // A minus right after an exponent marker belongs to the number (e.g. 1.0E-5)
                if (c == '-' && i > 0 && Character.toLowerCase(s.charAt(i - 1)) != 'e'
                        && "*/+-^".indexOf(s.charAt(i - 1)) < 0) {
                    lastSub = i;
                    break;
                }
            }
        }
        // The scan stops at its first match, so at most one of lastAdd and lastSub is set; split
        // stays -1 when neither is found.
        int split = -1;
        if (lastAdd >= 0 && lastSub >= 0)
            split = Math.max(lastAdd, lastSub);
        else if (lastAdd >= 0)
            split = lastAdd;
        else if (lastSub >= 0)
            split = lastSub;
        // "2+3*4" splits at index 1 into 2 + evaluate("3*4") = 14, which is why + and - are
        // handled before * and /.
        if (split > 0) {
            double l = evaluate(s.substring(0, split)), r = evaluate(s.substring(split + 1));
            return s.charAt(split) == '+' ? l + r : l - r;
        }

        // Multiplication and division
        depth = 0;
        int lastMul = -1, lastDiv = -1;
        // This scan does not stop early: it keeps the rightmost * and the rightmost /, and the
        // larger index wins. "8/4*2" splits at the * into (8/4)*2 = 4, and "(1+2)*3" splits
        // outside the parentheses into 3*3 = 9.
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (c == ')')
                depth++;
            else if (c == '(')
                depth--;
            else if (depth == 0) {
                if (c == '*' && lastMul < 0)
                    lastMul = i;
                if (c == '/' && lastDiv < 0)
                    lastDiv = i;
            }
        }
        split = -1;
        if (lastMul >= 0 && lastDiv >= 0)
            split = Math.max(lastMul, lastDiv);
        else if (lastMul >= 0)
            split = lastMul;
        else if (lastDiv >= 0)
            split = lastDiv;
        if (split > 0) {
            double l = evaluate(s.substring(0, split)), r = evaluate(s.substring(split + 1));
            // Dividing by zero yields infinity or NaN as double arithmetic does, with no
            // exception; computeResult and evaluateLive check for those values.
            return s.charAt(split) == '*' ? l * r : l / r;
        }

        // Exponent
        int pow = s.lastIndexOf('^');
        if (pow > 0)
            return Math.pow(evaluate(s.substring(0, pow)), evaluate(s.substring(pow + 1)));

        // Postfix %
        if (s.endsWith("%"))
            return evaluate(s.substring(0, s.length() - 1)) / 100.0;

        // Scientific functions
        if (s.startsWith("sin(") && s.endsWith(")"))
            return Math.sin(Math.toRadians(evaluate(s.substring(4, s.length() - 1))));
        if (s.startsWith("cos(") && s.endsWith(")"))
            return Math.cos(Math.toRadians(evaluate(s.substring(4, s.length() - 1))));
        if (s.startsWith("tan(") && s.endsWith(")"))
            return Math.tan(Math.toRadians(evaluate(s.substring(4, s.length() - 1))));
        // log is base 10 and ln is natural; the √ branch cuts two characters because "√(" is two
        // characters long.
        if (s.startsWith("log(") && s.endsWith(")"))
            return Math.log10(evaluate(s.substring(4, s.length() - 1)));
        if (s.startsWith("ln(") && s.endsWith(")"))
            return Math.log(evaluate(s.substring(3, s.length() - 1)));
        if (s.startsWith("√(") && s.endsWith(")"))
            return Math.sqrt(evaluate(s.substring(2, s.length() - 1)));

        // Parentheses
        if (s.startsWith("(") && s.endsWith(")"))
            return evaluate(s.substring(1, s.length() - 1));

        // Whatever is left must be a number; parseDouble throws NumberFormatException on partial
        // input such as "sin(", and evaluateLive and computeResult both catch it.
        return Double.parseDouble(s);
    }

}

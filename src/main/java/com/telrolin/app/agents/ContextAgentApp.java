/*
 * Runs one round of an instructor-style agent as a three-step wizard: a background task reads the
 * agent's saved memory, asks the AI service for a lesson and a question, and splits the reply into
 * aiSummary and aiQuestion. The wizard screens then show the lesson, the question and an answer
 * box, each built fresh and swapped into the screen field that getScreen returns. Submitting a
 * non-blank answer starts a second background task that asks the AI for a rewritten memory, saves
 * it and appends a history line. The fields memoryText, aiSummary, aiQuestion and
 * currentUserAnswer carry state between these steps, so startStep1 must finish before startStep2
 * uses them.
 */
package com.telrolin.app.agents;

import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.ChatBubble;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.PreloaderOverlay;
import com.telrolin.ui.widget.feedback.StepperDots;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextArea;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;
import com.telrolin.ui.widget.navigation.AppTopBar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextAgentApp implements Application {
    private OperatingSystem os;
    private AgentsApp.CustomAgent agent;
    private Screen screen;

    /**
     * Trimmed content of memory.txt, or the placeholder text when the file is missing, unreadable
     * or blank; it is sent back to the AI in both prompts.
     */
    private String memoryText = "";
    /**
     * Lesson and question parsed from the first AI reply; shown in wizard steps one and two and
     * quoted again in the memory-update prompt and the history line.
     */
    private String aiSummary = "";
    private String aiQuestion = "";

    /**
     * Builds the blank base screen first so the preloader overlay set by startStep1 has a screen
     * to sit on; the wizard appears only when the background task finishes.
     */
    public ContextAgentApp(OperatingSystem os, AgentsApp.CustomAgent agent) {
        this.os = os;
        this.agent = agent;
        initScreen();
        startStep1();
    }

    private void initScreen() {
        screen = new Screen();
        screen.Width = os.getDisplay().getWidth();
        screen.Height = os.getDisplay().getHeight();
        screen.BackgroundColor = Theme.BG_BASE;
        screen.TitleVisible = false;
    }

    private void startStep1() {
        // The overlay stays on this base screen until the task clears it; the work runs on the
        // shared executor so the AI call does not block the caller.
        screen.overlay = new PreloaderOverlay("Analisando Contexto", "Lendo memória e gerando pergunta...");
        AuroraGlobals.getExecutor().submit(() -> {
            // LER MEMORIA EXISTENTE
            String safeName = agent.name.replaceAll("[\\\\/:*?\\\"<>|]", "_");
            String agentFolder = "USUARIO/Agentes/" + safeName;
            os.getStorage().createDirectory(agentFolder);

            StringBuilder sb = new StringBuilder();
            // A null stream and any read exception both leave sb empty, which then turns into the
            // placeholder below, so a first run with no file still gets a prompt.
            try (InputStream is = os.getStorage().readFile(agentFolder + "/memory.txt")) {
                if (is != null) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null)
                        sb.append(line).append("\n");
                }
            } catch (Exception e) {
            }
            memoryText = sb.toString().trim();
            if (memoryText.isEmpty())
                memoryText = "[Memória Vazia]";

            AiChatService ai = new AiChatService(os);
            ai.setAnonymous(true);

            // The prompt asks for the exact Lição: and Pergunta: labels that the parsing below
            // looks for first.
            String prompt1 = agent.prompt
                    + "\n\n[MEMÓRIA ATUAL (Seu estado e progresso)]\n" + memoryText
                    + "\n\n[INSTRUÇÃO DO SISTEMA]\n"
                    + "Como um instrutor/professor, sua prioridade é CONTINUAR A TAREFA principal. "
                    + "Primeiro, analise a memória e RESPONDA adequadamente à última interação/resposta do usuário (elogie, corrija ou tire dúvidas). "
                    + "Em seguida, NÃO REPITA assuntos já ensinados e avance introduzindo conteúdo NOVO. Responda OBRIGATORIAMENTE no formato exato:\n"
                    + "Lição: [Sua resposta ao usuário + Novo conteúdo da tarefa]\n"
                    + "Pergunta: [Sua nova pergunta prática para o usuário responder]";

            AiResponse resp = ai.process(prompt1);
            // A null response or null text becomes an empty string, which falls through to the
            // default-question branch below.
            String aiResponse = (resp != null && resp.fullText != null) ? resp.fullText : "";

            // Extrai as partes
            String cleaned = aiResponse.replace("*", "").replace("#", "");
            // Asterisks and hashes are stripped first so markdown such as **Pergunta:** still
            // matches; the label match ignores case and allows spaces before the colon. Example:
            // "Lição: verbos\nPergunta: Qual o passado de go?" gives question "Qual o passado de
            // go?" and summary "verbos".
            Matcher pm = Pattern.compile("(?i)pergunta\\s*:").matcher(cleaned);
            if (pm.find()) {
                String before = cleaned.substring(0, pm.start());
                aiQuestion = cleaned.substring(pm.end()).trim();
                // The lesson label accepts both ç/c and ã/a spellings; if it is missing,
                // everything before the question label becomes the lesson.
                Matcher lm = Pattern.compile("(?i)li[çc][ãa]o\\s*:").matcher(before);
                aiSummary = lm.find() ? before.substring(lm.end()).trim() : before.trim();
                if (aiSummary.isEmpty())
                    aiSummary = "Lição indisponível.";
            } else {
                // Without a question label, the reply is split at its last blank line, or at its
                // last newline if there is none. Example: "Texto\n\nQual é?" splits into summary
                // "Texto" and question "Qual é?"; a reply with no newline, or whose last part has
                // no question mark, is kept whole as the summary with a fixed question.
                int lastSplit = cleaned.lastIndexOf("\n\n");
                if (lastSplit == -1)
                    lastSplit = cleaned.lastIndexOf("\n");
                String lastParagraph = (lastSplit != -1) ? cleaned.substring(lastSplit).trim() : "";
                if (lastSplit != -1 && lastParagraph.contains("?")) {
                    aiSummary = cleaned.substring(0, lastSplit).trim();
                    aiQuestion = lastParagraph;
                } else {
                    aiSummary = cleaned.trim();
                    aiQuestion = "Podemos prosseguir?";
                }
                // A lesson label may still lead the summary in this branch, so it is cut off here
                // too.
                Matcher lm = Pattern.compile("(?i)li[çc][ãa]o\\s*:").matcher(aiSummary);
                if (lm.find())
                    aiSummary = aiSummary.substring(lm.end()).trim();
            }

            // Clears the overlay on the base screen; buildWizardStep1 then replaces the screen
            // field with a new one.
            screen.overlay = null;
            buildInteractiveUI();
        });
    }

    /**
     * Answer typed in step three, kept across navigation so that going back to the question and
     * forward again refills the text area; cleared after each submitted round.
     */
    private String currentUserAnswer = "";

    private void buildInteractiveUI() {
        buildWizardStep1();
    }

    /**
     * Adds a 20-pixel spacer, a 40-pixel row holding the progress dots and a 16-pixel spacer; step
     * is zero-based, 0 for Lição, 1 for Pergunta, 2 for Resposta.
     */
    private void addStepperDots(VerticalScrollArrangement scroll, int step, int W) {
        scroll.addComponent(new Label(), 0, 20); // Padding top
        Widget stepperWrapper = new Widget() {
            public int Left;
            public int Top;
            public int Width;
            public int Height;
            StepperDots stepper = new StepperDots(W / 2, 20, new String[] { "Lição", "Pergunta", "Resposta" });

            @Override
            public void render(Display d) {
                // Position and current step are pushed into the dots on every render, centering
                // them inside this wrapper's bounds.
                stepper.currentStep = step;
                stepper.cx = Left + Width / 2;
                stepper.y = Top + Height / 2;
                stepper.render(d);
            }

            // Returning false keeps the dots out of hit-testing, and handleInput ignores all
            // input.
            public boolean contains(int mx, int my) {
                return false;
            }

            @Override
            public void handleInput(Input in) {
            }
        };
        scroll.addComponent(stepperWrapper, 0, 40);
        scroll.addComponent(new Label(), 0, 16); // Padding bottom
    }

    /**
     * Step one shows the lesson; its back arrow and Cancelar both close the app, and Avançar moves
     * to step two.
     */
    private void buildWizardStep1() {
        int W = screen.Width, H = screen.Height;
        int[] white = { 255, 255, 255 };
        Screen s = new Screen();
        s.Width = W;
        s.Height = H;
        s.BackgroundColor = Theme.BG_BASE;
        s.TitleVisible = false;

        AppTopBar bar = new AppTopBar(0, 0, W, 54);
        bar.title = "Instrutor: " + agent.name;
        bar.showBack = true;
        bar.onBack = () -> os.exitCurrentApplication();
        s.addComponent(bar, 0, 54);

        int bottomH = 56;
        // The scroll area fills what the 54-pixel top bar and 56-pixel button row leave; on an
        // 800-pixel-high display it is 800 - 54 - 56 = 690 pixels.
        VerticalScrollArrangement scroll = new VerticalScrollArrangement(0, 0, W, H - 54 - bottomH);

        addStepperDots(scroll, 0, W);

        // Step 1: Summary
        ChatBubble summaryBubble = new ChatBubble(16, 0, W - 32,
                "Reflexões, Ensinamentos & Dicas:\n\n" + aiSummary, false);
        // The bubble's height is measured against the display first so the row and its scroll slot
        // match the wrapped text.
        int sh = summaryBubble.height(os.getDisplay());

        HorizontalArrangement row1 = new HorizontalArrangement(0, 0, W, sh);
        // The 16-pixel labels on both sides act as margins, matching the bubble's width of W - 32.
        row1.addComponent(new Label(), 16, 1);
        row1.addComponent(summaryBubble, 0, sh);
        row1.addComponent(new Label(), 16, 1);
        scroll.addComponent(row1, 0, sh);

        scroll.addComponent(new Label(), 0, 32);
        s.addComponent(scroll, 0, H - 54 - bottomH);

        Button cancelBtn = new Button(0, 0, 100, 36, "Cancelar", new int[] { 55, 55, 60 }, white);
        cancelBtn.Shape = 1;
        cancelBtn.onClick = () -> os.exitCurrentApplication();

        Button nextBtn = new Button(0, 0, 100, 36, "Avançar", Theme.ACCENT, white);
        nextBtn.Shape = 1;
        nextBtn.onClick = () -> buildWizardStep2();

        HorizontalArrangement rowBtn = new HorizontalArrangement(0, 0, W, bottomH);
        // Spacer labels separate the two buttons, each 100 by 36 pixels.
        rowBtn.addComponent(new Label(), 0, 1);
        rowBtn.addComponent(cancelBtn, 100, 36);
        rowBtn.addComponent(new Label(), 16, 1);
        rowBtn.addComponent(nextBtn, 100, 36);
        rowBtn.addComponent(new Label(), 16, 1);
        s.addComponent(rowBtn, 0, bottomH);

        // Step1Handler lets keys do what the buttons do; assigning screen last swaps the whole
        // step in at once.
        s.inputHandlers.add(new Step1Handler());
        screen = s;
    }

    /**
     * Step two shows the question; back returns to step one, rebuilt from the same aiSummary, and
     * Avançar opens the answer step.
     */
    private void buildWizardStep2() {
        int W = screen.Width, H = screen.Height;
        int[] white = { 255, 255, 255 };
        Screen s = new Screen();
        s.Width = W;
        s.Height = H;
        s.BackgroundColor = Theme.BG_BASE;
        s.TitleVisible = false;

        AppTopBar bar = new AppTopBar(0, 0, W, 54);
        bar.title = "Instrutor: " + agent.name;
        bar.showBack = true;
        bar.onBack = () -> buildWizardStep1();
        s.addComponent(bar, 0, 54);

        int bottomH = 56;
        VerticalScrollArrangement scroll = new VerticalScrollArrangement(0, 0, W, H - 54 - bottomH);

        addStepperDots(scroll, 1, W);

        // Step 2: Question
        ChatBubble questionBubble = new ChatBubble(16, 0, W - 32, "Pergunta:\n\n" + aiQuestion, false);
        int qh = questionBubble.height(os.getDisplay());

        HorizontalArrangement row2 = new HorizontalArrangement(0, 0, W, qh);
        row2.addComponent(new Label(), 16, 1);
        row2.addComponent(questionBubble, 0, qh);
        row2.addComponent(new Label(), 16, 1);
        scroll.addComponent(row2, 0, qh);

        scroll.addComponent(new Label(), 0, 32);
        s.addComponent(scroll, 0, H - 54 - bottomH);

        Button backBtn = new Button(0, 0, 100, 36, "Voltar", new int[] { 55, 55, 60 }, white);
        backBtn.Shape = 1;
        backBtn.onClick = () -> buildWizardStep1();

        Button nextBtn = new Button(0, 0, 100, 36, "Avançar", Theme.ACCENT, white);
        nextBtn.Shape = 1;
        nextBtn.onClick = () -> buildWizardStep3();

        HorizontalArrangement rowBtn = new HorizontalArrangement(0, 0, W, bottomH);
        rowBtn.addComponent(new Label(), 0, 1);
        rowBtn.addComponent(backBtn, 100, 36);
        rowBtn.addComponent(new Label(), 16, 1);
        rowBtn.addComponent(nextBtn, 100, 36);
        rowBtn.addComponent(new Label(), 16, 1);
        s.addComponent(rowBtn, 0, bottomH);

        s.inputHandlers.add(new Step2Handler());
        screen = s;
    }

    /**
     * Step three holds the answer box; every path away from it copies the text into
     * currentUserAnswer first, so rebuilding this step later restores it.
     */
    private void buildWizardStep3() {
        int W = screen.Width, H = screen.Height;
        int[] white = { 255, 255, 255 };
        Screen s = new Screen();
        s.Width = W;
        s.Height = H;
        s.BackgroundColor = Theme.BG_BASE;
        s.TitleVisible = false;

        TextArea answerArea = new TextArea(0, 0, W - 32, 120);
        answerArea.placeholder = "Digite aqui...";
        // Prefills with the saved answer, which is empty on the first visit of each round.
        answerArea.value = currentUserAnswer;

        AppTopBar bar = new AppTopBar(0, 0, W, 54);
        bar.title = "Instrutor: " + agent.name;
        bar.showBack = true;
        bar.onBack = () -> {
            currentUserAnswer = answerArea.value;
            buildWizardStep2();
        };
        s.addComponent(bar, 0, 54);

        int bottomH = 56;
        VerticalScrollArrangement scroll = new VerticalScrollArrangement(0, 0, W, H - 54 - bottomH);

        addStepperDots(scroll, 2, W);

        // Step 3: Answer
        Label l = new Label();
        l.Text = "Sua Resposta:";
        l.color = Theme.TEXT_MUTED;
        l.fontSize = 14;
        HorizontalArrangement row3 = new HorizontalArrangement(0, 0, W, 20);
        row3.addComponent(new Label(), 16, 1);
        row3.addComponent(l, 0, 20);
        scroll.addComponent(row3, 0, 20);

        scroll.addComponent(new Label(), 0, 4); // small spacing

        HorizontalArrangement row4 = new HorizontalArrangement(0, 0, W, 120);
        row4.addComponent(new Label(), 16, 1);
        row4.addComponent(answerArea, 0, 120);
        row4.addComponent(new Label(), 16, 1);
        scroll.addComponent(row4, 0, 120);

        scroll.addComponent(new Label(), 0, 32);
        s.addComponent(scroll, 0, H - 54 - bottomH);

        Button backBtn = new Button(0, 0, 100, 36, "Voltar", new int[] { 55, 55, 60 }, white);
        backBtn.Shape = 1;
        backBtn.onClick = () -> {
            currentUserAnswer = answerArea.value;
            buildWizardStep2();
        };

        Button sendBtn = new Button(0, 0, 100, 36, "Concluir", Theme.ACCENT, white);
        sendBtn.Shape = 1;
        // Blank or whitespace-only text shows a notice and stays on this step; otherwise the
        // trimmed answer starts the memory update.
        sendBtn.onClick = () -> {
            currentUserAnswer = answerArea.value;
            if (!currentUserAnswer.trim().isEmpty()) {
                startStep2(currentUserAnswer.trim());
            } else {
                os.showNotification("Escreva uma resposta antes de continuar.");
            }
        };

        HorizontalArrangement rowBtn = new HorizontalArrangement(0, 0, W, bottomH);
        rowBtn.addComponent(new Label(), 0, 1);
        rowBtn.addComponent(backBtn, 100, 36);
        rowBtn.addComponent(new Label(), 16, 1);
        rowBtn.addComponent(sendBtn, 100, 36);
        rowBtn.addComponent(new Label(), 16, 1);
        s.addComponent(rowBtn, 0, bottomH);

        // The handler gets this exact TextArea so it can read its focus and value.
        s.inputHandlers.add(new Step3Handler(answerArea));
        screen = s;
    }

    /**
     * Second half of a round: sends the previous memory, lesson, question and answer to the AI and
     * asks for one replacement memory text.
     */
    private void startStep2(String userAnswer) {
        screen.overlay = new PreloaderOverlay("Processando", "Atualizando memória do agente...");
        AuroraGlobals.getExecutor().submit(() -> {
            AiChatService ai = new AiChatService(os);
            ai.setAnonymous(true);
            String prompt2 = agent.prompt + "\n\n[MEMÓRIA ANTERIOR]\n" + memoryText
                    + "\n\n[ENSINAMENTO DADO]\n" + aiSummary
                    + "\n\n[PERGUNTA FEITA AO USUÁRIO]\n" + aiQuestion
                    + "\n\n[RESPOSTA DO USUÁRIO]\n" + userAnswer
                    + "\n\n[INSTRUÇÃO DO SISTEMA]\n"
                    + "Com base na memória anterior, no ensinamento dado, na pergunta e na resposta do usuário, gere um NOVO CONTEXTO DE MEMÓRIA ATUALIZADO. "
                    + "A memória deve ser um resumo consolidado do que já foi feito, LISTANDO EXATAMENTE QUAIS tópicos/palavras já foram abordados (para não repeti-los), "
                    + "AVALIANDO E REGISTRANDO o nível de aprendizado atual do usuário (iniciante, intermediário, avançado, etc) baseado em suas respostas, "
                    + "e de onde a tarefa parou. Retorne APENAS o texto do resumo da memória, sem introduções, sem usar diálogos e sem formatações (ex: sem usar markdown ou tópicos).";

            AiResponse resp = ai.process(prompt2);
            // An empty reply skips both writes, so memory.txt keeps its previous content, but the
            // success notice below still shows.
            String newMemory = (resp != null && resp.fullText != null) ? resp.fullText.trim() : "";

            if (!newMemory.isEmpty()) {
                String safeName = agent.name.replaceAll("[\\\\/:*?\\\"<>|]", "_");
                String agentFolder = "USUARIO/Agentes/" + safeName;
                
                // The memory file is written with the flag false and the history file with true;
                // exceptions in either write are caught and dropped, and the flow continues.
                try(OutputStream out = os.getStorage().writeFile(agentFolder + "/memory.txt", false)){
                    if(out != null) out.write(newMemory.getBytes("UTF-8"));
                } catch(Exception e) {}

                // Newlines in the lesson, question and answer become spaces so each round adds one
                // line; for example, "ok\nsim" is written as "ok sim". The line starts with an
                // [UNREAD] tag and a dd/MM/yyyy HH:mm:ss timestamp.
                String historyLine = "[UNREAD] " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " - [CONTEXTO] Memória atualizada. Lição: " + aiSummary.replace("\n", " ") + " | Pergunta: " + aiQuestion.replace("\n", " ") + " | Resposta: " + userAnswer.replace("\n", " ") + "\n";
                // History goes to a per-agent file keyed by agent.id, not by the sanitized name
                // used for the memory folder.
                try(OutputStream out = os.getStorage().writeFile("SYS.H/AppData/Agents/history_" + agent.id + ".txt", true)){
                    if(out != null) out.write(historyLine.getBytes("UTF-8"));
                } catch(Exception e) {}
            }
            os.showNotification("Memória do agente atualizada!");
            // Reset so the next round's answer box starts empty.
            currentUserAnswer = "";
            // With loopExecution set, a new round starts and rereads the memory just saved;
            // otherwise the app closes.
            if (agent.loopExecution) {
                startStep1();
            } else {
                os.exitCurrentApplication();
            }
        });
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    /**
     * Only replaces os; the screen was already built by the constructor with the os passed there.
     */
    @Override
    public void init(OperatingSystem os) {
        this.os = os;
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Key handler for step one: codes 39 or 10 go to step two, and codes 37 or 27 close the app,
     * mirroring its buttons.
     */
    public class Step1Handler {
        public void handleInput(Input in) {
            if (in.consumeKey(39) || in.consumeKey(10)) {
                buildWizardStep2();
            } else if (in.consumeKey(37) || in.consumeKey(27)) {
                os.exitCurrentApplication();
            }
        }
    }

    /**
     * Same codes for step two: 39 or 10 go forward to step three, and 37 or 27 go back to step
     * one.
     */
    public class Step2Handler {
        public void handleInput(Input in) {
            if (in.consumeKey(39) || in.consumeKey(10)) {
                buildWizardStep3();
            } else if (in.consumeKey(37) || in.consumeKey(27)) {
                buildWizardStep1();
            }
        }
    }

    public class Step3Handler {
        private TextArea answerArea;

        public Step3Handler(TextArea answerArea) {
            this.answerArea = answerArea;
        }

        /**
         * While the text area has focus, only code 27 is acted on; unfocused, 39 or 10 submit
         * under the same blank check as Concluir, and 37 goes back. Every path saves the current
         * text first.
         */
        public void handleInput(Input in) {
            if (!answerArea.focused) {
                if (in.consumeKey(39) || in.consumeKey(10)) {
                    currentUserAnswer = answerArea.value;
                    if (!currentUserAnswer.trim().isEmpty()) {
                        startStep2(currentUserAnswer.trim());
                    } else {
                        os.showNotification("Escreva uma resposta antes de continuar.");
                    }
                } else if (in.consumeKey(37)) {
                    currentUserAnswer = answerArea.value;
                    buildWizardStep2();
                }
            }
            // Checked outside the focus test, so 27 leaves the step even while the text area is
            // focused.
            if (in.consumeKey(27)) {
                currentUserAnswer = answerArea.value;
                buildWizardStep2();
            }
        }
    }
}

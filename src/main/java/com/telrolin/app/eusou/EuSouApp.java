/*
 * A profile questionnaire: 24 free-text answers are grouped into five tabs, and each tab is a
 * scrollable list of numbered question cards. One root widget paints the header, the Salvar
 * button, the tab bar, a completion bar, the active tab and an optional modal, and it routes input
 * to them in priority order. Every view shares the textAreas list, which is indexed in
 * QUESTIONS_FLAT order, as do save, load, the progress count and the modal. Answers go to a plain
 * text file and are read back by matching the question lines in sequence. A static background
 * thread rereads that file every minute, notifies about the first unanswered question and
 * throttles itself through a timestamp file that a manual save also writes.
 */
package com.telrolin.app.eusou;

import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.TextArea;
import com.telrolin.ui.widget.layout.Spacer;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.util.ArrayList;
import java.util.List;

public class EuSouApp implements Application {

    // ─── Abas ───────────────────────────────────────────────────────────────
    private static final String[] TAB_LABELS = {
        "Identidade", "Objetivos", "Habilidades", "Projetos", "Portfólio"
    };
    private static final String[] TAB_ICONS = {
        "👤", "🎯", "⚡", "🚀", "🌐"
    };

    /**
     * Display grouping only; its order differs from QUESTIONS_FLAT. Each string must match a
     * QUESTIONS_FLAT entry exactly to share that entry's TextArea, and with the current tables all
     * 24 do.
     */
    private static final String[][] QUESTIONS_BY_TAB = {
        // Aba 0 – Identidade
        { "Nome", "Apresentação (quem você é em poucas palavras)",
          "Profissão ou área de atuação", "Idioma",
          "Como você gostaria de estar daqui a alguns anos?",
          "Qual legado ou impacto deseja criar?" },
        // Aba 1 – Objetivos
        { "O que você quer conquistar?", "Onde quer chegar nos próximos anos?",
          "Assuntos que mais gosta", "Áreas que deseja explorar" },
        // Aba 2 – Habilidades
        { "O que você sabe fazer bem?",
          "Quais ferramentas ou tecnologias domina?",
          "O que está aprendendo atualmente?",
          "O que gostaria de aprender?",
          "Como prefere aprender (vídeos, prática, leitura)",
          "Como prefere receber ajuda da IA" },
        // Aba 3 – Projetos
        { "Em quais projetos está trabalhando?",
          "Quais ideias pretende desenvolver?",
          "Principais experiências ou realizações",
          "Trabalhos ou projetos importantes" },
        // Aba 4 – Portfólio
        { "Portfólio: Site", "Portfólio: GitHub",
          "Portfólio: LinkedIn", "Portfólio: Outros links" }
    };

    /**
     * Storage order: textAreas index, save order and the sequence that splitAnswers searches for.
     * Renaming or reordering an entry changes which lines are found in files already saved.
     */
    private static final String[] QUESTIONS_FLAT = {
        "Nome", "Apresentação (quem você é em poucas palavras)",
        "Profissão ou área de atuação", "O que você quer conquistar?",
        "Onde quer chegar nos próximos anos?", "Assuntos que mais gosta",
        "Áreas que deseja explorar", "O que você sabe fazer bem?",
        "Quais ferramentas ou tecnologias domina?",
        "O que está aprendendo atualmente?",
        "O que gostaria de aprender?", "Em quais projetos está trabalhando?",
        "Quais ideias pretende desenvolver?",
        "Principais experiências ou realizações",
        "Trabalhos ou projetos importantes", "Idioma",
        "Como prefere aprender (vídeos, prática, leitura)",
        "Como prefere receber ajuda da IA",
        "Portfólio: Site", "Portfólio: GitHub",
        "Portfólio: LinkedIn", "Portfólio: Outros links",
        "Como você gostaria de estar daqui a alguns anos?",
        "Qual legado ou impacto deseja criar?"
    };

    // ─── Layout ─────────────────────────────────────────────────────────────
    private static final int HEADER_H   = 54;                                   // título + botão Salvar
    private static final int TABBAR_H   = 48;                                   // barra de abas
    private static final int PROGRESS_H = 36;                                   // barra de progresso
    /**
     * Scroll views start at this y. Tab clicks hit the band from 54 up to but excluding 102, and
     * the progress bar sits from 102 to 138.
     */
    private static final int CONTENT_TOP = HEADER_H + TABBAR_H + PROGRESS_H;    // 138
    // ─── Estado ─────────────────────────────────────────────────────────────
    private OperatingSystem os;
    private Screen    screen;
    private AppCanvas canvas;
    /**
     * Index into both TAB_LABELS and tabScrolls; only a click in the tab bar changes it.
     */
    private int       activeTab = 0;
    /**
     * Copied from the display in init; every width and height in the layout is derived from these.
     */
    private int       W, H;

    // Text areas (uma por questão)
    private final List<TextArea>              textAreas  = new ArrayList<>();
    // Uma scroll view por aba
    private final List<VerticalScrollArrangement> tabScrolls = new ArrayList<>();

    /**
     * Holds all answers as question line, answer, blank line, repeated in QUESTIONS_FLAT order.
     */
    private static final String FILE_PATH =
        "SYS.H/AppData/EuSou/perfil.txt";

    /**
     * Set by handleInput on every call and read by renderSaveButton, so hover feedback lags input
     * by one frame.
     */
    private boolean saveHovered = false;

    // Modal de resposta ausente
    private ProfileInputModal profileModal;

    @Override
    public void init(OperatingSystem os) {
        // W and H must be set before buildScrollViews, which sizes everything from them.
        this.os = os;
        W = os.getDisplay().getWidth();
        H = os.getDisplay().getHeight();

        // Screen raiz (sem título próprio — usamos o header do tema)
        screen = new Screen();
        screen.TitleVisible = false;
        screen.Width  = W;
        screen.Height = H;

        // ─── Constrói as scroll views (uma por aba) ──────────────────────
        buildScrollViews();

        // Must follow buildScrollViews because it writes into textAreas by flat index.
        loadProfile();

        // Modal para resposta ausente
        profileModal = new ProfileInputModal(W, H);

        // Canvas raiz que delega render/input
        canvas = new AppCanvas(W, H);
        // The canvas is the screen's only component, so every paint and every input goes through
        // it.
        screen.components.add(canvas);
    }

    @Override
    public Screen getScreen() { return screen; }

    @Override
    public void onDestroy() { }

    // ─── Construção das scroll views ─────────────────────────────────────────

    private void buildScrollViews() {
        // Cria os TextAreas na ordem flat (para loadProfile funcionar)
        for (int i = 0; i < QUESTIONS_FLAT.length; i++) {
            // This width is provisional; buildQuestionCard resizes each area to W - 68.
            TextArea ta = new TextArea(0, 0, W - 60, 90);
            ta.placeholder = "Sua resposta...";
            textAreas.add(ta);
        }

        // Para cada aba cria uma VerticalScrollArrangement
        int contentH = H - CONTENT_TOP;
        for (int tab = 0; tab < QUESTIONS_BY_TAB.length; tab++) {
            String[] qs = QUESTIONS_BY_TAB[tab];

            // Each scroll view fills everything below the progress bar; with H = 600 it is 462 px
            // tall.
            VerticalScrollArrangement scroll =
                new VerticalScrollArrangement(0, CONTENT_TOP, W, contentH);
            scroll.Gap     = 14;
            scroll.padding = 20;

            // top inset
            Spacer topSpacer = new Spacer();
            topSpacer.Height = 8;
            scroll.addComponent(topSpacer, 0, 8);

            for (int qi = 0; qi < qs.length; qi++) {
                String q  = qs[qi];
                // Descobre índice flat
                int flatIdx = findFlatIndex(q);
                // Reusing the flat-ordered instance means typing in a tab edits the same object
                // that save, load and the progress bar read. An unmatched question would get a
                // fresh area those never see.
                TextArea ta = flatIdx >= 0 ? textAreas.get(flatIdx) : new TextArea(0, 0, W - 60, 90);

                // Card wrapper (label + textarea)
                VerticalArrangement card = buildQuestionCard(qi + 1, q, ta);
                scroll.addComponent(card, 0, 130);
            }

            // bottom inset
            Spacer bottomSpacer = new Spacer();
            bottomSpacer.Height = 24;
            scroll.addComponent(bottomSpacer, 0, 24);

            // Appended in tab order, so tabScrolls.get(activeTab) is the view for the selected
            // tab.
            tabScrolls.add(scroll);
        }
    }

    /**
     * num is the 1-based position inside the tab, not the flat index. The card is a translucent
     * rounded panel holding the label above the answer area.
     */
    private VerticalArrangement buildQuestionCard(int num, String question, TextArea ta) {
        VerticalArrangement card = new VerticalArrangement(0, 0, W - 40, 130);
        card.Gap = 8;
        card.BackgroundColor = new int[]{
            Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 190
        };
        card.radius  = 14;
        card.padding = 14;

        // W - 68 is the card width W - 40 minus 14 px padding on both sides, so the label fits
        // inside the card.
        Label lbl = new Label(0, 0, W - 68, num + ". " + question);
        lbl.fontStyle = 1;
        lbl.fontSize  = 13;
        lbl.color     = Theme.TEXT_PRIMARY;
        card.addComponent(lbl, 0, 20);

        // Gives every answer area the same inner width as its label.
        ta.Width  = W - 68;
        ta.Height = 90;
        card.addComponent(ta, 0, 90);

        return card;
    }

    /**
     * Linear exact-string search; returns -1 when the question is not in QUESTIONS_FLAT. Both card
     * building and the modal depend on it.
     */
    private int findFlatIndex(String question) {
        for (int i = 0; i < QUESTIONS_FLAT.length; i++) {
            if (QUESTIONS_FLAT[i].equals(question)) return i;
        }
        return -1;
    }

    // ─── Canvas principal ────────────────────────────────────────────────────

    private class AppCanvas implements Widget {
        /**
         * Size of the whole drawing area, passed as W and H from init.
         */
        final int w, h;

        AppCanvas(int w, int h) {
            this.w = w;
            this.h = h;
        }

        /**
         * Drawn back to front, so later steps cover earlier ones and the modal always ends up on
         * top.
         */
        @Override
        public void render(Display d) {
            // Fundo base
            d.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2], 255);
            d.fillRect(0, 0, w, h);

            // Header com tema
            Theme.drawWindowHeader(d, "Eu Sou", false);

            // Botão Salvar no header
            renderSaveButton(d);

            // Barra de abas
            renderTabBar(d);

            // Barra de progresso
            renderProgressBar(d);

            // Conteúdo da aba ativa
            if (activeTab < tabScrolls.size()) {
                tabScrolls.get(activeTab).render(d);
            }

            // Modal por cima de tudo
            if (profileModal != null && profileModal.visible) {
                profileModal.render(d);
            }
        }

        /**
         * Precedence: a visible modal takes everything, then the close key, then clicks on tabs or
         * Salvar. Hover tracking and the active scroll view get whatever remains.
         */
        @Override
        public void handleInput(Input in) {
            // Modal intercepta tudo quando visível
            if (profileModal != null && profileModal.visible) {
                profileModal.handleInput(in);
                return;
            }

            // ESC fecha o app
            if (in.isKeyPressed(27)) {
                os.exitCurrentApplication();
                return;
            }

            if (in.isMousePressed()) {
                int mx = in.getMouseX(), my = in.getMouseY();
                // Clique nas abas
                if (my >= HEADER_H && my < HEADER_H + TABBAR_H) {
                    // Integer division leaves the remainder pixels at the right edge. With w =
                    // 482, tabW is 96 and x = 481 yields 5, which the bounds check rejects.
                    int tabW = w / TAB_LABELS.length;
                    int clicked = mx / tabW;
                    if (clicked >= 0 && clicked < TAB_LABELS.length) {
                        // Returning here keeps the same click from reaching the scroll view of the
                        // newly active tab.
                        activeTab = clicked;
                        in.clearBuffer();
                        return;
                    }
                }
                // Clique no botão Salvar
                int btnW = 90, btnH = 28, btnX = w - btnW - 16, btnY = 24;
                if (mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH) {
                    saveProfile();
                    in.clearBuffer();
                    return;
                }
            }

            // Hover no botão Salvar
            int mx2 = in.getMouseX(), my2 = in.getMouseY();
            int btnW2 = 90, btnH2 = 28, btnX2 = w - btnW2 - 16, btnY2 = 24;
            saveHovered = (mx2 >= btnX2 && mx2 <= btnX2 + btnW2 && my2 >= btnY2 && my2 <= btnY2 + btnH2);

            // Delega scroll/foco ao scroll da aba ativa
            if (activeTab < tabScrolls.size()) {
                // Typing, wheel scrolling and focus changes inside the cards are handled by the
                // active tab's scroll view.
                tabScrolls.get(activeTab).handleInput(in);
            }
        }
    }

    // ─── Barra de abas ───────────────────────────────────────────────────────

    private void renderTabBar(Display d) {
        int barY = HEADER_H;
        // Same division as the click test in handleInput, so the drawn tabs line up with their hit
        // areas.
        int tabW = W / TAB_LABELS.length;

        // Fundo glassmorphism da barra
        d.setColor(Theme.BG_SURFACE[0], Theme.BG_SURFACE[1], Theme.BG_SURFACE[2], 255);
        d.fillRect(0, barY, W, TABBAR_H);
        d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 40);
        d.drawLine(0, barY, W, barY);

        for (int i = 0; i < TAB_LABELS.length; i++) {
            int tx = i * tabW;
            boolean active = (i == activeTab);

            // Pílula ativa (glassmorphism aerogel)
            if (active) {
                // Inset by 6 px on each side, so the pill is centred in its tab slot.
                int pillW = tabW - 12;
                int pillH = TABBAR_H - 10; // 48 - 10 = 38
                int pillX = tx + 6;
                int pillY = barY + 5;

                // Cor sólida do acento com leve transparência (aerogel)
                d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 220);
                d.fillRoundRect(pillX, pillY, pillW, pillH, 12);

                // Borda interna sutil para dar relevo glass
                d.setColor(255, 255, 255, 30);
                d.drawRoundRect(pillX, pillY, pillW, pillH, 12);
            }

            // Ícone
            String icon = TAB_ICONS[i];
            String label = TAB_LABELS[i];

            // The active tab uses primary text and a bold label; the others use muted text.
            int[] tc = active ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED;

            d.setColor(tc[0], tc[1], tc[2], 255);
            d.setFont("SansSerif", 0, 13);
            int iconW = d.getTextWidth(icon);
            // Centres the text horizontally in the slot: tx plus half the leftover width.
            int iconX = tx + (tabW - iconW) / 2;
            int iconY = barY + 17;
            d.print(icon, iconX, iconY);

            // Label abaixo do ícone
            d.setFont("SansSerif", active ? 1 : 0, 11);
            int tw = d.getTextWidth(label);
            int textX = tx + (tabW - tw) / 2;
            // Label baseline is 8 px above the bar's bottom edge, at y = 94.
            int textY = barY + TABBAR_H - 8;
            d.print(label, textX, textY);
        }

        // Linha inferior da barra de abas
        d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 70);
        d.drawLine(0, barY + TABBAR_H, W, barY + TABBAR_H);
    }

    // ─── Barra de progresso ──────────────────────────────────────────────────

    private void renderProgressBar(Display d) {
        // Starts right below the tab bar, at y = 102.
        int barY = HEADER_H + TABBAR_H;
        int padX = 18;

        // Fundo levemente mais claro que a base
        d.setColor(Theme.BG_BASE[0] + 5, Theme.BG_BASE[1] + 5, Theme.BG_BASE[2] + 5, 255);
        d.fillRect(0, barY, W, PROGRESS_H);

        // Contagem de campos preenchidos
        int filled = 0;
        for (TextArea ta : textAreas) {
            if (ta.value != null && !ta.value.trim().isEmpty()) filled++;
        }
        int total = textAreas.size();
        // Guarded against zero areas. For example, 6 filled of 24 gives 0.25; with W = 480 the
        // track is 444 px and the fill is 111 px.
        float pct  = total > 0 ? (float) filled / total : 0f;

        int trackW    = W - padX * 2;
        int progressW = (int) (trackW * pct);
        int trackH = 18;
        int trackY = barY + (PROGRESS_H - trackH) / 2;

        // Trilha de fundo (máscara de vidro)
        d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 200);
        // A radius equal to the height gives fully rounded ends.
        d.fillRoundRect(padX, trackY, trackW, trackH, trackH);

        // Preenchimento com cor do acento
        if (progressW > 0) {
            d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 255);
            d.fillRoundRect(padX, trackY, progressW, trackH, trackH);

            // Brilho sutil na ponta
            if (progressW >= trackH) {
                d.setColor(255, 255, 255, 80);
                d.fillRoundRect(padX + progressW - trackH, trackY, trackH, trackH, trackH);
            }
        }

        // Texto de percentual alinhado à direita dentro da barra
        String pctStr = ((int)(pct * 100)) + "% · " + filled + "/" + total;
        d.setFont("SansSerif", 1, 11);
        d.setColor(255, 255, 255, 230);
        int tw = d.getTextWidth(pctStr);
        int labelY = trackY + (trackH / 2) + 4;
        // Right-aligned 8 px inside the track's end, at x = W - tw - 26.
        d.print(pctStr, W - tw - padX - 8, labelY);

        // Linha inferior
        d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 50);
        d.drawLine(0, barY + PROGRESS_H - 1, W, barY + PROGRESS_H - 1);
    }

    // ─── Botão Salvar ────────────────────────────────────────────────────────

    private void renderSaveButton(Display d) {
        int btnW = 90, btnH = 28;
        int btnX = W - btnW - 16, btnY = 24;

        // On hover the button uses the darker accent at full opacity; otherwise the normal accent
        // at 230 alpha.
        int[] base = saveHovered ? Theme.ACCENT_DARK : Theme.ACCENT;
        d.setColor(base[0], base[1], base[2], saveHovered ? 255 : 230);
        d.fillRoundRect(btnX, btnY, btnW, btnH, 14);

        // Brilho interno para dar aparência aerogel
        d.setColor(255, 255, 255, saveHovered ? 20 : 40);
        // Glossy strip over the top half of the button.
        d.fillRoundRect(btnX + 2, btnY + 2, btnW - 4, btnH / 2 - 2, 10);

        d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2], 255);
        d.setFont("SansSerif", 1, 12);
        int tw = d.getTextWidth("Salvar");
        // Centres "Salvar" horizontally; the baseline sits 4 px below the vertical middle.
        d.print("Salvar", btnX + (btnW - tw) / 2, btnY + btnH / 2 + 4);
    }

    // ─── Modal de resposta ausente ──────────────────────────────────────────

    /**
     * Mostra o modal para o usuário preencher uma pergunta específica.
     * Chamado pelo serviço em background via notificação clicada.
     */
    public void showMissingQuestionModal(String question) {
        // profileModal is only set in init, so a call before init finishes does nothing.
        if (profileModal == null) return;
        // Descobrir o índice da pergunta
        int flatIdx = findFlatIndex(question);
        String current = (flatIdx >= 0 && flatIdx < textAreas.size())
            ? textAreas.get(flatIdx).value : "";
        // Confirming stores the value, rewrites the whole file and closes the modal; cancelling
        // only closes it.
        profileModal.show(question, current,
            (newValue) -> {
                if (flatIdx >= 0 && flatIdx < textAreas.size()) {
                    textAreas.get(flatIdx).value = newValue;
                }
                saveProfile();
                profileModal.dismiss();
            },
            () -> profileModal.dismiss());
    }

    // ─── Salvar / Carregar ───────────────────────────────────────────────────

    private void saveProfile() {
        // Serialises all 24 answers, for example "Nome\nAna\n\n". Answers may span lines; only a
        // blank line followed by the next question's line ends an answer when the file is read
        // back.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < QUESTIONS_FLAT.length; i++) {
            sb.append(QUESTIONS_FLAT[i]).append("\n");
            sb.append(textAreas.get(i).value).append("\n\n");
        }
        try {
            // The directory must exist before writeFile, since the first save may run before
            // anything has been stored.
            if (!os.getStorage().exists("SYS.H/AppData/EuSou")) {
                os.getStorage().createDirectory("SYS.H/AppData/EuSou");
            }
            java.io.OutputStream out = os.getStorage().writeFile(FILE_PATH, false);
            if (out != null) {
                out.write(sb.toString().getBytes("UTF-8"));
                out.close();
                // Reported only after the bytes are written and the stream is closed.
                os.showNotification("Perfil salvo com sucesso!");
                // Atualiza timestamp da última notificação para evitar spam
                try {
                    // Stamping the time here keeps the background service from nagging within the
                    // minute after a manual save; a failure here does not affect the save result.
                    java.io.OutputStream notifyOut = os.getStorage().writeFile(
                        "SYS.H/AppData/EuSou/last_notify.txt", false);
                    if (notifyOut != null) {
                        notifyOut.write(String.valueOf(System.currentTimeMillis()).getBytes("UTF-8"));
                        notifyOut.close();
                    }
                } catch (Exception ignored) {}
            } else {
                os.showNotification("Erro ao salvar perfil (OutputStream null)");
            }
        } catch (Exception e) {
            // Any failure while writing ends in this one generic message.
            os.showNotification("Erro ao salvar perfil");
        }
    }

    /**
     * Cuts the content into one chunk per question, each beginning with its question line. A chunk
     * ends just before a blank line followed by the next question's line. Parsing stops at the
     * first question that is not found, so the result may cover only the leading questions.
     */
    private static String[] splitAnswers(String content) {
        List<String> parts = new ArrayList<>();
        int pos = 0;
        for (int i = 0; i < QUESTIONS_FLAT.length; i++) {
            int start = content.indexOf(QUESTIONS_FLAT[i] + "\n", pos);
            if (start == -1) break;
            // The search starts after the current question text, so the next question cannot match
            // inside this one's header. The last question has no successor and runs to the end of
            // the content.
            int end = i + 1 < QUESTIONS_FLAT.length
                ? content.indexOf("\n\n" + QUESTIONS_FLAT[i + 1] + "\n", start + QUESTIONS_FLAT[i].length())
                : -1;
            String part = end == -1 ? content.substring(start) : content.substring(start, end);
            // Drops the trailing blank-line pair that saveProfile writes after the final answer.
            if (end == -1 && part.endsWith("\n\n")) part = part.substring(0, part.length() - 2);
            parts.add(part);
            // end + 2 skips the blank line, so pos lands on the next question's first character.
            // Example: in "Nome\n\n\nApresentação…", end is 5, the chunk is "Nome\n" and pos
            // becomes 7.
            pos = end == -1 ? content.length() : end + 2;
        }
        return parts.toArray(new String[0]);
    }

    private void loadProfile() {
        // When no file exists, every area keeps its empty value and shows its placeholder.
        if (os.getStorage().exists(FILE_PATH)) {
            try {
                java.io.InputStream in = os.getStorage().readFile(FILE_PATH);
                if (in != null) {
                    java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    int nRead;
                    // Reads the whole file into memory in 1 KB blocks before decoding it as UTF-8.
                    while ((nRead = in.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                    buffer.flush();
                    in.close();
                    String content = new String(buffer.toByteArray(), "UTF-8");
                    String[] parts = splitAnswers(content);
                    // Bounded by both counts, so a short parse leaves the later areas untouched.
                    for (int i = 0; i < Math.min(parts.length, textAreas.size()); i++) {
                        String part = parts[i].replaceFirst("^\n+", ""); // resposta vazia deixa "\n" a mais
                        int firstNewline = part.indexOf("\n");
                        // Sets a value only when text follows the question line. For the chunk
                        // "Nome\n", the newline is at index 4, which equals length - 1, so the
                        // area stays empty.
                        if (firstNewline != -1 && firstNewline < part.length() - 1) {
                            textAreas.get(i).value = part.substring(firstNewline + 1);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are only logged; answers assigned before the failure stay in place.
                System.out.println("Erro ao carregar perfil Eu Sou: " + e.getMessage());
            }
        }
    }

    // ─── Serviço em background ──────────────────────────────────────────────

    /**
     * Inicia um thread de background que verifica lacunas no perfil a cada 60s.
     */
    public static void startBackgroundService(OperatingSystem os) {
        // Runs for the life of the process: each cycle first sleeps a minute, then decides whether
        // to notify.
        new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(60_000);

                    // Verificar timestamp da última notificação (evitar spam a cada 60s)
                    long lastNotify = 0;
                    try {
                        if (os.getStorage().exists("SYS.H/AppData/EuSou/last_notify.txt")) {
                            java.io.InputStream inp = os.getStorage().readFile("SYS.H/AppData/EuSou/last_notify.txt");
                            if (inp != null) {
                                java.io.BufferedReader br = new java.io.BufferedReader(
                                    new java.io.InputStreamReader(inp, "UTF-8"));
                                String line = br.readLine();
                                if (line != null) lastNotify = Long.parseLong(line.trim());
                                br.close();
                            }
                        }
                    } catch (Exception ignored) {}

                    // Só notifica se passou mais de 60s desde a última
                    if (System.currentTimeMillis() - lastNotify <= 60_000) continue;

                    // Verificar se o perfil existe e quais campos estão faltando
                    String missingQuestion = null;
                    // Applies the same rules as loadProfile, plus two more: whitespace-only
                    // answers and questions the split never reached also count as missing. The
                    // first gap in flat order wins.
                    if (os.getStorage().exists(FILE_PATH)) {
                        try {
                            java.io.InputStream inp = os.getStorage().readFile(FILE_PATH);
                            if (inp != null) {
                                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                                byte[] dat = new byte[1024];
                                int nr;
                                while ((nr = inp.read(dat, 0, dat.length)) != -1) {
                                    buf.write(dat, 0, nr);
                                }
                                buf.flush();
                                inp.close();
                                String content = new String(buf.toByteArray(), "UTF-8");
                                String[] parts = splitAnswers(content);
                                for (int i = 0; i < QUESTIONS_FLAT.length; i++) {
                                    if (i >= parts.length) {
                                        missingQuestion = QUESTIONS_FLAT[i]; break;
                                    }
                                    String part = parts[i].replaceFirst("^\n+", ""); // resposta vazia deixa "\n" a mais
                                    int fn = part.indexOf("\n");
                                    if (fn == -1 || fn >= part.length() - 1) {
                                        missingQuestion = QUESTIONS_FLAT[i]; break;
                                    }
                                    String val = part.substring(fn + 1).trim();
                                    if (val.isEmpty()) {
                                        missingQuestion = QUESTIONS_FLAT[i]; break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Erro ao ler — ignora
                        }
                    } else {
                        // Nenhum perfil — notifica sobre o primeiro campo
                        missingQuestion = QUESTIONS_FLAT[0];
                    }

                    // A read error leaves this null, so no notification is sent in that cycle.
                    if (missingQuestion != null) {
                        final String mq = missingQuestion;
                        // The action opens a new app instance. The modal is shown 300 ms later on
                        // another thread; if init has not finished by then,
                        // showMissingQuestionModal returns without showing anything.
                        os.showNotification("Falta no perfil: " + mq, () -> {
                            EuSouApp app = new EuSouApp();
                            os.launchApplication(app);
                            // Aguarda a init do app terminar antes de mostrar modal
                            new Thread(() -> {
                                try { Thread.sleep(300); } catch (Exception ignore) {}
                                app.showMissingQuestionModal(mq);
                            }).start();
                        });
                        // Atualiza timestamp
                        try {
                            // Stamped after posting, so the strict greater-than-60-s check
                            // suppresses the next cycle; notifications arrive at most every other
                            // minute.
                            if (!os.getStorage().exists("SYS.H/AppData/EuSou")) {
                                os.getStorage().createDirectory("SYS.H/AppData/EuSou");
                            }
                            java.io.OutputStream no = os.getStorage().writeFile(
                                "SYS.H/AppData/EuSou/last_notify.txt", false);
                            if (no != null) {
                                no.write(String.valueOf(System.currentTimeMillis()).getBytes("UTF-8"));
                                no.close();
                            }
                        } catch (Exception ignore) {}
                    }
                } catch (InterruptedException e) {
                    // Only an interrupt ends the loop; all other exceptions are swallowed and the
                    // next cycle runs.
                    break;
                } catch (Exception e) {
                    // Ignora erros silenciosamente
                }
            }
        }).start();
    }
}

/*
 * A calendar screen widget that draws a month grid on the left and, on the right, a day note plus
 * 24 hourly agenda rows, with an AI button and modal overlays on top. The widget tree is rebuilt
 * inside render only when the window size, year, month, selected day or typing hour differs from
 * the values saved at the last rebuild; setting lastW to -1 forces the next render to rebuild.
 * handleInput routes keys and clicks by modal state: Escape, then the summary dialog, the AI
 * prompt, the AI result and AI processing, and only then agenda scrolling, typing and the AI
 * button. Edited text and navigation are handed to callbacks, and the host is expected to write
 * results back into the public fields.
 */
package com.telrolin.app.calendar;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

public class CalendarCanvas implements Widget {

    // Estado do calendário
    public int year;
    /**
     * Month is 1-based (1 to 12). It indexes MONTH_NAMES directly and is passed to YearMonth.of,
     * which throws for any value outside that range.
     */
    public int month;
    /**
     * Compared with each day number when building the grid, so a value outside the month
     * highlights no cell. It is also printed in the diary header.
     */
    public int selectedDay;
    public String currentNote = "";
    /**
     * Indexed by hour 0 to 23. rebuildUI calls isEmpty on every entry, so no entry may be null.
     */
    public String[] currentHours = new String[24];
    /**
     * Only key presence is read here. Day notes use the getDateKey format, and hour notes add "_"
     * and a two-digit hour to that key.
     */
    public Map<String, String> notesMap;
    /**
     * Key presence shows the "A" button on that hour's row. The list is joined with newlines for
     * the summary dialog.
     */
    public Map<Integer, List<String>> hourToActivities; // Horas com atividades
    public Map<Integer, List<String>> hourToAlarms; // Horas com alarmes

    // Estado transiente
    public int typingActiveHour = -2; // -2: navegando, -1: nota do dia, 0-23: digitando na hora correspondente
    /**
     * Written by handleInput and read by render to darken the AI button.
     */
    public boolean hoveredAiBtn = false;

    // Estado do modal de Prompt da IA
    public boolean isAiPromptActive = false;
    /**
     * While true, handleInput ignores everything after the Escape check. Escape still reaches
     * onExit in this state, and root still receives input.
     */
    public boolean isAiProcessing = false;
    public boolean isAiResultActive = false;
    public String aiPrompt = "";
    public String aiResult = "";

    // Estado do Modal de Atividades/Alarmes da hora
    public boolean isSummaryDialogOpen = false;
    public String summaryDialogTitle = "";
    public String summaryDialogContent = "";

    // Interfaces de callbacks
    public interface DaySelectedListener {
        void onDaySelected(int year, int month, int day);
    }
    public interface TypingListener {
        void onType(int hourIndex, String newText);
    }
    public interface ScrollListener {
        void onScroll(int dir);
    }

    /**
     * All callbacks are optional, and every call site checks for null before calling.
     */
    public Runnable onExit;
    public Runnable onAiButtonClicked;
    public DaySelectedListener onDaySelected;
    public Runnable onPrevMonth;
    public Runnable onNextMonth;
    public Runnable onToday;
    public TypingListener onTyping;
    /**
     * Receives -1 or 1 for the arrow keys and the negated wheel amount. The canvas does not scroll
     * itself here; scrollAgenda is the method that moves the agenda.
     */
    public ScrollListener onAgendaScroll;

    // Dimensões do cabeçalho
    private static final int HEADER_H = 54;

    // Componentes de UI
    private VerticalArrangement root;
    /**
     * Snapshot of the inputs used by the last rebuild. -1 never matches a real width, and -3 is
     * never a typing state, so the first render always rebuilds. handleInput also reads lastW to
     * place the AI button hit box.
     */
    private int lastW = -1, lastH = -1, lastYear = -1, lastMonth = -1, lastDay = -1, lastTypingHour = -3;

    /**
     * Kept across rebuilds so its scroll offset can be copied into the new agenda.
     */
    private com.telrolin.ui.widget.layout.VerticalScrollArrangement agenda;

    /**
     * Mouse button state from the previous handleInput call. Comparing against it makes a held
     * button act only once, on the press edge.
     */
    private boolean mouseWasPressed = false;

    // Utilidades de data/calendário
    private static final String[] MONTH_NAMES = {
        "", "Janeiro", "Fevereiro", "Março", "Abril",
        "Maio", "Junho", "Julho", "Agosto",
        "Setembro", "Outubro", "Novembro", "Dezembro"
    };
    /**
     * Sunday comes first, matching the column numbering computed from getDayOfWeek in rebuildUI.
     */
    private static final String[] WEEK_DAYS  = {"Dom","Seg","Ter","Qua","Qui","Sex","Sab"};

    /**
     * Every hour starts as an empty string so that isEmpty and concatenation in rebuildUI and
     * handleInput never meet null.
     */
    public CalendarCanvas() {
        // Inicializa array para evitar nulos
        for (int i = 0; i < 24; i++) currentHours[i] = "";
    }

    /**
     * Reseta o estado de digitação e a rolagem da agenda.
     */
    public void resetTypingAndScroll() {
        typingActiveHour = -2;
        if (agenda != null) {
            agenda.scrollY = 0;
        }
        // Forces a rebuild even when typingActiveHour was already -2, where the typing-hour
        // comparison alone would not trigger one.
        lastW = -1; // Força reconstrução da interface
    }

    /**
     * Realiza scroll manual da agenda horária.
     */
    public void scrollAgenda(int delta) {
        if (agenda != null) {
            // Each delta unit is 15 pixels, so a delta of 3 moves 45 pixels. Only the lower bound
            // is enforced here. Nothing happens before the first rebuild, because agenda is still
            // null.
            agenda.scrollY += delta * 15; // 15px por linha
            if (agenda.scrollY < 0) agenda.scrollY = 0;
        }
    }

    /**
     * Reconstrói a árvore de widgets com base no tamanho atual da janela.
     */
    public void rebuildUI(int W, int H) {
        // The root fills the window below the header band.
        root = new VerticalArrangement(0, HEADER_H, W, H - HEADER_H);
        root.BackgroundColor = Theme.BG_BASE;

        HorizontalArrangement body = new HorizontalArrangement();
        body.Width = 0;
        body.Height = 0;

        // ── Painel Esquerdo: Calendário ──────────────────────────────────────
        VerticalArrangement grid = new VerticalArrangement();
        // The grid takes the left half by integer division. For W = 601 the grid is 300 wide, and
        // the notes panel is 601 - 300 - 2 = 299.
        grid.Width = W / 2;
        grid.AlignHorizontal = 3;
        grid.BackgroundColor = Theme.BG_BASE;

        // Linha de navegação de mês (Proporção de altura dos botões fixos em 18px)
        HorizontalArrangement navBar = new HorizontalArrangement();
        navBar.Height = 32;
        navBar.AlignHorizontal = 3;
        navBar.BackgroundColor = Theme.BG_SURFACE;

        Button prev = new Button();
        prev.Text = "◀";
        prev.Width = 22; prev.Height = 18;
        prev.BackgroundColor = Theme.BG_GLASS;
        prev.TextColor = Theme.TEXT_SECONDARY;
        prev.Shape = 1;
        // The lambda reads onPrevMonth at click time, so a callback assigned after the rebuild is
        // still used.
        prev.onClick = () -> { if (onPrevMonth != null) onPrevMonth.run(); };
        navBar.addComponent(prev, 22, 18);

        Label title = new Label();
        // The month index comes straight from the field, so it relies on month being 1 to 12.
        title.Text = MONTH_NAMES[month] + "  " + year;
        title.Width = 110;
        title.Height = 18;
        title.TextAlignment = 1;
        title.FontBold = true;
        title.FontSize = 12;
        title.TextColor = Theme.TEXT_PRIMARY;
        navBar.addComponent(title, 110, 18);

        Button next = new Button();
        next.Text = "▶";
        next.Width = 22; next.Height = 18;
        next.BackgroundColor = Theme.BG_GLASS;
        next.TextColor = Theme.TEXT_SECONDARY;
        next.Shape = 1;
        next.onClick = () -> { if (onNextMonth != null) onNextMonth.run(); };
        navBar.addComponent(next, 22, 18);

        Button todayBtn = new Button();
        todayBtn.Text = "Hoje";
        todayBtn.Width = 38; todayBtn.Height = 18;
        todayBtn.BackgroundColor = Theme.BG_GLASS;
        todayBtn.TextColor = Theme.ACCENT;
        todayBtn.FontBold = true;
        todayBtn.FontSize = 10;
        todayBtn.Shape = 1;
        todayBtn.onClick = () -> { if (onToday != null) onToday.run(); };
        navBar.addComponent(todayBtn, 38, 18);

        grid.addComponent(navBar, 0, 32);

        Divider navDivider = Divider.horizontal(0, 0, W / 2);
        navDivider.color = Theme.BORDER;
        navDivider.alpha = 80;
        grid.addComponent(navDivider, 0, 1);

        // Cabeçalho dos dias da semana
        HorizontalArrangement daysHeader = new HorizontalArrangement();
        daysHeader.Height = 20;
        daysHeader.BackgroundColor = Theme.BG_SURFACE;
        for (int i = 0; i < 7; i++) {
            Label lbl = new Label();
            lbl.Text = WEEK_DAYS[i];
            lbl.Width = 0; lbl.Height = 20;
            lbl.TextAlignment = 1;
            lbl.TextColor = i == 0 ? new int[]{255, 85, 85} : Theme.TEXT_MUTED;
            lbl.FontBold = true;
            lbl.FontSize = 10;
            daysHeader.addComponent(lbl, 0, 20);
        }
        grid.addComponent(daysHeader, 0, 20);

        Divider hdrDiv = Divider.horizontal(0, 0, W);
        hdrDiv.color = Theme.BORDER;
        hdrDiv.alpha = 70;
        grid.addComponent(hdrDiv, 0, 1);

        // Células do calendário
        YearMonth ym = YearMonth.of(year, month);
        // getDayOfWeek gives Monday = 1 through Sunday = 7, and % 7 maps Sunday to 0 to match
        // WEEK_DAYS. A month that starts on Wednesday gives 3, so day 1 lands under "Qua".
        int startCol = ym.atDay(1).getDayOfWeek().getValue() % 7;
        int days = ym.lengthOfMonth();
        LocalDate today = LocalDate.now();
        // The today highlight applies only when the displayed month and year match the system
        // date.
        boolean isCurrentMonthYear = today.getYear() == year && today.getMonthValue() == month;

        // Six rows of seven give 42 cells. That covers the worst case of a start column of 6 plus
        // 31 days, which needs 37 cells.
        for (int r = 0; r < 6; r++) {
            HorizontalArrangement row = new HorizontalArrangement();
            row.Height = 0;
            for (int c = 0; c < 7; c++) {
                int i = r * 7 + c;
                // With startCol 3, cell (0,0) gives dayNum -2 and becomes an empty label, while
                // cell (0,3) gives day 1.
                int dayNum = i - startCol + 1;
                if (dayNum > 0 && dayNum <= days) {
                    final int dNum = dayNum;
                    Button cell = new Button();
                    cell.Width = 0; cell.Height = 0;
                    cell.Text = String.valueOf(dayNum);
                    cell.Shape = 1;
                    cell.FontSize = 11;

                    boolean isToday = isCurrentMonthYear && today.getDayOfMonth() == dayNum;
                    boolean isSel = selectedDay == dayNum;

                    String dateKey = getDateKey(year, month, dayNum);
                    boolean hasNote = notesMap != null && notesMap.containsKey(dateKey);
                    boolean hasHourNote = false;
                    if (notesMap != null) {
                        // Scans the keys dateKey + "_00" through dateKey + "_23" and stops at the
                        // first one present.
                        for (int h = 0; h < 24; h++) {
                            if (notesMap.containsKey(dateKey + "_" + String.format("%02d", h))) {
                                hasHourNote = true;
                                break;
                            }
                        }
                    }
                    boolean hasAnyNote = hasNote || hasHourNote;

                    // Styling priority runs selected, then today, then has-notes, then plain. Only
                    // plain cells use red text for the Sunday column.
                    if (isSel) {
                        cell.BackgroundColor = Theme.ACCENT;
                        cell.TextColor = new int[]{255, 255, 255};
                        cell.FontBold = true;
                    } else if (isToday) {
                        cell.BackgroundColor = new int[]{Theme.ACCENT[0]/6, Theme.ACCENT[1]/6, Theme.ACCENT[2]/4};
                        cell.TextColor = Theme.ACCENT;
                        cell.FontBold = true;
                    } else if (hasAnyNote) {
                        cell.BackgroundColor = Theme.BG_GLASS;
                        cell.TextColor = Theme.AMBER;
                    } else {
                        cell.BackgroundColor = Theme.BG_BASE;
                        cell.TextColor = c == 0 ? new int[]{255, 85, 85} : Theme.TEXT_PRIMARY;
                    }

                    // year and month are read from the fields at click time. Because any change to
                    // them triggers a rebuild, they match the grid that is shown.
                    cell.onClick = () -> { if (onDaySelected != null) onDaySelected.onDaySelected(year, month, dNum); };
                    row.addComponent(cell, 0, 0);
                } else {
                    Label empty = new Label();
                    empty.Width = 0; empty.Height = 0;
                    empty.Text = "";
                    row.addComponent(empty, 0, 0);
                }
            }
            grid.addComponent(row, 0, 0);
        }
        body.addComponent(grid, W / 2, 0);

        // A 2-pixel vertical bar between the panels. Its width is included in notesW.
        Panel vertDivPanel = new Panel(0, 0, 2, H - HEADER_H);
        vertDivPanel.color = Theme.BORDER;
        vertDivPanel.alpha = 90;
        vertDivPanel.bordered = false;
        body.addComponent(vertDivPanel, 2, 0);

        int notesW = W - (W / 2) - 2;
        VerticalArrangement notes = new VerticalArrangement();
        notes.Width = notesW;
        notes.BackgroundColor = Theme.BG_SURFACE;

        // Cabeçalho do painel diário
        HorizontalArrangement diaryHdr = new HorizontalArrangement();
        diaryHdr.Height = 30;
        diaryHdr.BackgroundColor = Theme.BG_GLASS;
        
        Label calIcon = new Label();
        calIcon.Text = "";
        calIcon.iconName = "calendar";
        calIcon.Width = 30; calIcon.Height = 30;
        calIcon.TextAlignment = 1;
        diaryHdr.addComponent(calIcon, 30, 30);

        Label diaryLbl = new Label();
        // The selected date is shown as zero-padded day/month/year.
        diaryLbl.Text = String.format("%02d/%02d/%04d", selectedDay, month, year);
        diaryLbl.Height = 30;
        diaryLbl.TextColor = Theme.TEXT_PRIMARY;
        diaryLbl.FontBold = true;
        diaryLbl.FontSize = 11;
        diaryLbl.TextAlignment = 0;
        diaryHdr.addComponent(diaryLbl, 0, 30);
        notes.addComponent(diaryHdr, 0, 30);

        Divider noteDivider = Divider.horizontal(0, 0, notesW);
        noteDivider.color = Theme.BORDER;
        noteDivider.alpha = 80;
        notes.addComponent(noteDivider, 0, 1);

        // Caixa de anotação principal do dia (Proporção fixa de 44px)
        Button mainNoteBtn = new Button();
        mainNoteBtn.Width = 0; mainNoteBtn.Height = 44;
        mainNoteBtn.Shape = 1; mainNoteBtn.WordWrap = true;
        // Newlines are flattened to spaces so the note fits the fixed 44-pixel preview.
        mainNoteBtn.Text = currentNote.isEmpty() ? "Adicionar nota do dia..." : currentNote.replace("\n", " ");
        mainNoteBtn.iconName = currentNote.isEmpty() ? "plus" : null;
        mainNoteBtn.TextAlignment = 0;
        mainNoteBtn.FontSize = 10;
        
        // The tinted background marks that typing is going into the day note.
        if (typingActiveHour == -1) {
            mainNoteBtn.BackgroundColor = new int[]{Theme.ACCENT[0]/5, Theme.ACCENT[1]/5, Theme.ACCENT[2]/5 + 20};
            mainNoteBtn.TextColor = Theme.TEXT_PRIMARY;
        } else {
            mainNoteBtn.BackgroundColor = Theme.BG_BASE;
            mainNoteBtn.TextColor = currentNote.isEmpty() ? Theme.TEXT_MUTED : Theme.TEXT_SECONDARY;
        }

        // Selects the day note for typing. Setting lastW to -1 forces a rebuild even if the note
        // was already selected.
        mainNoteBtn.onClick = () -> {
            typingActiveHour = -1;
            lastW = -1;
        };
        notes.addComponent(mainNoteBtn, 0, 44);

        Divider agendaDiv = Divider.horizontal(0, 0, notesW);
        agendaDiv.color = Theme.BORDER;
        agendaDiv.alpha = 70;
        notes.addComponent(agendaDiv, 0, 1);

        // Carries the scroll offset over. Without this, every keystroke, which forces a rebuild,
        // would jump the agenda back to the top.
        int previousScrollY = agenda != null ? agenda.scrollY : 0;
        agenda = new com.telrolin.ui.widget.layout.VerticalScrollArrangement(0, 0, notesW, 150);
        agenda.scrollY = previousScrollY; 
        agenda.Height = 0; 
        agenda.Width = 0; 
        agenda.Gap = 0;

        int hourColW = 46; 

        for (int i = 0; i < 24; i++) {
            final int hour = i;
            boolean hasAct = hourToActivities != null && hourToActivities.containsKey(i);
            boolean hasAlm = hourToAlarms != null && hourToAlarms.containsKey(i);
            boolean hasEntry = !currentHours[i].isEmpty() || hasAct || hasAlm;
            boolean isActiveTyping = typingActiveHour == hour;

            String rawContent = currentHours[i];
            // Estimates wrapped lines as length/32 + 1 for each newline-separated part. split with
            // limit -1 keeps trailing empty parts, so "abc\n" counts 2 lines and the row height
            // becomes 2*14+10 = 38.
            int lines = 1;
            if (!rawContent.isEmpty()) {
                String[] parts = rawContent.split("\n", -1);
                lines = 0;
                for (String p : parts) {
                    lines += Math.max(1, p.length() / 32 + 1);
                }
            }
            // The row being typed into gets at least two lines (38 pixels), so an empty hour still
            // opens up. An idle empty row stays at 24 pixels.
            if (isActiveTyping && lines < 2) lines = 2; 
            int currentRowH = Math.max(24, lines * 14 + 10);

            // The hour button and the content button share this colour, so the row reads as one
            // band.
            int[] rowBg = isActiveTyping ? new int[]{Theme.ACCENT[0]/5, Theme.ACCENT[1]/5, Theme.ACCENT[2]/5+20} :
                          (hasEntry ? Theme.BG_GLASS : Theme.BG_SURFACE);

            HorizontalArrangement row = new HorizontalArrangement();
            row.Height = currentRowH; 
            row.Width = 0;

            Button hourLabelBtn = new Button();
            hourLabelBtn.Width = hourColW; hourLabelBtn.Height = currentRowH;
            hourLabelBtn.Text = String.format("%02d:00", i);
            hourLabelBtn.TextAlignment = 1;
            hourLabelBtn.FontSize = 9; hourLabelBtn.FontBold = hasEntry || isActiveTyping;
            hourLabelBtn.Shape = 1;
            hourLabelBtn.BackgroundColor = rowBg;
            hourLabelBtn.TextColor = isActiveTyping ? Theme.ACCENT :
                                 (hasEntry ? Theme.TEXT_SECONDARY : Theme.TEXT_MUTED);
            // Clicking either the hour label or the content area selects that hour for typing.
            hourLabelBtn.onClick = () -> { typingActiveHour = hour; lastW = -1; };
            row.addComponent(hourLabelBtn, hourColW, currentRowH);

            Panel colDiv = new Panel(0, 0, 1, currentRowH);
            colDiv.color = Theme.BORDER; colDiv.alpha = 40; colDiv.bordered = false;
            row.addComponent(colDiv, 1, currentRowH);

            Button contentBtn = new Button();
            contentBtn.Width = 0; contentBtn.Height = currentRowH; 
            contentBtn.Shape = 1; contentBtn.WordWrap = true;
            // Two spaces are added in front unless the text already starts with a space.
            contentBtn.Text = rawContent.isEmpty() ? "" : (rawContent.startsWith(" ") ? rawContent : "  " + rawContent); 
            contentBtn.TextAlignment = 0; contentBtn.FontSize = 10;
            contentBtn.BackgroundColor = rowBg;
            contentBtn.TextColor = isActiveTyping ? Theme.TEXT_PRIMARY :
                                   (hasEntry ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED);
            contentBtn.onClick = () -> { typingActiveHour = hour; lastW = -1; };
            row.addComponent(contentBtn, 0, currentRowH);

            if (hasAct) {
                Button actBtn = new Button();
                actBtn.Width = 20; actBtn.Height = currentRowH;
                actBtn.Text = "A"; actBtn.FontSize = 8; actBtn.FontBold = true;
                actBtn.BackgroundColor = Theme.ACCENT; actBtn.Shape = 1;
                // Fills and opens the summary dialog and leaves typing mode, so keys stop editing
                // the hour while the dialog is open.
                actBtn.onClick = () -> {
                    summaryDialogTitle = "Atividades às " + String.format("%02d:00", hour);
                    summaryDialogContent = String.join("\n", hourToActivities.get(hour));
                    isSummaryDialogOpen = true;
                    typingActiveHour = -2;
                    lastW = -1;
                };
                row.addComponent(actBtn, 20, currentRowH);
            }

            // Same flow as the activity button, but it lists the alarms for this hour.
            if (hasAlm) {
                Button almBtn = new Button();
                almBtn.Width = 20; almBtn.Height = currentRowH;
                almBtn.Text = ""; almBtn.iconName = "info"; almBtn.FontSize = 8;
                almBtn.BackgroundColor = Theme.GREEN; almBtn.Shape = 1;
                almBtn.onClick = () -> {
                    summaryDialogTitle = "Alarmes às " + String.format("%02d:00", hour);
                    summaryDialogContent = String.join("\n", hourToAlarms.get(hour));
                    isSummaryDialogOpen = true;
                    typingActiveHour = -2;
                    lastW = -1;
                };
                row.addComponent(almBtn, 20, currentRowH);
            }

            // Each hour row is followed by a 1-pixel divider, so the agenda holds 48 children.
            agenda.addComponent(row, 0, currentRowH);

            Divider rowDiv = Divider.horizontal(0, 0, notesW);
            rowDiv.color = Theme.BORDER; rowDiv.alpha = 25;
            agenda.addComponent(rowDiv, 0, 1);
        }

        notes.addComponent(agenda, 0, 0);
        body.addComponent(notes, notesW, 0);

        root.addComponent(body, 0, 0);

        // Records the inputs of this rebuild so render can detect the next change.
        lastW = W;
        lastH = H;
        lastYear = year;
        lastMonth = month;
        lastDay = selectedDay;
        lastTypingHour = typingActiveHour;
    }

    @Override
    public void render(Display d) {
        int W = d.getWidth();
        int H = d.getHeight();

        // Rebuilds only when one of the tracked inputs has changed since the last rebuild.
        if (W != lastW || H != lastH || year != lastYear || month != lastMonth || selectedDay != lastDay || typingActiveHour != lastTypingHour) {
            rebuildUI(W, H);
        }

        // Desenha a estrutura da interface base
        if (root != null) {
            root.render(d);
        }

        // Fundo opaco da área do título
        Panel opaqueHeaderBg = new Panel(0, 0, W, HEADER_H);
        opaqueHeaderBg.color = Theme.BG_BASE;
        opaqueHeaderBg.bordered = false;
        opaqueHeaderBg.render(d);

        // Desenha o cabeçalho do aplicativo
        Theme.drawWindowHeader(d, "Meu Calendário", false);

        // ── Botão Flutuante de IA (FAB Interno) ─────────────────────────────
        int fabAiW = 80, fabAiH = 28;
        // Right-aligned 8 pixels from the edge. handleInput computes the same box from lastW to
        // hit-test clicks.
        int fabAiX = W - fabAiW - 8; int fabAiY = 24;
        int[] fabBg = hoveredAiBtn ? new int[]{Theme.ACCENT[0]/2, Theme.ACCENT[1]/2, Theme.ACCENT[2]/2} : Theme.ACCENT;

        Button fabBtn = new Button(fabAiX, fabAiY, fabAiW, fabAiH, "IA", fabBg, Theme.TEXT_PRIMARY);
        fabBtn.iconName = "agent";
        fabBtn.Shape = 1; fabBtn.FontSize = 13; fabBtn.FontBold = true;
        fabBtn.render(d);

        // Only one of prompt, processing or result is drawn, in that priority. The summary dialog
        // is checked separately and draws on top.
        if (isAiPromptActive) {
            Panel dim = new Panel(0, 0, W, H);
            dim.color = new int[]{0, 0, 0}; dim.alpha = 160; dim.bordered = false;
            dim.render(d);

            Modal promptModal = new Modal(W, H, W - 40, 60, "");
            promptModal.dimOverlay = false; promptModal.render(d);
            
            // The trailing underscore acts as a text cursor after the typed prompt.
            com.telrolin.ui.widget.display.Label promptLbl = new com.telrolin.ui.widget.display.Label(promptModal.x + 12, promptModal.y + 22, promptModal.w - 24, "Comando IA: " + aiPrompt + "_");
            promptLbl.fontName = "SansSerif"; promptLbl.fontStyle = java.awt.Font.PLAIN; promptLbl.fontSize = 13;
            promptLbl.color = Theme.TEXT_PRIMARY;
            promptLbl.render(d);
            
        } else if (isAiProcessing) {
            Panel dim = new Panel(0, 0, W, H);
            dim.color = new int[]{0, 0, 0}; dim.alpha = 150; dim.bordered = false;
            dim.render(d);

            Modal loadModal = new Modal(W, H, 320, 90, "Processando");
            loadModal.dimOverlay = false; loadModal.render(d);
            
            com.telrolin.ui.widget.display.Label loadLbl = new com.telrolin.ui.widget.display.Label(loadModal.x + 16, loadModal.y + 60, loadModal.w - 32, "A IA está pensando...");
            loadLbl.fontName = "SansSerif"; loadLbl.fontStyle = java.awt.Font.PLAIN; loadLbl.fontSize = 13;
            loadLbl.color = Theme.TEXT_MUTED;
            loadLbl.render(d);
            
        } else if (isAiResultActive) {
            Modal resultModal = new Modal(W, H, 340, 120, "Resposta da IA");
            resultModal.render(d);
            resultModal.renderBody(d, aiResult + " (ENTER para sair)");
        }

        if (isSummaryDialogOpen) {
            Modal summaryModal = new Modal(W, H, 340, 120, summaryDialogTitle);
            summaryModal.render(d);
            summaryModal.renderBody(d, summaryDialogContent + " (ENTER para sair)");
        }
    }

    @Override
    public void handleInput(Input in) {
        // Widget clicks are blocked while the summary, prompt or result modal is open, but not
        // while processing.
        if (root != null && !isSummaryDialogOpen && !isAiPromptActive && !isAiResultActive) root.handleInput(in);

        // One key and one char are consumed per call. Every branch below works from these two
        // values.
        int key = in.getNextKey();
        char ch = in.getNextChar();

        // Escape closes the prompt or the result modal first. Otherwise it calls onExit, even
        // while processing. With the summary open, Escape is handled by the summary branch
        // instead.
        if (key == 27 /* KEY_ESCAPE */ && !isSummaryDialogOpen) {
            if (isAiPromptActive || isAiResultActive) {
                isAiPromptActive = false; isAiResultActive = false;
                mouseWasPressed = in.isMousePressed();
                return;
            }
            if (onExit != null) onExit.run();
            return;
        }

        if (isSummaryDialogOpen) {
            if (key == 27 || key == 10) {
                isSummaryDialogOpen = false;
            } else if (in.isMousePressed() && !mouseWasPressed) {
                isSummaryDialogOpen = false;
                in.clearBuffer();
            }
            mouseWasPressed = in.isMousePressed();
            return;
        }

        if (isAiPromptActive) {
            // Enter hands off to onAiButtonClicked. isAiPromptActive is not cleared here, so
            // leaving the prompt state is up to the callback.
            if (key == 10) {
                if (onAiButtonClicked != null) onAiButtonClicked.run();
            } else if (key == 8 /* KEY_BACKSPACE */ && aiPrompt.length() > 0) {
                aiPrompt = aiPrompt.substring(0, aiPrompt.length() - 1);
            } else if (ch >= 32 && ch != 127 && !Character.isISOControl(ch)) {
                aiPrompt += ch;
            }
            mouseWasPressed = in.isMousePressed();
            return;
        }

        if (isAiResultActive) {
            if (key == 10) isAiResultActive = false;
            mouseWasPressed = in.isMousePressed();
            return;
        }

        if (isAiProcessing) {
            mouseWasPressed = in.isMousePressed();
            return;
        }

        // Scroll da agenda pelas setas
        if (key == 38 /* KEY_UP */ && onAgendaScroll != null) {
            onAgendaScroll.onScroll(-1);
        } else if (key == 40 /* KEY_DOWN */ && onAgendaScroll != null) {
            onAgendaScroll.onScroll(1);
        }

        // Mouse wheel
        int mouseScroll = in.getMouseScroll();
        if (mouseScroll != 0 && onAgendaScroll != null) {
            // The wheel value is negated before it is passed on.
            onAgendaScroll.onScroll(-mouseScroll);
        }

        // Digitação na nota do dia ou na hora ativa
        if (typingActiveHour >= -1) {
            String targetText = (typingActiveHour == -1) ? currentNote : currentHours[typingActiveHour];
            if (key == 10 /* KEY_ENTER */) {
                targetText += "\n";
                if (onTyping != null) onTyping.onType(typingActiveHour, targetText);
                lastW = -1;
            } else if (key == 8 /* KEY_BACKSPACE */) {
                if (!targetText.isEmpty()) {
                    targetText = targetText.substring(0, targetText.length() - 1);
                    if (onTyping != null) onTyping.onType(typingActiveHour, targetText);
                    lastW = -1;
                }
            } else if (ch >= 32 && ch != 127 && !Character.isISOControl(ch)) {
                targetText += ch;
                if (onTyping != null) onTyping.onType(typingActiveHour, targetText);
                lastW = -1;
            }
        }

        // Interações de clique no FAB
        int fabAiW = 80, fabAiH = 28;
        // Uses the width from the last rebuild, matching render. Before any rebuild it falls back
        // to a 600-pixel width.
        int fabAiX = (lastW > 0) ? lastW - fabAiW - 8 : 600 - fabAiW - 8;
        int fabAiY_hit = 24;

        int mx0 = in.getMouseX(), my0 = in.getMouseY();
        // Opens a fresh, empty prompt only on the press edge inside the button box.
        if (in.isMousePressed() && !mouseWasPressed) {
            if (mx0 >= fabAiX && mx0 <= fabAiX + fabAiW && my0 >= fabAiY_hit && my0 <= fabAiY_hit + fabAiH) {
                aiPrompt = ""; isAiPromptActive = true;
            }
        }
        // Hover is off while the button is held, so render shows the darker colour only for an
        // unpressed pointer over the button.
        hoveredAiBtn = !in.isMousePressed() && mx0 >= fabAiX && mx0 <= fabAiX + fabAiW && my0 >= fabAiY_hit && my0 <= fabAiY_hit + fabAiH;
        mouseWasPressed = in.isMousePressed();
    }

    /**
     * Zero-padded year, month and day; for example, year 7, month 3 and day 5 give "0007-03-05".
     */
    private String getDateKey(int y, int m, int d) {
        return String.format("%04d-%02d-%02d", y, m, d);
    }
}

/*
 * Builds a daily digest screen with two views: a journal and a checklist of today's routine. On
 * init, a background thread either reuses the cached journal text or rebuilds it from weather,
 * profile, search, news, automation, activity, calendar, alarm and finance data. When an AI chat
 * service is unlocked and configured, it summarises that data. The text is then word-wrapped into
 * display rows, and today's routine is loaded. The routine merges timed entries from several app
 * data files, sorts them by minute of day, and restores check marks from a per-day file that is
 * rewritten on every toggle. AppCanvas draws whichever view is active and handles keys, scrolling
 * and clicks. A reading thread speaks the journal paragraph by paragraph and moves the scroll
 * position along with it.
 */
package com.telrolin.app.journal;

import com.telrolin.app.finance.FinanceApp;
import com.telrolin.app.news.NewsApp;
import com.telrolin.app.weather.WeatherApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.core.engine.AuroraSandbox;
import com.telrolin.core.models.Automation;
import com.telrolin.ui.core.LayoutApp;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.navigation.WindowHeader;

import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fulfils the platform Application contract: init builds the screen and starts loading, getScreen
 * hands that screen to the platform, and onDestroy stops any speech still running.
 */
public class JournalApp implements Application {

    /**
     * RGB triples shared by the canvas. The first two are the backdrop gradient ends. ACCENT
     * colours the listen button and bullets. HEAD colours headings and the listen button while
     * reading. BODY is body text, and MUTED is the footer text.
     */
    private static final int[] BG_TOP = { 15, 23, 42 };
    private static final int[] BG_BOT = { 2, 6, 23 };
    private static final int[] ACCENT = { 59, 130, 246 };
    private static final int[] HEAD   = { 167, 139, 250 };   // violeta claro para títulos
    private static final int[] BODY   = { 241, 245, 249 };
    private static final int[] MUTED  = { 148, 163, 184 };

    private OperatingSystem os;
    private Screen screen;
    private AppCanvas canvas;

    /**
     * Holds a placeholder until the loader thread replaces it with either the cached or the
     * freshly generated markdown text.
     */
    private String journalContent = "Carregando...";
    /**
     * Wrapped display rows produced by parseLines, one per 24 px screen row. A blank source line
     * becomes an empty string here.
     */
    private List<String> lines = new ArrayList<>();
    /**
     * Index into lines of the first visible row in journal view. Keys, the wheel, scrollbar
     * dragging and the reading thread all write it.
     */
    private int scrollY = 0;
    private int totalLines = 0;
    /**
     * Set by parseLines to (display height - 120) / 24. For example, a 600 px tall display gives
     * 20 rows.
     */
    private int visibleLines = 0;
    /**
     * Stays true until the journal text is ready. While it is true, render draws only a waiting
     * label.
     */
    private boolean isLoading = true;
    private boolean isReading = false;
    /**
     * Bumped each time reading starts. A reading thread keeps going, and clears isReading, only
     * while its captured number still matches. So stopping and restarting quickly makes the older
     * thread quit at its next paragraph instead of talking over the new one. It is volatile so
     * reading threads see bumps made on the input thread.
     */
    private volatile int readingGeneration = 0;
    /**
     * The speech process started for the current paragraph on Windows. It is destroyed when
     * reading is stopped.
     */
    private Process readingProcess = null;
    
    // Variáveis de Rotina
    private static class RoutineItem implements Comparable<RoutineItem> {
        /**
         * Display name of the app the entry came from. Together with title, it is the key used to
         * match saved check marks.
         */
        String source;
        String title;
        int timeMinutes;
        boolean checked;
        
        // Cache for rendering
        java.util.List<String> wrappedLines = null;
        /**
         * Row height in pixels: 20 per wrapped line plus 10, but never below 30. For example, 3
         * lines give 70.
         */
        int itemHeight = 30;
        /**
         * Top y of the row as drawn in the last frame, or -1 when the row was not drawn. Click
         * hit-testing depends on this value.
         */
        int renderY = -1;
        
        RoutineItem(String source, String title, int timeMinutes) {
            this.source = source;
            this.title = title;
            this.timeMinutes = timeMinutes;
            this.checked = false;
        }
        
        @Override
        public int compareTo(RoutineItem o) {
            return Integer.compare(this.timeMinutes, o.timeMinutes);
        }
    }
    
    /**
     * Replaced as a whole by loadRoutine. Render and input iterate whatever list is current.
     */
    private List<RoutineItem> routineItems = new ArrayList<>();
    private boolean isRoutineView = false;
    /**
     * Today's date as yyyy-MM-dd, set in loadRoutine. It names the per-day routine file and is the
     * prefix that calendar keys must start with.
     */
    private String todayRoutineDateStr = "";
    
    /**
     * A paragraph's text after marker conversion, plus the index in lines of its first wrapped
     * row. The reading thread uses that index to scroll to the paragraph it is speaking.
     */
    private static class ParagraphMeta {
        String text;
        int startLine;
        ParagraphMeta(String text, int startLine) { this.text = text; this.startLine = startLine; }
    }
    private List<ParagraphMeta> paragraphs = new ArrayList<>();

    /**
     * Paths inside platform storage. The journal cache and the millisecond timestamp of the last
     * generation both live under DIR.
     */
    private static final String DIR = "SYS.H/AppData/Journal";
    private static final String CACHE_FILE = DIR + "/journal.txt";
    private static final String TIMESTAMP_FILE = DIR + "/last_run.txt";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000L;

    /**
     * Sizes the canvas to the whole display and wires the header's close action to exit the app.
     * It then starts loading off the calling thread; until that thread clears isLoading, the
     * canvas shows only the waiting message.
     */
    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        int w = os.getDisplay().getWidth();
        int h = os.getDisplay().getHeight();

        screen = new Screen();
        canvas = new AppCanvas(w, h);
        WindowHeader header = new WindowHeader(w, "O Jornal Diário", true);
        header.onClose = () -> os.exitCurrentApplication();

        screen.addComponent(canvas);
        screen.addComponent(header);
        
        // Runs on its own thread because generation calls weather, news, finance and AI services
        // synchronously.
        new Thread(this::loadOrGenerateJournal).start();
    }

    @Override
    public Screen getScreen() { return screen; }

    /**
     * Guarded on isReading because toggleReading would otherwise start reading rather than stop
     * it.
     */
    @Override
    public void onDestroy() { if (isReading) toggleReading(); }

    /**
     * Regenerates when more than 24 h have passed since the stored timestamp, when there is no
     * usable timestamp (lastRun stays 0), or when there is no cache. For example, lastRun = 1,000
     * and now = 86,401,001 differ by 86,400,001 ms, so the journal is rebuilt. Only that branch
     * rewrites the timestamp.
     */
    private void loadOrGenerateJournal() {
        Storage s = os.getStorage();
        if (!s.exists(DIR)) s.createDirectory(DIR);

        long lastRun = 0;
        try {
            if (s.exists(TIMESTAMP_FILE)) {
                String tsStr = readFile(s, TIMESTAMP_FILE).trim();
                if (!tsStr.isEmpty()) lastRun = Long.parseLong(tsStr);
            }
        } catch (Exception e) {}

        long now = System.currentTimeMillis();
        if (now - lastRun > TWENTY_FOUR_HOURS || lastRun == 0 || !s.exists(CACHE_FILE)) {
            generateJournal(s);
            writeFile(s, TIMESTAMP_FILE, String.valueOf(now));
        } else {
            journalContent = readFile(s, CACHE_FILE);
            // An empty cache, or one containing this phrase, is regenerated here without touching
            // the timestamp file.
            if (journalContent == null || journalContent.isEmpty() || journalContent.contains("atividade(s) registrada(s)")) {
                generateJournal(s);
            } else {
                isLoading = false;
                parseLines();
            }
        }
        // Runs on the same loader thread after the journal is finished, so the routine list fills
        // only once journal generation or parsing is done.
        loadRoutine();
    }
    
    /**
     * Rebuilds today's items from their sources, then copies check marks from today's saved file
     * onto items with the same source and title, and writes the merged list back. New items start
     * unchecked. Saved marks for items that no longer exist are dropped.
     */
    private void loadRoutine() {
        Storage s = os.getStorage();
        java.time.LocalDate today = java.time.LocalDate.now();
        todayRoutineDateStr = String.format("%04d-%02d-%02d", today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        String routinePath = DIR + "/routine_" + todayRoutineDateStr + ".txt";
        
        generateRoutine(s, today);
        
        List<RoutineItem> oldItems = new ArrayList<>(routineItems);
        
        if (s.exists(routinePath)) {
            String content = readFile(s, routinePath);
            // Each saved line needs four '|'-separated fields. The split limit of 4 keeps any '|'
            // inside the title. The time field, p[2], is not read back, because the time comes
            // from the sources.
            String[] parts = content.split("\n");
            for (String line : parts) {
                if (line.trim().isEmpty()) continue;
                String[] p = line.split("\\|", 4);
                if (p.length == 4) {
                    boolean checked = "1".equals(p[0]);
                    String source = p[1];
                    String title = p[3];
                    // reconcile
                    for (RoutineItem item : oldItems) {
                        if (item.source.equals(source) && item.title.equals(title)) {
                            item.checked = checked;
                            // Stops at the first match. When two items share source and title,
                            // every saved line for them lands on the first item, so the second
                            // reloads unchecked.
                            break;
                        }
                    }
                }
            }
        }
        
        routineItems = oldItems;
        // Saving right away makes the day's file mirror the current sources, including the dropped
        // and added items.
        saveRoutine(s);
    }
    
    /**
     * Writes one line per item as flag|source|minutes|title, in the order loadRoutine parses. For
     * example, an unchecked alarm at 07:30 named Acordar becomes "0|Relógio|450|Acordar".
     */
    private void saveRoutine(com.telrolin.core.api.Storage s) {
        String routinePath = DIR + "/routine_" + todayRoutineDateStr + ".txt";
        StringBuilder sb = new StringBuilder();
        for (RoutineItem item : routineItems) {
            sb.append(item.checked ? "1" : "0").append("|")
              .append(item.source).append("|")
              .append(item.timeMinutes).append("|")
              .append(item.title).append("\n");
        }
        writeFile(s, routinePath, sb.toString());
    }
    
    /**
     * Clears the list, then appends items from four sources, each inside its own try, so a failure
     * in one source does not stop the later ones. Finally, it sorts by minute of day.
     */
    private void generateRoutine(com.telrolin.core.api.Storage s, java.time.LocalDate today) {
        routineItems.clear();
        
        // 1. Tasks
        try {
            List<com.telrolin.core.models.Automation> tasks = com.telrolin.core.services.Scheduler.getAutomations();
            for (com.telrolin.core.models.Automation t : tasks) {
                // Clock-based automations with a non-negative hour and minute get their exact
                // minute; for example, 8:15 gives 495. Clock-based ones without a valid time fall
                // back to 1439, and interval-based automations are left out entirely.
                if (!t.isIntervalBased() && t.getHour() >= 0 && t.getMinute() >= 0) {
                    int tm = t.getHour() * 60 + t.getMinute();
                    routineItems.add(new RoutineItem("Tarefas", t.getName(), tm));
                } else if (!t.isIntervalBased()) {
                    // sem horário definido: entra como "Dia Todo"
                    routineItems.add(new RoutineItem("Tarefas", t.getName(), 23 * 60 + 59)); // fallback
                }
            }
        } catch (Exception e) {}
        
        // 2. Activities
        try {
            String actDir = "SYS.H/AppData/Atividades";
            if (s.exists(actDir)) {
                // Activity lines are '|'-separated: field 0 is the title, 2 and 3 are hour and
                // minute, and 4, 5 and 6 are day, month and year. Only lines dated today are kept,
                // and a line with a non-numeric field is skipped by the inner catch.
                for (String file : s.listDirectory(actDir)) {
                    if (file.endsWith(".txt")) {
                        String content = readFile(s, actDir + "/" + file);
                        String[] lines = content.split("\n");
                        for (String aLine : lines) {
                            if (aLine.trim().isEmpty()) continue;
                            // The -1 limit keeps trailing empty fields, so the length check counts
                            // every separator.
                            String[] parts = aLine.split("\\|", -1);
                            if (parts.length >= 7) {
                                try {
                                    int d = Integer.parseInt(parts[4]);
                                    int mo = Integer.parseInt(parts[5]);
                                    int y = Integer.parseInt(parts[6]);
                                    if (d == today.getDayOfMonth() && mo == today.getMonthValue() && y == today.getYear()) {
                                        int tm = Integer.parseInt(parts[2]) * 60 + Integer.parseInt(parts[3]);
                                        routineItems.add(new RoutineItem("Atividades", parts[0], tm));
                                    }
                                } catch (Exception e) {}
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        
        // 3. Calendar
        try {
            String calPath = "SYS.H/AppData/Calendario/notas.txt";
            if (s.exists(calPath)) {
                String content = readFile(s, calPath);
                String[] lines = content.split("\n");
                for (String line : lines) {
                    // Calendar lines look like key=text, and only keys starting with today's date
                    // are used. An optional "_" followed by an hour sets the minute to hour*60;
                    // for example, a suffix of 14 gives 840. Without a suffix, or with one that
                    // does not parse, the time stays at 1439.
                    int eqIdx = line.indexOf('=');
                    // A value above 0 skips lines with no '=' and lines whose key would be empty.
                    if (eqIdx > 0) {
                        String key = line.substring(0, eqIdx).trim();
                        if (key.startsWith(todayRoutineDateStr)) {
                            int tm = 23 * 60 + 59;
                            if (key.contains("_")) {
                                try {
                                    String timeHour = key.split("_")[1];
                                    tm = Integer.parseInt(timeHour) * 60;
                                } catch (Exception e) {}
                            }
                            // Literal backslash-n sequences in the stored note become spaces so
                            // the note stays on one row.
                            String txt = line.substring(eqIdx + 1).trim().replace("\\n", " ");
                            routineItems.add(new RoutineItem("Calendário", txt, tm));
                        }
                    }
                }
            }
        } catch (Exception e) {}
        
        // 4. Alarms
        try {
            String alarmPath = "SYS.H/AppData/Despertador/alarms.txt";
            if (s.exists(alarmPath)) {
                String content = readFile(s, alarmPath);
                String[] lines = content.split("\n");
                for (String line : lines) {
                    if (line.trim().isEmpty()) continue;
                    String[] p = line.split(",");
                    // Alarm lines are comma-separated: the first field is H:MM and the last is the
                    // enabled flag. Only enabled lines with at least three fields count. The label
                    // is everything between the first and last comma, so "07:30,Acordar,true"
                    // gives 450 and "Acordar", and a label containing commas survives whole.
                    if (p.length >= 3 && Boolean.parseBoolean(p[p.length - 1])) {
                        if (p[0].contains(":")) {
                            int tm = Integer.parseInt(p[0].split(":")[0]) * 60 + Integer.parseInt(p[0].split(":")[1]);
                            routineItems.add(new RoutineItem("Relógio", line.substring(line.indexOf(',') + 1, line.lastIndexOf(',')), tm));
                        }
                    }
                }
            }
        } catch (Exception e) {}
        
        java.util.Collections.sort(routineItems);
    }

    private void generateJournal(Storage s) {
        // Refreshes the weather cache first so that getWeatherData reads current values from the
        // preferences.
        WeatherApp.updateWeatherCacheSync();

        // The context block is either sent to the AI as input or printed raw, depending on
        // licence, configuration and the response.
        StringBuilder context = new StringBuilder();
        context.append("Resumo do Clima (App Clima): ").append(getWeatherData()).append("\n");
        context.append("Informações (App Eu Sou): ").append(getEuSouData(s)).append("\n");
        context.append("Pesquisas (App Enciclopédia): ").append(getRecentSearches(s)).append("\n");

        StringBuilder journal = new StringBuilder();
        journal.append("## O Seu Jornal Diário\n\n");

        // Tenta usar a IA para fazer um resumo Markdown
        if (com.telrolin.core.system.LicenseManager.isAiUnlocked(s)) {
            com.telrolin.core.ai.AiConfig aiConfig = com.telrolin.core.ai.AiConfig.load(s);
            if (aiConfig.isConfigured()) {
                com.telrolin.core.ai.AiChatService chatService = new com.telrolin.core.ai.AiChatService(os);
                chatService.setAnonymous(true); // o contexto cita as pesquisas: a enciclopédia responderia no lugar do resumo
                String prompt = "Atue como um jornalista entusiasmado. Crie um breve resumo matinal com base nestas informações: "
                        + context.toString() + ". Use formatação Markdown, seja inspirador e direto. Retorne a resposta final, sem comentários adicionais.";
                
                com.telrolin.core.ai.AiResponse resp = chatService.process(prompt);
                if (!resp.isError()) {
                    // Prefers the long answer and falls back to the short one when the long one is
                    // null or empty.
                    String fullText = (resp.fullText != null && !resp.fullText.isEmpty()) ? resp.fullText : resp.shortText;
                    journal.append(fullText).append("\n\n");
                } else {
                    journal.append("Resumo não disponível (Erro na IA: ").append(resp.shortText).append(").\n\n");
                    journal.append(context.toString()).append("\n\n");
                }
            } else {
                journal.append("Resumo sem IA:\n").append(context.toString()).append("\n\n");
            }
        } else {
            journal.append("Resumo sem IA:\n").append(context.toString()).append("\n\n");
        }
        
        // SEÇÃO DE NOTÍCIAS EM DESTAQUE
        journal.append("## Últimas Notícias (App Notícias)\n");
        journal.append(getNewsData(s)).append("\n\n");

        // Outras Seções Crudas
        journal.append("## Automações (App Tarefas)\n");
        journal.append(getTasksData()).append("\n\n");
        
        journal.append("## Atividades do Dia (App Atividades)\n");
        journal.append(getActivitiesData(s)).append("\n\n");
        
        journal.append("## Notas do Dia (App Calendário)\n");
        journal.append(getCalendarData(s)).append("\n\n");

        journal.append("## Alarmes do Dia (App Relógio)\n");
        journal.append(getAlarmsData(s)).append("\n\n");

        journal.append("## Finanças do Dia (App Finanças)\n");
        journal.append(FinanceApp.getSummarySync(s)).append("\n\n");
        
        // The text is cached before parsing. This method does not write the timestamp; only
        // loadOrGenerateJournal's first branch does.
        journalContent = journal.toString();
        writeFile(s, CACHE_FILE, journalContent);
        isLoading = false;
        parseLines();
    }

    private String getWeatherData() {
        // Reads JSON that the weather app stores under "weatherJson" in the Java Preferences node
        // for its package. It needs success=true plus temperature, feels_like and wind; any
        // missing or invalid field throws and falls through to the default text.
        try {
            java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(WeatherApp.class);
            String json = prefs.get("weatherJson", null);
            if (json != null && !json.isEmpty()) {
                com.google.gson.JsonObject obj = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
                if (obj.has("success") && obj.get("success").getAsBoolean()) {
                    String temp = obj.get("temperature").getAsString();
                    String feels = obj.get("feels_like").getAsString();
                    String wind = obj.get("wind").getAsString();
                    return String.format("A temperatura atual é %s (sensação de %s), vento %s.", temp, feels, wind);
                }
            }
        } catch(Exception e) {}
        return "Sem dados climáticos.";
    }

    /**
     * A missing or empty profile gives the default text. Longer profiles are cut to 300 characters
     * followed by "...".
     */
    private String getEuSouData(Storage s) {
        String p = "SYS.H/AppData/EuSou/perfil.txt";
        String content = readFileOptional(s, p, "Sem perfil configurado.");
        if (content.length() > 300) return content.substring(0, 300) + "...";
        return content;
    }

    private String getRecentSearches(Storage s) {
        try {
            java.util.List<com.telrolin.core.ai.AiEncyclopedia.Entry> list = com.telrolin.core.ai.AiEncyclopedia.loadIndex(s);
            if (list.isEmpty()) return "Nenhuma pesquisa recente.";
            StringBuilder sb = new StringBuilder();
            // Takes at most the first three topics, in the index's own order.
            for (int i = 0; i < Math.min(3, list.size()); i++) {
                sb.append("- ").append(list.get(i).topic).append("\n");
            }
            return sb.toString();
        } catch (Exception e) { return "Erro ao ler histórico."; }
    }

    private String getNewsData(Storage s) {
        return NewsApp.getTopNewsSync(s);
    }

    /**
     * Lists every automation by name, including interval-based ones that the routine leaves out.
     */
    private String getTasksData() {
        try {
            List<Automation> tasks = com.telrolin.core.services.Scheduler.getAutomations();
            if (tasks.isEmpty()) return "Nenhuma automação configurada.";
            StringBuilder sb = new StringBuilder();
            for (Automation t : tasks) {
                sb.append("- ").append(t.getName()).append("\n");
            }
            return sb.toString();
        } catch (Exception e) { return "Erro ao ler automações."; }
    }

    /**
     * Parses the same activity format as generateRoutine and prints today's times as HH:MM; for
     * example, hour 9 and minute 5 give "09:05". It returns one of three texts: no folder, nothing
     * today, or the list.
     */
    private String getActivitiesData(Storage s) {
        String base = "SYS.H/AppData/Atividades";
        if (s.exists(base)) {
            java.time.LocalDate today = java.time.LocalDate.now();
            StringBuilder tasks = new StringBuilder();
            try {
                for (String f : s.listDirectory(base)) {
                    if (f.endsWith(".txt")) {
                        String content = readFile(s, base + "/" + f);
                        String[] lines = content.split("\n");
                        for (String aLine : lines) {
                            if (aLine.trim().isEmpty()) continue;
                            String[] parts = aLine.split("\\|", -1);
                            if (parts.length >= 7) {
                                try {
                                    int d = Integer.parseInt(parts[4]);
                                    int m = Integer.parseInt(parts[5]);
                                    int y = Integer.parseInt(parts[6]);
                                    if (d == today.getDayOfMonth() && m == today.getMonthValue() && y == today.getYear()) {
                                        tasks.append("- ").append(parts[0]).append(" às ")
                                             .append(String.format("%02d:%02d", Integer.parseInt(parts[2]), Integer.parseInt(parts[3])))
                                             .append("\n");
                                    }
                                } catch (Exception e) {}
                            }
                        }
                    }
                }
            } catch (Exception e) {}
            if (tasks.length() > 0) return tasks.toString().trim();
            return "Nenhuma atividade encontrada hoje.";
        }
        return "Sem atividades registradas.";
    }

    /**
     * Returns the raw notes file cut at 200 characters. It is not filtered to today, unlike the
     * routine.
     */
    private String getCalendarData(Storage s) {
        String p = "SYS.H/AppData/Calendario/notas.txt";
        String data = readFileOptional(s, p, "Nenhuma nota no calendário.");
        return data.length() > 200 ? data.substring(0, 200) + "..." : data;
    }

    /**
     * Returns the alarms file as stored, without parsing.
     */
    private String getAlarmsData(Storage s) {
        String p = "SYS.H/AppData/Despertador/alarms.txt";
        return readFileOptional(s, p, "Nenhum alarme configurado.");
    }

    // ── Word-wrap robusto com limite em pixels ──────────────────────────────

    private void parseLines() {
        // Measures with 14 pt plain SansSerif and allows a row to be the display width minus 120
        // px.
        os.getDisplay().setFont("SansSerif", Font.PLAIN, 14);
        int maxLineWidth = os.getDisplay().getWidth() - 120;

        lines = new ArrayList<>();
        paragraphs.clear();
        String[] raw = journalContent.split("\n");
        for (String aLine : raw) {
            String processed = aLine;
            String trimmed = aLine.trim();

            // Heading forms "##Title##", "## ", "# " and "### " all become the "▌ " marker that
            // renderLine draws as a heading. "- " and "* " become "• " bullets. For example, "###
            // Clima" becomes "▌ Clima".
            if (trimmed.length() >= 4 && trimmed.startsWith("##") && trimmed.endsWith("##"))
                processed = "▌ " + trimmed.substring(2, trimmed.length() - 2).trim();
            else if (trimmed.startsWith("## "))
                processed = "▌ " + trimmed.substring(3).trim();
            else if (trimmed.startsWith("# ") || trimmed.startsWith("### "))
                processed = "▌ " + trimmed.substring(trimmed.indexOf(" ")).trim();
            else if (trimmed.startsWith("- ") || trimmed.startsWith("* "))
                processed = "• " + trimmed.substring(2).trim();

            // A blank source line becomes one empty row and adds no paragraph, so reading skips
            // it.
            if (processed.trim().isEmpty()) {
                lines.add("");
            } else {
                // Recorded before the wrapped rows are added, so it points at the paragraph's
                // first row.
                int paraStart = lines.size();
                lines.addAll(wordWrapPx(processed, maxLineWidth));
                paragraphs.add(new ParagraphMeta(processed, paraStart));
            }
        }
        
        totalLines = lines.size();
        visibleLines = (os.getDisplay().getHeight() - 120) / 24;
    }

    private List<String> wordWrapPx(String text, int maxWidth) {
        // Greedy wrap by measured pixel width, where a width equal to maxWidth still fits. A word
        // wider than the limit is cut into the longest prefix that fits, with at least one
        // character per cut, and each piece goes on its own row. The remainder then joins the
        // normal flow of words.
        List<String> wrapped = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            while (os.getDisplay().getTextWidth(word) > maxWidth && word.length() > 1) {
                int split = 1;
                for (int i = 1; i < word.length(); i++) {
                    if (os.getDisplay().getTextWidth(word.substring(0, i + 1)) > maxWidth) break;
                    split = i + 1;
                }
                // Flushes the row being built before emitting a cut piece, so the piece never
                // shares a row with earlier words.
                if (sb.length() > 0) { wrapped.add(sb.toString()); sb = new StringBuilder(); }
                wrapped.add(word.substring(0, split));
                word = word.substring(split);
            }
            if (sb.length() == 0) { sb.append(word); }
            else if (os.getDisplay().getTextWidth(sb + " " + word) <= maxWidth) { sb.append(" ").append(word); }
            else { wrapped.add(sb.toString()); sb = new StringBuilder(word); }
        }
        if (sb.length() > 0) wrapped.add(sb.toString());
        return wrapped;
    }

    // ── Utilitários de IO ───────────────────────────────────────────────────

    private String readFile(Storage s, String path) {
        // Returns "" both for a missing file and for a failed read, so callers treat unreadable
        // and empty files the same way. Bytes are decoded as UTF-8.
        if (!s.exists(path)) return "";
        try (InputStream is = s.readFile(path)) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }

    private String readFileOptional(Storage s, String path, String defaultContent) {
        String content = readFile(s, path);
        // An empty file counts as absent and yields the caller's default text.
        return content.isEmpty() ? defaultContent : content;
    }

    private void writeFile(Storage s, String path, String content) {
        // Opens in overwrite mode (append false) and ignores failures. The stream variable named
        // os shadows the OperatingSystem field inside this block.
        try (OutputStream os = s.writeFile(path, false)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    // ── Text-to-Speech ──────────────────────────────────────────────────────

    private void toggleReading() {
        // When reading, the call stops it: it clears the flag, destroys the current speech process
        // and, on Windows, force-kills every running wscript.exe by image name. The reading thread
        // then exits at its next check. When not reading, the call starts a new reading thread.
        if (isReading) {
            isReading = false;
            if (readingProcess != null) {
                readingProcess.destroy();
                if (AuroraSandbox.isWindows()) {
                    try { Runtime.getRuntime().exec("taskkill /F /IM wscript.exe"); } catch (Exception ignored) {}
                }
            }
            return;
        }
        
        isReading = true;
        // The thread captures this number; the checks at the top of the loop and after it compare
        // against it.
        final int gen = ++readingGeneration;
        new Thread(() -> {
            // Snapshot para evitar ConcurrentModificationException
            List<ParagraphMeta> paraSnapshot = new ArrayList<>(paragraphs);
            
            for (ParagraphMeta meta : paraSnapshot) {
                // Checked before each paragraph, so a stop takes effect once the paragraph in
                // progress ends or its process is killed.
                if (!isReading || gen != readingGeneration) break;
                
                String raw = meta.text.trim();
                String text = raw.trim();
                // Paragraphs made only of dashes or box-drawing rules are not spoken.
                if (text.isEmpty() || text.matches("[-─]+")) continue;
                
                // These steps strip heading marks, emphasis, list markers, line breaks and any
                // character other than letters, digits and basic punctuation, then collapse
                // spaces. For example, "• **Sol** e 25°C" becomes "Sol e 25 C", and a period is
                // added below.
                text = text.replaceAll("(?m)^#{1,6}\\s*", "");
                text = text.replaceAll("[*_]{1,3}(.*?)[*_]{1,3}", "$1");
                text = text.replaceAll("(?m)^[-•\\d.]+\\s+", "");
                text = text.replaceAll("[\\r\\n]+", " ");
                text = text.replaceAll("[^\\p{L}\\p{N} .,;:!?'()-]+", " ");
                text = text.replaceAll("\\s{2,}", " ").trim();
                
                if (text.isEmpty()) continue;
                // Gives every paragraph closing punctuation so speech pauses between paragraphs.
                if (!text.matches(".*[.!?]$")) text += ".";
                
                text = text.replace("\"", " ").replace("\\", " ");
                
                // Headings are detected on the raw text and wrapped in SAPI markup with a 500 ms
                // pause before, a slower rate, and a 350 ms pause after.
                boolean isTitle = raw.startsWith("▌") || raw.startsWith("##");
                StringBuilder sapi = new StringBuilder();
                if (isTitle) {
                    sapi.append("<silence msec=\"500\"/>")
                        .append("<rate speed=\"-1\">").append(text).append("</rate>")
                        .append("<silence msec=\"350\"/>");
                } else {
                    sapi.append(text);
                }
                
                // Scroll visual
                int safeScroll = Math.max(0, meta.startLine);
                int maxS = Math.max(0, totalLines - visibleLines);
                safeScroll = Math.max(0, Math.min(maxS, safeScroll));
                scrollY = safeScroll;
                
                // On Windows, each paragraph is written to the same temporary VBScript file and
                // run through wscript in batch mode. waitFor makes paragraphs play one after
                // another. Elsewhere, the thread waits 50 ms per character of the markup string.
                if (AuroraSandbox.isWindows()) {
                    try {
                        File vbs = new File(System.getProperty("java.io.tmpdir"), "tts_jour.vbs");
                        try (FileWriter f = new FileWriter(vbs, StandardCharsets.UTF_8)) {
                            // Doubling quotes is how VBScript escapes them inside a string
                            // literal.
                            f.write("Dim s\n" +
                                    "Set s = CreateObject(\"SAPI.SpVoice\")\n" +
                                    "s.Rate = 0\n" +
                                    "s.Volume = 100\n" +
                                    "s.Speak \"" + sapi.toString().replace("\"", "\"\"") + "\", 8\n");
                        }
                        readingProcess = Runtime.getRuntime().exec("wscript //B \"" + vbs.getAbsolutePath() + "\"");
                        readingProcess.waitFor();
                    } catch (Exception ignored) {}
                } else {
                    // Fora do Windows apenas aguarda o tempo estimado da fala
                    try { Thread.sleep(sapi.length() * 50L); } catch (Exception ignored) {}
                }
            }
            // Only the current generation clears the flag, so a stale thread ending cannot cancel
            // a newer reading.
            if (gen == readingGeneration) isReading = false;
        }).start();
    }

    // ── Canvas ──────────────────────────────────────────────────────────────

    private class AppCanvas implements Widget {
        /**
         * The full display size, used for every layout computation and hit test.
         */
        int w, h;
        AppCanvas(int w, int h) { this.w = w; this.h = h; }

        @Override
        public void render(Display g) {
            // Every frame builds fresh widgets from the current state. Nothing visual is kept
            // between frames except the routine rows' cached wrapping.
            Backdrop backdrop = new Backdrop(0,0,w,h,BG_TOP,BG_BOT,true);
            backdrop.render(g);

            // While loading, only the backdrop and a centred message are drawn, and no buttons
            // exist.
            if (isLoading) {
                Label l = new Label(w/2 - 150, h/2, 300, "Gerando seu jornal diário... Por favor, aguarde.");
                l.fontName = "SansSerif"; l.fontStyle = Font.PLAIN; l.fontSize = 14; l.color = BODY;
                l.render(g);
                return;
            }

            // The hint bar sits at y = 24 + 32 = 56 and is 30 px tall. handleInput repeats these
            // numbers for hit testing, so both places must change together.
            int SB = 24, titleH = 32, hintBarH = 30;
            int hintBarY = SB + titleH;

            // Barra de título padronizada
            Theme.drawWindowHeader(g, "O Jornal Diário", false);

            // Barra de dica + botão TTS
            Panel hintBarPanel = new Panel(0, hintBarY, w, hintBarH);
            hintBarPanel.radius = 0;
            hintBarPanel.bordered = false;
            hintBarPanel.color = new int[]{ 30,41,59 };
            hintBarPanel.alpha = 255;
            hintBarPanel.render(g);

            String hint = "ESC sair  |  ↑↓ rolar  |  ENTER avançar";
            Label hintLbl = new Label(10, hintBarY + (hintBarH + 11) / 2 - 1, g.getTextWidth(hint), hint);
            hintLbl.fontName = "SansSerif"; hintLbl.fontStyle = Font.PLAIN; hintLbl.fontSize = 11; hintLbl.color = new int[]{ 200,200,210,180 };
            hintLbl.render(g);

            // Botão "Ouvir / Parar" no canto direito
            int bw = 90, bh = 24;
            // The listen button is 90×24, placed 10 px from the right edge and centred in the bar
            // at y = 56 + 3 = 59. The view toggle is 110 px wide, 10 px to its left. With w = 800,
            // they start at x = 700 and x = 580.
            int[] ttsBtn = { w - bw - 10, hintBarY + (hintBarH - bh) / 2, bw, bh };
            Button ttsBtnWidget = new Button(ttsBtn[0], ttsBtn[1], ttsBtn[2], ttsBtn[3], isReading ? "⏹ Parar" : "🔊 Ouvir", isReading ? new int[]{HEAD[0], HEAD[1], HEAD[2]} : ACCENT, new int[]{255, 255, 255});
            ttsBtnWidget.Shape = 1;
            ttsBtnWidget.FontSize = 12;
            ttsBtnWidget.FontBold = true;
            ttsBtnWidget.render(g);

            // Botão "Ver Jornal / Ver Rotina"
            int[] toggleBtn = { ttsBtn[0] - 110 - 10, ttsBtn[1], 110, bh };
            Button toggleBtnWidget = new Button(toggleBtn[0], toggleBtn[1], toggleBtn[2], toggleBtn[3], isRoutineView ? "📖 Ver Jornal" : "📋 Ver Rotina", new int[]{33, 150, 243}, new int[]{255, 255, 255});
            toggleBtnWidget.Shape = 1;
            toggleBtnWidget.FontSize = 12;
            toggleBtnWidget.FontBold = true;
            toggleBtnWidget.render(g);

            // Content starts below the hint bar at 56 + 30 + 20 = 106.
            int y = hintBarY + hintBarH + 20;
            int marginX = 50;

            g.setFont("SansSerif", Font.PLAIN, 14);
            
            if (isRoutineView) {
                g.setColor(0xFFFFFF);
                g.print("Rotina do Dia (" + todayRoutineDateStr + ")", marginX, y);
                y += 30;
                
                // Word-wrap caching if necessary
                int wrapW = w - 60 - (marginX + 25) - 10;
                for (RoutineItem r : routineItems) {
                    if (r.wrappedLines == null) {
                        String timeStr = r.timeMinutes >= 23*60+59 ? "Dia Todo" : String.format("%02d:%02d", r.timeMinutes/60, r.timeMinutes%60);
                        String fullStr = "[" + timeStr + "] " + r.source + ": " + r.title;
                        r.wrappedLines = wrapText(g, fullStr, wrapW);
                        r.itemHeight = Math.max(30, r.wrappedLines.size() * 20 + 10);
                    }
                }
                
                // Primeiro índice a partir do qual os itens restantes cabem na tela
                routineMaxScroll = 0;
                // Finds the first index from which the remaining rows fit in h - 150. For example,
                // with heights 30, 30 and 70 and 60 px of space, every tail is too tall, so the
                // value reaches 3 and is clamped to size - 1 = 2.
                for (int i = 0; i < routineItems.size(); i++) {
                    int remainingH = 0;
                    for (int j = i; j < routineItems.size(); j++) {
                        remainingH += routineItems.get(j).itemHeight;
                    }
                    if (remainingH <= h - 150) break;
                    routineMaxScroll = i + 1;
                }
                
                routineMaxScroll = Math.max(0, Math.min(routineMaxScroll, routineItems.size() - 1));
                // Re-clamped every frame because the list or its heights can change between
                // frames.
                routineScrollY = Math.max(0, Math.min(routineMaxScroll, routineScrollY));
                
                int currentY = y;
                
                // Clears every row's position so rows that are not drawn read as -1 when a click
                // arrives.
                for (RoutineItem r : routineItems) {
                    r.renderY = -1;
                }
                
                for (int i = routineScrollY; i < routineItems.size(); i++) {
                    RoutineItem r = routineItems.get(i);
                    // Stops before a row would cross h - 30, leaving room for the progress footer.
                    if (currentY + r.itemHeight > h - 30) break;
                    
                    r.renderY = currentY;
                    
                    // Draw Checkbox
                    g.setColor(r.checked ? 0x4CAF50 : 0x888888);
                    g.drawRect(marginX, currentY, 16, 16);
                    if (r.checked) {
                        g.setColor(0x4CAF50);
                        g.fillRect(marginX + 3, currentY + 3, 10, 10);
                    }
                    
                    g.setColor(r.checked ? 0x888888 : 0xFFFFFF);
                    List<String> wrapped = r.wrappedLines;
                    for (int j = 0; j < wrapped.size(); j++) {
                        g.print(wrapped.get(j), marginX + 25, currentY + 13 + j * 20);
                    }
                    
                    // Draw "IA" Quick Access Button
                    int iaBtnX = w - 60;
                    g.setColor(0x3F51B5);
                    g.fillRect(iaBtnX, currentY, 30, 16);
                    g.setColor(0xFFFFFF);
                    g.print("IA", iaBtnX + 8, currentY + 13);
                    
                    currentY += r.itemHeight;
                }
                
                // The scrollbar appears only when scrolling is possible. The drag result is stored
                // before drawing so the bar reflects it in the same frame.
                if (routineMaxScroll > 0) {
                    int scrollBarH = h - 90 - 30;
                    routineScrollY = LayoutApp.handleScrollbarDrag(os.getInput(), w - 10, 90, 8, scrollBarH, routineScrollY, routineMaxScroll);
                    LayoutApp.drawScrollbar(g, w - 10, 90, 8, scrollBarH, routineScrollY, routineMaxScroll);
                }
                
                String totalDone = "Progresso: " + routineItems.stream().filter(r -> r.checked).count() + "/" + routineItems.size();
                Label infoLbl = new Label((w - g.getTextWidth(totalDone)) / 2, h - 20, g.getTextWidth(totalDone) + 10, totalDone);
                infoLbl.fontName = "SansSerif"; infoLbl.fontStyle = Font.PLAIN; infoLbl.fontSize = 12; infoLbl.color = new int[]{ 136,136,136 };
                infoLbl.render(g);
                
                return;
            }

            int currentYNorms = y;
            // Journal rows are drawn 24 px apart at x = 24, up to visibleLines of them, starting
            // at scrollY.
            for (int aI = scrollY; aI < scrollY + visibleLines && aI < lines.size(); aI++) {
                renderLine(g, lines.get(aI), 24, currentYNorms, w - 48);
                currentYNorms += 24;
            }

            // Uses the same limit as the keyboard and wheel handlers, so every scroll path stops
            // at the same place.
            int maxScroll = Math.max(0, totalLines - visibleLines);
            if (maxScroll > 0) {
                int scrollBarH = h - y - 30;
                scrollY = com.telrolin.ui.core.LayoutApp.handleScrollbarDrag(os.getInput(), w - 10, y, 8, scrollBarH, scrollY, maxScroll);
                com.telrolin.ui.core.LayoutApp.drawScrollbar(g, w - 10, y, 8, scrollBarH, scrollY, maxScroll);
            }

            // Counts rows, not screens. For example, scrollY 0 with 50 rows shows "Página 1 de
            // 50".
            String infoNorm = "Página " + (scrollY + 1) + " de " + Math.max(1, totalLines);
            Label infoLbl = new Label((w - g.getTextWidth(infoNorm)) / 2, h - 10, g.getTextWidth(infoNorm) + 10, infoNorm);
            infoLbl.fontName = "SansSerif"; infoLbl.fontStyle = Font.PLAIN; infoLbl.fontSize = 12; infoLbl.color = MUTED;
            infoLbl.render(g);
        }

        /**
         * Measured in items, not pixels. routineMaxScroll is recomputed only by render, so input
         * clamps against the last frame's limit.
         */
        private int routineScrollY = 0;
        private int routineMaxScroll = 0;
        /**
         * A click fires only on the frame where the mouse goes from released to pressed, not on
         * every frame it is held.
         */
        private boolean wasPressed = false;

        @Override
        public void handleInput(Input input) {
            // Key 27 exits at once and skips the rest of the input handling.
            if (input.consumeKey(27)) { os.exitCurrentApplication(); return; } // ESC
            
            // Key 38 moves one step up and key 40 one step down. Moving up only needs the lower
            // clamp at 0.
            if (input.consumeKey(38)) {
                if (isRoutineView) routineScrollY = Math.max(0, routineScrollY - 1);
                else scrollY = Math.max(0, scrollY - 1);
            }
            if (input.consumeKey(40)) {
                if (isRoutineView) {
                    routineScrollY = Math.max(0, Math.min(routineMaxScroll, routineScrollY + 1));
                } else {
                    int maxS = Math.max(0, totalLines - visibleLines);
                    scrollY = Math.max(0, Math.min(maxS, scrollY + 1));
                }
            }
            // ENTER pages the journal by a full screen of rows and does nothing in the routine
            // view.
            if (input.consumeKey(10)) if (!isRoutineView) { int maxS = Math.max(0, totalLines - visibleLines); scrollY = Math.max(0, Math.min(maxS, scrollY + visibleLines)); } // ENTER
            // W and S move three steps, with the same clamps as single steps.
            if (input.consumeKey(87)) {
                if (isRoutineView) routineScrollY = Math.max(0, routineScrollY - 3);
                else scrollY = Math.max(0, scrollY - 3);
            } // W scroll
            if (input.consumeKey(83)) {
                if (isRoutineView) {
                    routineScrollY = Math.max(0, Math.min(routineMaxScroll, routineScrollY + 3));
                } else {
                    int maxS = Math.max(0, totalLines - visibleLines);
                    scrollY = Math.max(0, Math.min(maxS, scrollY + 3));
                }
            } // S scroll

            boolean clicked = input.isMousePressed() && !wasPressed;
            wasPressed = input.isMousePressed();
            if (clicked) {
                int mx = input.getMouseX(), my = input.getMouseY();
                // Recomputes the two button rectangles with the same numbers render uses. Bounds
                // are inclusive on every side.
                int SB = 24, titleH = 32, hintBarY = SB + titleH, hintBarH = 30;
                int bw = 90, bh = 24;
                int[] tx = { w - bw - 10, hintBarY + (hintBarH - bh) / 2, bw, bh };
                int[] tv = { tx[0] - 110 - 10, tx[1], 110, bh };
                
                // The view toggle is tested before the listen button, and each hit returns so one
                // click triggers only one action.
                if (mx >= tv[0] && mx <= tv[0] + tv[2] && my >= tv[1] && my <= tv[1] + tv[3]) {
                    isRoutineView = !isRoutineView;
                    return;
                }
                if (mx >= tx[0] && mx <= tx[0] + tx[2] && my >= tx[1] && my <= tx[1] + tx[3]) {
                    toggleReading();
                    return;
                }
                if (isRoutineView) {
                    // Walks the rows drawn last frame from the scroll position and stops at the
                    // first row that was not drawn.
                    for (int i = routineScrollY; i < routineItems.size(); i++) {
                        RoutineItem r = routineItems.get(i);
                        if (r.renderY == -1) break;
                        int cy = r.renderY;
                        int marginX = 50;
                        // click checkbox
                        if (mx >= marginX && mx <= marginX + 16 && my >= cy && my <= cy + 16) {
                            r.checked = !r.checked;
                            saveRoutine(os.getStorage());
                            return;
                        }
                        // click IA
                        int iaBtnX = w - 60;
                        // Opens a project agent app for this item, using the item's title and an
                        // id made from "quick_" plus the current milliseconds, then returns.
                        if (mx >= iaBtnX && mx <= iaBtnX + 30 && my >= cy && my <= cy + 16) {
                            com.telrolin.app.agents.AgentsApp.CustomAgent agent = new com.telrolin.app.agents.AgentsApp.CustomAgent(
                                "quick_" + System.currentTimeMillis(),
                                "Agente Fixo Rápido",
                                r.title,
                                0, 0, true, true, "txt", 2, false
                            );
                            os.launchApplication(new com.telrolin.app.agents.ProjectAgentApp(os, agent));
                            return;
                        }
                    }
                }
            }

            // Each wheel notch moves three steps, clamped like the keys.
            int scroll = input.getMouseScroll();
            if (scroll != 0) { 
                if (isRoutineView) {
                    routineScrollY = Math.max(0, Math.min(routineMaxScroll, routineScrollY + (scroll * 3)));
                } else {
                    int maxS = Math.max(0, totalLines - visibleLines); 
                    scrollY = Math.max(0, Math.min(maxS, scrollY + (scroll * 3))); 
                }
            }
        }
    }

    // ── Word-wrap em pixels usando o Display da renderização ────────────────

    private List<String> wrapText(Display g, String text, int maxPx) {
        // Same greedy pixel wrap as wordWrapPx, but it measures with the rendering Display and
        // whatever font is current. Render sets 14 pt plain before wrapping routine rows.
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String word : words) {
            while (g.getTextWidth(word) > maxPx && word.length() > 1) {
                int split = 1;
                for (int i = 1; i < word.length(); i++) {
                    if (g.getTextWidth(word.substring(0, i + 1)) > maxPx) break;
                    split = i + 1;
                }
                if (cur.length() > 0) {
                    lines.add(cur.toString());
                    cur = new StringBuilder();
                }
                lines.add(word.substring(0, split));
                word = word.substring(split);
            }
            if (cur.length() == 0) { cur.append(word); }
            else {
                String candidate = cur + " " + word;
                if (g.getTextWidth(candidate) > maxPx) { lines.add(cur.toString()); cur = new StringBuilder(word); }
                else { cur.append(" ").append(word); }
            }
        }
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    private void renderLine(Display g, String ln, int x, int y, int maxW) {
        // Picks the style from the row's prefix. Headings are bold 18 pt in HEAD, bullets are an
        // accent dot followed by 15 pt text, rows starting with "─" become a divider, and rows
        // with "**" get inline bold. Text baselines sit at y + 15.
        if (ln.isEmpty()) return;
        if (ln.startsWith("▌ ")) {
            Label tLbl = new Label(x, y + 15, maxW, ln.substring(2));
            tLbl.fontName = "SansSerif"; tLbl.fontStyle = Font.BOLD; tLbl.fontSize = 18; tLbl.color = HEAD;
            tLbl.render(g);
        } else if (ln.startsWith("• ")) {
            Label bullet = new Label(x, y + 15, 12, "•");
            bullet.fontName = "SansSerif"; bullet.fontStyle = Font.PLAIN; bullet.fontSize = 15; bullet.color = ACCENT;
            bullet.render(g);
            String text = ln.substring(2);
            if (text.contains("**")) renderInline(g, text, x + 16, y + 15, 15);
            else {
                Label bLbl = new Label(x + 16, y + 15, maxW, text);
                bLbl.fontName = "SansSerif"; bLbl.fontStyle = Font.PLAIN; bLbl.fontSize = 15; bLbl.color = BODY;
                bLbl.render(g);
            }
        } else if (ln.startsWith("─")) {
            // The divider is drawn 10 px below the row top in a fixed dark tone at full opacity.
            Divider lineAccent = Divider.horizontal(x, y + 10, maxW);
            lineAccent.color = new int[]{ 60, 65, 90 };
            lineAccent.alpha = 255;
            lineAccent.render(g);
        } else if (ln.contains("**")) {
            renderInline(g, ln, x, y + 15, 15);
        } else {
            Label norm = new Label(x, y + 15, maxW, ln);
            norm.fontName = "SansSerif"; norm.fontStyle = Font.PLAIN; norm.fontSize = 15; norm.color = BODY;
            norm.render(g);
        }
    }

    // Renderiza spans inline: **negrito** (Bold) vs texto normal
    private void renderInline(Display g, String text, int x, int y, int fontSize) {
        // Splitting on "**" with limit -1 makes odd-numbered parts the bold ones. For example, "a
        // **b** c" splits into "a ", "b" and " c", and only "b" is bold. An unmatched "**" makes
        // everything after it bold.
        String[] parts = text.split("\\*\\*", -1);
        int cx = x;
        for (int j = 0; j < parts.length; j++) {
            if (parts[j].isEmpty()) continue;
            boolean bold = (j % 2 == 1);
            Label segLbl = new Label(cx, y, 9999, parts[j]);
            segLbl.fontName = "SansSerif"; 
            segLbl.fontStyle = bold ? Font.BOLD : Font.PLAIN; 
            segLbl.fontSize = fontSize;
            segLbl.color = bold ? new int[]{255,255,255} : BODY;
            segLbl.render(g);
            // Sets the segment's own font before measuring so the next segment starts after this
            // one's true width.
            g.setFont(segLbl.fontName, segLbl.fontStyle, segLbl.fontSize);
            cx += g.getTextWidth(parts[j]);
        }
    }
}

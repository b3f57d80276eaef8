/*
 * Keeps the calendar notes in a sorted map loaded from the notes file and shares that same map
 * with the canvas. The canvas callbacks are wired to methods that change the shown date or edit a
 * note. Each edit updates the map and rewrites the whole file. selectDate fills the canvas fields
 * for one day: its note, its 24 hour notes, the activities from every .txt file in the activities
 * folder, and the enabled clock alarms. AI requests run on the shared executor; reply lines of the
 * form "[NOTA] key|text" become notes and the remaining lines are shown as the result.
 */
package com.telrolin.app.calendar;

import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.core.util.Log;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Calendário: nota do dia e notas de cada hora, guardadas em notas.txt (uma
 * "chave=valor" por linha, chave yyyy-MM-dd ou yyyy-MM-dd_HH, quebras de linha
 * como \n), que o alarme de hora em hora e o Jornal também leem. O CalendarCanvas
 * desenha tudo; este app guarda o estado e responde aos seus callbacks.
 */
public class CalendarApp implements Application, AiActionReceiver {

    private static final String NOTES_FILE = "SYS.H/AppData/Calendario/notas.txt";
    private static final String ACTIVITIES_DIR = "SYS.H/AppData/Atividades";
    private static final String ALARMS_FILE = "SYS.H/AppData/Despertador/alarms.txt";

    private OperatingSystem os;
    private Screen screen;
    private CalendarCanvas canvas;
    /**
     * A TreeMap keeps the keys sorted, so the file is written in date order with each day's hour
     * keys after its day key; the canvas reads this same instance.
     */
    private final Map<String, String> notes = new TreeMap<>();

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        loadNotes();
        canvas = new CalendarCanvas();
        canvas.notesMap = notes;
        canvas.onExit = () -> os.exitCurrentApplication();
        canvas.onPrevMonth = () -> changeMonth(-1);
        canvas.onNextMonth = () -> changeMonth(1);
        canvas.onToday = () -> selectDate(LocalDate.now());
        canvas.onDaySelected = (y, m, d) -> selectDate(LocalDate.of(y, m, d));
        canvas.onTyping = this::onTyping;
        canvas.onAgendaScroll = dir -> canvas.scrollAgenda(dir);
        canvas.onAiButtonClicked = () -> {
            canvas.isAiPromptActive = false;
            // A blank prompt just closes the prompt box without calling the AI.
            if (!canvas.aiPrompt.trim().isEmpty()) startAiProcessing(canvas.aiPrompt);
        };
        // Must run before the first render, because it fills the canvas fields that the drawing
        // reads.
        selectDate(LocalDate.now());

        screen = new Screen();
        screen.Title = "Calendário";
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width = os.getDisplay().getWidth();
        screen.Height = os.getDisplay().getHeight();
        screen.addComponent(canvas, 0, 0);
    }

    @Override
    public Screen getScreen() { return screen; }

    @Override
    public void onDestroy() {}

    @Override
    public void processAiCommand(String command) {
        startAiProcessing(command);
    }

    private static String dateKey(LocalDate d) {
        // Produces the yyyy-MM-dd day key; hour keys append "_HH" to it.
        return d.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    private LocalDate selectedDate() {
        return LocalDate.of(canvas.year, canvas.month, canvas.selectedDay);
    }

    private void changeMonth(int delta) {
        YearMonth ym = YearMonth.of(canvas.year, canvas.month).plusMonths(delta);
        // Clamps the day to the target month, so day 31 becomes 30 in a 30-day month and 28 in a
        // non-leap February.
        selectDate(ym.atDay(Math.min(canvas.selectedDay, ym.lengthOfMonth())));
    }

    /** Mostra o dia: suas notas e as marcas de atividades e alarmes por hora. */
    private void selectDate(LocalDate d) {
        canvas.year = d.getYear();
        canvas.month = d.getMonthValue();
        canvas.selectedDay = d.getDayOfMonth();
        String key = dateKey(d);
        canvas.currentNote = notes.getOrDefault(key, "");
        // The hour is zero-padded, so hour 7 reads key "_07"; onTyping must build keys with the
        // same padding or the notes would not be found.
        for (int h = 0; h < 24; h++) canvas.currentHours[h] = notes.getOrDefault(String.format("%s_%02d", key, h), "");
        canvas.hourToActivities = loadActivities(d);
        canvas.hourToAlarms = loadAlarms();
        canvas.resetTypingAndScroll();
    }

    private void onTyping(int hour, String text) {
        String key = dateKey(selectedDate());
        // A negative hour means the day note; otherwise the hour note and its "_HH" key are
        // updated.
        if (hour < 0) canvas.currentNote = text;
        else { canvas.currentHours[hour] = text; key += String.format("_%02d", hour); }
        setNote(key, text);
        saveNotes();
    }

    private void setNote(String key, String text) {
        // A blank text removes the key, so cleared notes vanish from the file rather than being
        // stored empty.
        if (text.trim().isEmpty()) notes.remove(key); else notes.put(key, text);
    }

    private List<String> readLines(String path) {
        List<String> lines = new ArrayList<>();
        Storage s = os.getStorage();
        if (!s.exists(path)) return lines;
        try (InputStream is = s.readFile(path);
             BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) if (!line.trim().isEmpty()) lines.add(line);
        } catch (Exception e) {
            Log.warn("CalendarApp", "Failed to read " + path, e);
        }
        return lines;
    }

    private void loadNotes() {
        notes.clear();
        for (String line : readLines(NOTES_FILE)) {
            int eq = line.indexOf('=');
            // eq > 0 rejects lines with an empty key; only the first '=' splits, so values may
            // contain '=', and the literal two characters \n become real newlines.
            if (eq > 0) setNote(line.substring(0, eq).trim(), line.substring(eq + 1).replace("\\n", "\n"));
        }
    }

    private void saveNotes() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : notes.entrySet()) {
            // Carriage returns are dropped and newlines escaped, so every note stays on one line;
            // this is the inverse of loadNotes.
            sb.append(e.getKey()).append('=').append(e.getValue().replace("\r", "").replace("\n", "\\n")).append('\n');
        }
        try (OutputStream out = os.getStorage().writeFile(NOTES_FILE, false)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.warn("CalendarApp", "Failed to save notes", e);
        }
    }

    /** Atividades do dia (nome|assunto|hora|minuto|dia|mes|ano), por hora. */
    private Map<Integer, List<String>> loadActivities(LocalDate d) {
        Map<Integer, List<String>> byHour = new HashMap<>();
        List<String> files = os.getStorage().exists(ACTIVITIES_DIR) ? os.getStorage().listDirectory(ACTIVITIES_DIR) : null;
        if (files == null) return byHour;
        for (String f : files) {
            if (!f.endsWith(".txt")) continue;
            for (String line : readLines(ACTIVITIES_DIR + "/" + f)) {
                // The -1 limit keeps trailing empty fields; a line "Reunião|Projeto|9|30|…"
                // matching the day goes under hour 9 as "09:30 Reunião - Projeto", and a line with
                // a bad number is skipped by the catch.
                String[] p = line.trim().split("\\|", -1);
                try {
                    if (p.length >= 7 && Integer.parseInt(p[4]) == d.getDayOfMonth()
                            && Integer.parseInt(p[5]) == d.getMonthValue() && Integer.parseInt(p[6]) == d.getYear()) {
                        int h = Integer.parseInt(p[2]);
                        byHour.computeIfAbsent(h, k -> new ArrayList<>())
                              .add(String.format("%02d:%02d %s - %s", h, Integer.parseInt(p[3]), p[0], p[1]));
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
        return byHour;
    }

    /** Alarmes ligados do Relógio (HH:mm,rótulo,ligado), que tocam todo dia, por hora. */
    private Map<Integer, List<String>> loadAlarms() {
        Map<Integer, List<String>> byHour = new HashMap<>();
        for (String line : readLines(ALARMS_FILE)) {
            String[] p = line.split(",");
            try {
                // The last field must parse as true; the label is everything between the first and
                // last comma, so "07:30,Acordar,true" gives hour 7 with "07:30 Acordar", on every
                // selected day.
                if (p.length >= 3 && Boolean.parseBoolean(p[p.length - 1])) {
                    byHour.computeIfAbsent(Integer.parseInt(p[0].split(":")[0]), k -> new ArrayList<>()).add(p[0] + " " + line.substring(line.indexOf(',') + 1, line.lastIndexOf(',')));
                }
            } catch (NumberFormatException ignored) {}
        }
        return byHour;
    }

    private void startAiProcessing(String userPrompt) {
        // Set on the calling thread before submitting, so the canvas shows the processing state at
        // once.
        canvas.isAiProcessing = true;
        AuroraGlobals.getExecutor().submit(() -> {
            AiChatService ai = new AiChatService(os);
            ai.setAnonymous(true);
            YearMonth ym = YearMonth.of(canvas.year, canvas.month);
            StringBuilder monthNotes = new StringBuilder("Notas do mês exibido:\n");
            notes.forEach((k, v) -> {
                // The "yyyy-MM" prefix from YearMonth matches both day and hour keys of the
                // displayed month.
                if (k.startsWith(ym.toString())) monthNotes.append(k).append('=').append(v.replace("\n", "\\n")).append('\n');
            });
            // The format described here is the one the loop below parses.
            ai.setSystemPrompt("Você gerencia o calendário do usuário: uma nota por dia (chave yyyy-MM-dd) e uma por hora "
                    + "(chave yyyy-MM-dd_HH, hora de 00 a 23). Para gravar uma nota, escreva numa linha própria:\n"
                    + "[NOTA] chave|texto\n"
                    + "Com o texto vazio a nota é apagada. Responda em português, de forma breve.\n"
                    + monthNotes
                    + "Dia selecionado: " + dateKey(selectedDate()) + ". Agora: "
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) + ".");
            AiResponse resp = ai.process(userPrompt);
            // May still be null when shortText is null; the loop then treats the text as empty.
            String text = resp.fullText != null && !resp.fullText.isEmpty() ? resp.fullText : resp.shortText;
            StringBuilder clean = new StringBuilder();
            boolean modified = false;
            for (String line : (text == null ? "" : text).split("\n")) {
                String t = line.trim();
                int bar = t.indexOf('|');
                // The key lies between the six-character "[NOTA]" and the first '|', so "[NOTA]
                // yyyy-MM-dd_14|Dentista" writes "Dentista" under that hour key.
                String key = t.startsWith("[NOTA]") && bar > 0 ? t.substring(6, bar).trim() : "";
                // Only day keys or hour keys 00 to 23 are accepted, and nothing is written from an
                // error response; rejected lines stay in the displayed text, and an empty text
                // deletes the note through setNote.
                if (!resp.isError() && key.matches("\\d{4}-\\d{2}-\\d{2}(_([01]\\d|2[0-3]))?")) {
                    setNote(key, t.substring(bar + 1).trim().replace("\\n", "\n"));
                    modified = true;
                } else {
                    clean.append(line).append('\n');
                }
            }
            if (modified) {
                saveNotes();
                // Re-selecting the same day reloads the canvas fields from the changed map.
                selectDate(selectedDate());
            }
            // When every line was a note command, a fixed success message is shown instead of an
            // empty result.
            canvas.aiResult = clean.toString().trim().isEmpty() ? "Ação executada com sucesso." : clean.toString().trim();
            canvas.isAiProcessing = false;
            canvas.isAiResultActive = true;
        });
    }
}

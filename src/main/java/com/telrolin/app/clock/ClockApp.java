/*
 * A clock app with three tabs (stopwatch, countdown timer and alarm list) keeps all its state in
 * ClockApp, while a ClockCanvas draws that state and reports input back through a Listener. init
 * works out the starting timer duration, loads saved alarms and any saved timer end time, and then
 * builds the screen. After that, most changes end in syncCanvas, which copies every field and a
 * fresh AlarmEntry array onto the canvas. The canvas's tick callbacks advance the stopwatch and
 * timer from wall-clock differences. Alarms are stored as comma-separated lines, and a running
 * timer is stored as an absolute end time in milliseconds.
 */
package com.telrolin.app.clock;

import com.telrolin.core.api.Application;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.util.Log;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ClockApp implements Application {
    private OperatingSystem os;
    private Screen screen;
    private ClockCanvas canvas;

    /**
     * Declaration order matters: switchTab cycles by ordinal, onTabBarClick indexes values()
     * directly, and syncCanvas sends the ordinal to the canvas.
     */
    private enum Tab { CRONOMETRO, TIMER, ALARMES }
    private Tab tab = Tab.CRONOMETRO;

    // Cronômetro
    private boolean croRunning = false;
    /**
     * croElapsed is accumulated running time in ms; croLastTick is the wall-clock time of the last
     * tick or toggle, which the next tick's delta is measured from.
     */
    private long croElapsed = 0, croLastTick = 0;

    // Temporizador
    private int timerMinutes = 5, timerSeconds = 0;
    private boolean timerRunning = false;
    private long timerLastTick, timerRemaining = 0;

    // Alarmes
    private static class Alarm {
        /**
         * time holds "HH:MM" as written by onAlarmEditorSave; openAlarmEditor parses it back by
         * splitting on the colon.
         */
        String time; String label; boolean on;
        Alarm(String t, String l, boolean o) { time=t; label=l; on=o; }
    }
    private List<Alarm> alarms = new ArrayList<Alarm>();
    private boolean isEditingAlarm = false;
    /**
     * A value of -1 means the editor is creating a new alarm; otherwise it is an index into
     * alarms.
     */
    private int editingAlarmIndex = -1;
    private int editHour = 0, editMinute = 0;
    private String editLabel = "";

    private static final int KEY_ESC = 27;
    private static final int KEY_LEFT = 37;
    private static final int KEY_RIGHT = 39;
    private static final int KEY_ENTER = 10;

    public void init(OperatingSystem os) {
        this.os=os;
        // Example: 5 minutes and 0 seconds gives 300000 ms. This runs before loadTimer so that a
        // saved running end time can overwrite it.
        timerRemaining = (timerMinutes*60L+timerSeconds)*1000L;
        // Loading must come before buildScreen, because buildScreen's syncCanvas copies the loaded
        // state onto the canvas, which does not exist until then.
        loadAlarms(); loadTimer(); buildScreen();
    }
    public Screen getScreen() { return screen; }
    public void onDestroy() {}

    /**
     * Both call syncCanvas, so they need init to have created the canvas first.
     */
    public void forceOpenTimer() { tab = Tab.TIMER; syncCanvas(); }
    public void forceOpenAlarms() { tab = Tab.ALARMES; syncCanvas(); }

    private void buildScreen() {
        int W=os.getDisplay().getWidth(), H=os.getDisplay().getHeight();
        canvas = new ClockCanvas();
        canvas.displayHeight = H;

        // Listener bridge
        canvas.listener = new ClockCanvas.Listener() {
            public void onTabSwitch(int dir) { switchTab(dir); }
            public void onTabBarClick(int tabIndex) { tab=Tab.values()[tabIndex]; syncCanvas(); }
            public void onKey(int key) { handleKey(key); }
            public void onScroll(int delta) {}
            // Example: started at 1000 and ticked at 1500 adds 500 ms. croLastTick advances even
            // while paused, so time spent paused is never counted.
            public void tickCronometro(long now) {
                if (croRunning) croElapsed += now - croLastTick;
                croLastTick = now;
                canvas.croElapsed = croElapsed;
                canvas.croRunning = croRunning;
            }
            // Example: 3000 ms remaining, last tick at 10000, now 10400 gives 2600. The result is
            // clamped at zero, and reaching zero stops the timer.
            public void tickTimer(long now) {
                if (timerRunning && timerRemaining>0) {
                    long d = now - timerLastTick;
                    timerRemaining = Math.max(0, timerRemaining - d);
                    if (timerRemaining==0) { timerRunning=false; }
                }
                timerLastTick = now;
                canvas.timerRemaining = timerRemaining;
                canvas.timerRunning = timerRunning;
            }
            public void onToggleCronometro() { toggleCronometro(); }
            public void onResetCronometro() { resetCronometro(); }
            public void onToggleTimer() { toggleTimer(); }
            public void onResetTimer() { resetTimer(); }
            // which 0 and 1 lower or raise the minutes, with minutes floored at 0 and no upper
            // bound. which 2 steps seconds down by 5 through +55 mod 60 (0 becomes 55), and which
            // 3 steps them up by 5 (55 becomes 0). Each calls resetTimer, which discards progress
            // and clears the saved end time.
            public void onTimerAdjust(int which) {
                switch(which) {
                    case 0: timerMinutes=Math.max(0,timerMinutes-1); resetTimer(); break;
                    case 1: timerMinutes++; resetTimer(); break;
                    case 2: timerSeconds=(timerSeconds+55)%60; resetTimer(); break;
                    case 3: timerSeconds=(timerSeconds+5)%60; resetTimer(); break;
                }
            }
            public void onAddAlarm() { openAlarmEditor(-1); }
            public void onDeleteAlarm(int i) { alarms.remove(i); saveAlarms(); syncCanvas(); }
            public void onToggleAlarm(int i) { alarms.get(i).on=!alarms.get(i).on; saveAlarms(); syncCanvas(); }
            public void onOpenAlarmEditor(int i) { openAlarmEditor(i); }
            public void onAlarmEditorCancel() { isEditingAlarm=false; syncCanvas(); }
            public void onAlarmEditorSave() {
                // Example: hour 7 and minute 5 give "07:05".
                String t = String.format("%02d:%02d",editHour,editMinute);
                // Editing keeps an empty label as entered; only a new alarm falls back to
                // "Alarme", and new alarms start enabled.
                if (editingAlarmIndex>=0) { alarms.get(editingAlarmIndex).time=t; alarms.get(editingAlarmIndex).label=editLabel; }
                else { alarms.add(new Alarm(t,editLabel.isEmpty()?"Alarme":editLabel,true)); }
                isEditingAlarm=false; saveAlarms(); syncCanvas();
            }
            // Adding 24 keeps the sum non-negative before the modulo, so hour 0 with delta -1
            // becomes 23.
            public void onAlarmEditorAdjustHour(int delta) { editHour=(editHour+delta+24)%24; syncCanvas(); }
            // Same wrap for minutes: minute 0 with delta -1 becomes 59.
            public void onAlarmEditorAdjustMinute(int delta) { editMinute=(editMinute+delta+60)%60; syncCanvas(); }
            public void onAlarmEditorUpdateLabel(String lbl) { editLabel=lbl; syncCanvas(); }
        };

        syncCanvas();

        screen = new Screen();
        screen.Title = "Relógio";
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width=W; screen.Height=H;
        screen.addComponent(canvas, 0, 0);
    }

    private void syncCanvas() {
        canvas.activeTab = tab.ordinal();
        canvas.croElapsed = croElapsed;
        canvas.croRunning = croRunning;
        canvas.timerRemaining = timerRemaining;
        canvas.timerRunning = timerRunning;
        canvas.timerMinutes = timerMinutes;
        canvas.timerSeconds = timerSeconds;
        canvas.isEditingAlarm = isEditingAlarm;
        canvas.editingAlarmIndex = editingAlarmIndex;
        canvas.editHour = editHour;
        canvas.editMinute = editMinute;
        canvas.editLabel = editLabel;
        // A new array is built on every sync, so the canvas never holds the alarms list itself.
        ClockCanvas.AlarmEntry[] entries = new ClockCanvas.AlarmEntry[alarms.size()];
        for (int i=0;i<alarms.size();i++) {
            Alarm a=alarms.get(i);
            entries[i] = new ClockCanvas.AlarmEntry(a.time, a.label, a.on);
        }
        canvas.alarms = entries;
    }

    private void handleKey(int key) {
        if (key==KEY_ESC) { os.exitCurrentApplication(); return; }
        // Changing tab sends focus back to the first control of the new tab.
        if (key==KEY_LEFT) { switchTab(-1); canvas.focusIndex = 0; }
        if (key==KEY_RIGHT) { switchTab(1); canvas.focusIndex = 0; }
        // Key 32 is space, which is handled the same as Enter.
        if (key==KEY_ENTER || key==32) handleSpaceEnter();
    }

    private void handleSpaceEnter() {
        if (tab == Tab.CRONOMETRO) {
            if (canvas.focusIndex == 0) toggleCronometro();
            else resetCronometro();
        } else if (tab == Tab.TIMER) {
            // Focus indices 0 to 3 use the same adjustments as onTimerAdjust; 4 starts or pauses
            // the timer and 5 resets it.
            if (canvas.focusIndex == 0) { timerMinutes=Math.max(0,timerMinutes-1); resetTimer(); }
            else if (canvas.focusIndex == 1) { timerMinutes++; resetTimer(); }
            else if (canvas.focusIndex == 2) { timerSeconds=(timerSeconds+55)%60; resetTimer(); }
            else if (canvas.focusIndex == 3) { timerSeconds=(timerSeconds+5)%60; resetTimer(); }
            else if (canvas.focusIndex == 4) toggleTimer();
            else if (canvas.focusIndex == 5) resetTimer();
        } else if (tab == Tab.ALARMES && !isEditingAlarm) {
            // Focus 0 to size-1 toggles that alarm, and focus equal to size opens a new alarm.
            // Nothing here runs while the editor is open.
            if (canvas.focusIndex >= 0 && canvas.focusIndex < alarms.size()) {
                Alarm a = alarms.get(canvas.focusIndex);
                a.on = !a.on; saveAlarms(); syncCanvas();
            } else if (canvas.focusIndex == alarms.size()) {
                openAlarmEditor(-1);
            }
        }
    }

    private void openAlarmEditor(int index) {
        isEditingAlarm = true;
        editingAlarmIndex = index;
        if (index >= 0) {
            Alarm a = alarms.get(index);
            // This expects a numeric "H:M" value; a malformed stored time makes parseInt throw.
            String[] parts = a.time.split(":");
            editHour = Integer.parseInt(parts[0]);
            editMinute = Integer.parseInt(parts[1]);
            editLabel = a.label;
        } else {
            editHour = 7; editMinute = 0; editLabel = "";
        }
        syncCanvas();
    }

    private void toggleCronometro() {
        // croLastTick is reset on both start and stop, so the next tick's delta begins at this
        // moment.
        croRunning=!croRunning; croLastTick=System.currentTimeMillis(); syncCanvas();
    }
    private void resetCronometro() { croRunning=false; croElapsed=0; syncCanvas(); }
    private void saveTimerState(long target) {
        try {
            OutputStream out = os.getStorage().writeFile("SYS.H/AppData/Despertador/timer.txt", false);
            if (out != null) { out.write(String.valueOf(target).getBytes("UTF-8")); out.close(); }
        } catch (Exception e) { Log.warn("ClockApp", "Failed to save timer state", e); }
    }

    private void toggleTimer() {
        // A finished timer is refilled to its full duration first, so toggling it starts a fresh
        // countdown.
        if (timerRemaining==0) resetTimer();
        timerRunning=!timerRunning; timerLastTick=System.currentTimeMillis(); 
        if (timerRunning) {
            // Example: now = 1000000 with 60000 ms remaining saves 1060000. A value of 0 is saved
            // when the timer is not running.
            saveTimerState(System.currentTimeMillis() + timerRemaining);
        } else {
            saveTimerState(0);
        }
        syncCanvas();
    }
    private void resetTimer() {
        timerRunning=false; timerRemaining=(timerMinutes*60L+timerSeconds)*1000L; 
        saveTimerState(0); 
        syncCanvas(); 
    }

    private void switchTab(int dir) {
        // Adding vals.length keeps the index non-negative: from CRONOMETRO (0) with dir -1 gives
        // (0-1+3)%3 = 2, ALARMES.
        Tab[] vals=Tab.values(); int idx=(tab.ordinal()+dir+vals.length)%vals.length;
        tab=vals[idx]; syncCanvas();
    }

    // ── Storage ──
    private void loadTimer() {
        // An end time still in the future resumes the countdown with the difference. A positive
        // end time already past leaves the timer at zero and stopped. A stored 0 keeps the
        // duration set in init.
        if (os.getStorage().exists("SYS.H/AppData/Despertador/timer.txt")) {
            try {
                InputStream is = os.getStorage().readFile("SYS.H/AppData/Despertador/timer.txt");
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = br.readLine();
                if (line != null && !line.trim().isEmpty()) {
                    long targetTime = Long.parseLong(line.trim());
                    long now = System.currentTimeMillis();
                    if (targetTime > 0 && targetTime > now) {
                        timerRemaining = targetTime - now;
                        timerRunning = true;
                        timerLastTick = now;
                    } else if (targetTime > 0) {
                        timerRemaining = 0; timerRunning = false;
                    }
                } br.close();
            } catch (Exception e) { Log.warn("ClockApp", "Failed to load timer state", e); }
        }
    }

    private void loadAlarms() {
        // The list is cleared so that loading again does not duplicate entries.
        alarms.clear();
        if (os.getStorage().exists("SYS.H/AppData/Despertador/alarms.txt")) {
            try {
                InputStream is = os.getStorage().readFile("SYS.H/AppData/Despertador/alarms.txt");
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    // The time is the first field and the enabled flag is the text after the last
                    // comma. The label is everything in between, so a label containing commas is
                    // read back whole. Lines with fewer than three fields are skipped, and
                    // parseBoolean reads anything other than "true" as false.
                    String[] parts = line.split(",");
                    if (parts.length >= 3) {
                        alarms.add(new Alarm(parts[0], line.substring(line.indexOf(',') + 1, line.lastIndexOf(',')), Boolean.parseBoolean(line.substring(line.lastIndexOf(',') + 1))));
                    }
                } br.close();
            } catch (Exception e) { Log.warn("ClockApp", "Failed to load alarms", e); }
        } else {
            // Sample alarms are created only when the file is missing; an existing empty file
            // gives an empty list.
            createExamples(); // Create examples if none exist
        }
    }

    private void createExamples() {
        alarms.add(new Alarm("06:30", "Acordar para a Escola", true));
        alarms.add(new Alarm("15:00", "Hora de Estudar", true));
        alarms.add(new Alarm("21:30", "Hora de Dormir", false));
        saveAlarms();
    }

    private void saveAlarms() {
        StringBuilder sb = new StringBuilder();
        for (Alarm a : alarms) {
            // Line breaks in labels become spaces so each alarm stays on one line. Commas are left
            // as they are, which the loader handles by reading between the first and last comma.
            sb.append(a.time).append(",").append(a.label.replace('\r', ' ').replace('\n', ' ')).append(",").append(a.on).append("\n");
        }
        try {
            // The folder is created first so the very first save can write the file.
            os.getStorage().createDirectory("SYS.H/AppData/Despertador");
            OutputStream out = os.getStorage().writeFile("SYS.H/AppData/Despertador/alarms.txt", false);
            if (out != null) {
                out.write(sb.toString().getBytes("UTF-8"));
                out.close();
            }
        } catch (Exception e) { Log.warn("ClockApp", "Failed to save alarms", e); }
    }

}

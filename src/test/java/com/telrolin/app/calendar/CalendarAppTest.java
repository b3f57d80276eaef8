/*
 * Exercises the calendar canvas against a DesktopStorage rooted in a JUnit temp folder. Notes
 * typed per day and per hour are written to a text file and read back by a freshly opened app.
 * Activity and alarm files written for other apps mark hours of the selected day, and moving to
 * the next month clamps the selected day. Each open() builds a new app on the same folder, so a
 * later call sees what an earlier one saved.
 */
package com.telrolin.app.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.desktop.storage.DesktopStorage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telrolin.ui.FakeDevices;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

class CalendarAppTest {

    @TempDir
    Path dir;

    /** Opens the app on a system whose storage is the temp folder (SYS.H = dir). */
    private CalendarCanvas open() {
        // The second argument is the folder whose AppData subtree the app reads and writes, as the
        // paths in write() and the assertions show.
        Storage storage = new DesktopStorage(dir.resolve("user"), dir);
        // A do-nothing Display: methods returning int yield 0 and all others null, so the app can
        // query sizes without a real screen.
        Display display = (Display) Proxy.newProxyInstance(Display.class.getClassLoader(), new Class<?>[]{Display.class},
                (p, m, a) -> m.getReturnType() == int.class ? 0 : null);
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null);
        CalendarApp app = new CalendarApp();
        app.init(os);
        // The canvas is the first child of the screen's layout, and the tests call its callbacks
        // and read its fields directly.
        return (CalendarCanvas) app.getScreen().getLayout().children.get(0).widget;
    }

    private void write(String path, String text) throws Exception {
        Path p = dir.resolve("AppData").resolve(path);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text, StandardCharsets.UTF_8);
    }

    @Test
    void notesAreSavedAsTheHourlyAlarmAndTheJournalReadThem() throws Exception {
        CalendarCanvas c = open();
        c.onDaySelected.onDaySelected(2026, 3, 5);
        // Hour -1 is the day's general note; its newline is stored escaped as \n so the note stays
        // on one line, as the first expected line shows.
        c.onTyping.onType(-1, "Aniversário\nda Ana");
        c.onTyping.onType(14, "Dentista");
        // Typing x and then an empty string at hour 9 leaves no line for that hour, so clearing a
        // note removes its entry.
        c.onTyping.onType(9, "x");
        c.onTyping.onType(9, "");
        assertEquals(List.of("2026-03-05=Aniversário\\nda Ana", "2026-03-05_14=Dentista"),
                Files.readAllLines(dir.resolve("AppData/Calendario/notas.txt")));

        CalendarCanvas reopened = open();
        reopened.onDaySelected.onDaySelected(2026, 3, 5);
        assertEquals("Aniversário\nda Ana", reopened.currentNote);
        assertEquals("Dentista", reopened.currentHours[14]);
        assertEquals("", reopened.currentHours[9]);
    }

    @Test
    void hoursAreMarkedFromTheDaysActivitiesAndTheEnabledAlarms() throws Exception {
        // Only this file's last three fields match the day selected below, so the second activity
        // must not appear.
        write("Atividades/1.txt", "Prova|Matemática|9|30|13|10|2026");
        write("Atividades/2.txt", "Outro dia|x|10|0|14|10|2026");
        // One alarm per line as time,label,enabled; the disabled 08:00 alarm must not mark hour 8.
        write("Despertador/alarms.txt", "07:15,Acordar,true\n08:00,Desligado,false\n");
        CalendarCanvas c = open();
        c.onDaySelected.onDaySelected(2026, 10, 13);
        // Activities are keyed by hour and shown as HH:MM title - subject.
        assertEquals(Map.of(9, List.of("09:30 Prova - Matemática")), c.hourToActivities);
        assertEquals(Map.of(7, List.of("07:15 Acordar")), c.hourToAlarms);
    }

    @Test
    void nextMonthKeepsTheDayWithinTheShorterMonth() {
        CalendarCanvas c = open();
        // Day 31 of month 1, then next month, must give day 28 of month 2, the last day of that
        // month in 2027.
        c.onDaySelected.onDaySelected(2027, 1, 31);
        c.onNextMonth.run();
        assertEquals(List.of(2027, 2, 28), List.of(c.year, c.month, c.selectedDay));
    }
}

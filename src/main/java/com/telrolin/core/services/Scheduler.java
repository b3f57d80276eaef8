/*
 * Keeps the system's automations in one shared copy-on-write list, which init loads from a JSON
 * file in storage and save writes back to the same file. The private list subclass calls save
 * after each single add and each remove by index, and tickIntervalAutomations saves once it moves
 * any run time forward. save returns early while storage is null, so changes made before init stay
 * in memory only, and init replaces the list only when the file parses.
 */
package com.telrolin.core.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.core.models.Automation;
import com.telrolin.core.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Aurora OS
 * Automações do sistema (app Tarefas). A lista é viva: o Tarefas insere nela e o
 * BackgroundServices a lê a cada ciclo; cada inclusão ou remoção a grava em SYS.H.
 */
public final class Scheduler {
    private static final String DIR = "SYS.H/AppData/TaskMgr";
    private static final String FILE = DIR + "/automations.json";
    private static final Gson gson = new Gson();
    /**
     * getAutomations returns this list as is, so callers edit the live list and their single adds
     * and index removes are saved.
     */
    private static final AutomationList automations = new AutomationList();
    /**
     * Volatile so a save on another thread sees the storage that init set.
     */
    private static volatile Storage storage;

    private Scheduler() {
    }

    public static void init(OperatingSystem os) {
        storage = os.getStorage();
        if (!storage.exists(FILE)) return;
        try (InputStream in = storage.readFile(FILE)) {
            List<Automation> saved = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeToken<List<Automation>>() {}.getType());
            // Cleared only after parsing succeeds, so a read or parse failure leaves the current
            // list as it was.
            automations.clear();
            // Gson yields null for empty input, which leaves the list empty.
            if (saved != null) automations.addAll(saved);
        } catch (Exception e) {
            Log.warn("Scheduler", "Failed to load automations", e);
        }
    }

    public static List<Automation> getAutomations() {
        return automations;
    }

    public static void addAutomation(Automation automation) {
        automations.add(automation);
    }

    public static void removeAutomation(int index) {
        automations.remove(index);
    }

    /**
     * Automações por intervalo que venceram: passaram intervalMinutes desde a última
     * execução (a primeira conta a partir do primeiro ciclo). Marca a execução agora.
     */
    public static List<Automation> tickIntervalAutomations() {
        long now = System.currentTimeMillis();
        List<Automation> due = new ArrayList<>();
        boolean changed = false;
        for (Automation a : automations) {
            if (!a.isIntervalBased()) continue;
            // Due once intervalMinutes have passed. Interval 5 is 300000 ms, so a last run at
            // 1000000 is due at now 1300000. A run time of 0 means the automation has not been
            // seen yet.
            if (a.getLastRunTime() == 0 || now - a.getLastRunTime() >= a.getIntervalMinutes() * 60_000L) {
                // A first sighting only starts the clock and is not returned, so the first run
                // comes one full interval later.
                if (a.getLastRunTime() != 0) due.add(a);
                a.setLastRunTime(now);
                changed = true;
            }
        }
        if (changed) save();
        return due;
    }

    private static synchronized void save() {
        if (storage == null) return;
        storage.createDirectory(DIR);
        try (OutputStream out = storage.writeFile(FILE, false)) {
            out.write(gson.toJson(automations).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.warn("Scheduler", "Failed to save automations", e);
        }
    }

    /** Lista que se grava a cada inclusão ou remoção. */
    private static final class AutomationList extends CopyOnWriteArrayList<Automation> {
        @Override
        public boolean add(Automation a) {
            super.add(a);
            save();
            return true;
        }

        @Override
        public void add(int index, Automation a) {
            super.add(index, a);
            save();
        }

        @Override
        public Automation remove(int index) {
            // An invalid index throws before save runs, so the file is not rewritten.
            Automation removed = super.remove(index);
            save();
            return removed;
        }
    }
}

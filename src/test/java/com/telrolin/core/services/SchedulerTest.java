/*
 * Checks how the scheduler keeps automations in storage and when it reports interval automations
 * as due. It uses a real desktop storage in a temporary folder, reached through a fake system that
 * answers only getStorage. Each test starts from an emptied list that init reloads from that
 * folder.
 */
package com.telrolin.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.core.models.Automation;
import com.telrolin.desktop.storage.DesktopStorage;

import com.telrolin.ui.FakeDevices;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchedulerTest {

    @TempDir Path sandbox;
    OperatingSystem os;

    @BeforeEach
    void boot() {
        Storage storage = new DesktopStorage(sandbox.resolve("user"), sandbox.resolve("appdata"));
        os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : null);
        // The list comes from a static getter and outlives a single test, so it is emptied before
        // init loads the folder.
        Scheduler.getAutomations().clear();
        Scheduler.init(os);
    }

    @Test
    void automationsMadeInTarefasSurviveARestart() {
        Scheduler.addAutomation(new Automation("Beber Água", "notificar://Água!", 60));
        Scheduler.addAutomation(new Automation("Lição", "notificar://Lição!", 15, 0));
        // Tarefas edits in place: remove, then insert straight into the live list
        Scheduler.removeAutomation(1);
        Scheduler.getAutomations().add(0, new Automation("Dormir", "notificar://Boa noite", 21, 30, "Diário", ""));

        // Clearing and calling init again acts as a restart. After removal and insertion the list
        // was [Dormir, Beber Água], so both expected entries must come back from what was saved.
        Scheduler.getAutomations().clear();
        Scheduler.init(os);
        List<Automation> autos = Scheduler.getAutomations();
        assertEquals(2, autos.size());
        assertEquals("Dormir", autos.get(0).getName());
        assertEquals(30, autos.get(0).getMinute());
        assertEquals(60, autos.get(1).getIntervalMinutes());
    }

    @Test
    void intervalAutomationIsDueEachTimeItsMinutesPass() {
        Automation water = new Automation("Beber Água", "notificar://Água!", 60);
        Scheduler.addAutomation(water);
        Scheduler.addAutomation(new Automation("Dormir", "notificar://Boa noite", 0, 0));

        assertEquals(List.of(), Scheduler.tickIntervalAutomations()); // the first tick starts the count
        long start = water.getLastRunTime();
        assertTrue(start > 0);
        // 59 minutes back is one short of the 60-minute interval, so nothing is due; 60 back makes
        // water alone due, and the tick right after returns nothing again.
        water.setLastRunTime(start - 59 * 60_000L);
        assertEquals(List.of(), Scheduler.tickIntervalAutomations());
        water.setLastRunTime(start - 60 * 60_000L);
        assertEquals(List.of(water), Scheduler.tickIntervalAutomations());
        assertEquals(List.of(), Scheduler.tickIntervalAutomations());
        assertTrue(water.getLastRunTime() >= start);
    }
}

/*
 * Opens the finance app on a hand-written JSON file with two tabs and drives its toolbar and forms
 * directly, setting form fields by reflection. One test checks that creating a tab with an
 * existing name keeps that tab's transactions in the summary. The other checks that saving a
 * transaction after every tab is deleted closes the form.
 */
package com.telrolin.app.finance;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.ui.FakeDevices;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

class FinanceAppTest {

    @TempDir
    Path dir;

    Storage storage;

    /** Opens Finanças on tabs Pessoal (one expense) and Empresa. */
    private Screen open() throws Exception {
        // Kept in a field so a test can pass the same storage to getSummarySync after the app has
        // saved.
        storage = new DesktopStorage(dir.resolve("user"), dir);
        Path data = dir.resolve("AppData/Financas/dados.json");
        Files.createDirectories(data.getParent());
        // Pessoal holds one 50.00 expense and Empresa none, so Pessoal's summary line must show
        // -50.00 and +0.00.
        Files.writeString(data, "{\"flowNames\":[\"Pessoal\",\"Empresa\"],\"flowData\":{\"Pessoal\":[{\"name\":\"lanche\",\"amount\":50.0,"
                + "\"isIncome\":false,\"createdAt\":\"2026-03-05T10:00:00\"}],\"Empresa\":[]}}", StandardCharsets.UTF_8);
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage
                : name.equals("getDisplay") ? FakeDevices.display(new ArrayList<>()) : null);
        FinanceApp app = new FinanceApp();
        app.init(os);
        return app.getScreen();
    }

    /** The toolbar buttons: new tab, rename tab, delete tab, new transaction, AI. */
    private static void click(Screen screen, int button) {
        // The toolbar is the layout's second child, and button indexes its children in the order
        // the doc comment lists.
        HorizontalArrangement bar = (HorizontalArrangement) screen.getLayout().children.get(1).widget;
        ((Button) bar.children.get(button).widget).onClick.run();
    }

    /**
     * Sets a private TextField by name, so renaming the field makes the test fail with
     * NoSuchFieldException.
     */
    private static void type(Object form, String field, String text) throws Exception {
        Field f = form.getClass().getDeclaredField(field);
        f.setAccessible(true);
        ((TextField) f.get(form)).Text = text;
    }

    @Test
    void aNewTabNamedLikeAnotherKeepsThatTabsTransactions() throws Exception {
        Screen screen = open();
        // Button 0 opens the new-tab form as the screen overlay.
        click(screen, 0);
        FinanceTabForm form = (FinanceTabForm) screen.overlay;
        type(form, "nameField", "Pessoal");
        form.onSave.run();   // Criar
        // The summary must still report the existing Pessoal expense, so saving a duplicate name
        // must not wipe it.
        assertTrue(FinanceApp.getSummarySync(storage).contains("Pessoal: Receita (+0.00), Despesa (-50.00)"),
                FinanceApp.getSummarySync(storage));
    }

    @Test
    void aTransactionSavedWithNoTabLeftClosesTheForm() throws Exception {
        Screen screen = open();
        // Button 2 twice deletes both tabs, then button 3 opens a transaction form with no tab to
        // save into.
        click(screen, 2);
        click(screen, 2);
        click(screen, 3);
        FinanceTransactionForm form = (FinanceTransactionForm) screen.overlay;
        type(form, "nameField", "lanche");
        type(form, "amountField", "50");
        form.onSave.run();   // Salvar
        // A null overlay means the form closed instead of staying open.
        assertNull(screen.overlay);
    }
}

package com.telrolin.ui.widget.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telrolin.core.api.Display;
import com.telrolin.ui.FakeDevices;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class DropdownTest {

    @Test
    void clickOnAListOpenedUpwardsPicksTheItemNotTheWidgetUnderIt() {
        int[] coveredClicks = {0};
        Button covered = new Button(0, 200, 200, 40, "Selecionar Alvo...", Theme.BG_SURFACE, Theme.TEXT_PRIMARY);
        covered.onClick = () -> coveredClicks[0]++;
        Dropdown freq = new Dropdown(0, 280, 200);
        for (String s : new String[]{"Diário", "Semanal", "Mensal"}) freq.addOption(s);
        Screen screen = new Screen();
        screen.Width = 480;
        screen.Height = 320;
        screen.components.add(covered);
        screen.components.add(freq);
        Display d = FakeDevices.display(new ArrayList<>());

        screen.render(d);
        screen.handleInput(FakeDevices.mouse(100, 290, true, 0));
        screen.render(d); // 3 items of 26 px do not fit below 306: the list opens upwards, 202..280
        screen.handleInput(FakeDevices.mouse(100, 235, true, 0));

        assertEquals("Semanal", freq.Selection);
        assertEquals(0, coveredClicks[0]);
        assertFalse(freq.isOpen);
    }
}

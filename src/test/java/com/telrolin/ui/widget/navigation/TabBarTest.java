package com.telrolin.ui.widget.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telrolin.core.api.Input;
import com.telrolin.ui.FakeDevices;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TabBarTest {

    @Test
    void hitTestingSplitsTheBarIntoEqualTabs() {
        TabBar tb = new TabBar(100, 50, 300, 40, new String[]{"A", "B", "C"});
        assertEquals(0, tb.getClickedIndex(100, 60, true));
        assertEquals(1, tb.getClickedIndex(250, 89, true));
        assertEquals(2, tb.getClickedIndex(399, 60, true));
        assertEquals(-1, tb.getClickedIndex(99, 60, true));
        assertEquals(-1, tb.getClickedIndex(250, 90, true));
        assertEquals(-1, tb.getClickedIndex(250, 60, false));
        tb.addTab("D");
        assertEquals(3, tb.getClickedIndex(399, 60, true));
    }

    @Test
    void clickActivatesTheTabAndTellsOnTabSelected() {
        TabBar tb = new TabBar(0, 0, 240, 34);
        tb.addTab("Texto");
        tb.addTab("Blocos");
        List<Integer> heard = new ArrayList<>();
        tb.onTabSelected = heard::add;
        tb.handleInput(FakeDevices.mouse(200, 10, false, 0));
        Input click = FakeDevices.mouse(200, 10, true, 0);
        tb.handleInput(click);
        assertEquals(1, tb.activeIndex);
        assertEquals(List.of(1), heard);
        assertFalse(click.isMousePressed());
    }
}

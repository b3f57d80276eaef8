package com.telrolin.ui.widget.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telrolin.core.api.Input;
import com.telrolin.ui.FakeDevices;

import org.junit.jupiter.api.Test;

class ListBoxTest {

    private static ListBox box(int items) {
        ListBox lb = new ListBox(0, 100, 200, 90);
        for (int i = 1; i <= items; i++) lb.Elements.add("e" + i);
        return lb;
    }

    @Test
    void clickPicksTheRowUnderTheMouseCountingTheScroll() {
        ListBox lb = box(10);
        int[] picks = {0};
        lb.onAfterPicking = () -> picks[0]++;
        Input click = FakeDevices.mouse(50, 165, true, 0);
        lb.handleInput(click);
        assertEquals(3, lb.SelectionIndex);
        assertEquals("e3", lb.Selection);
        assertFalse(click.isMousePressed());

        lb.scrollOffset = 60;
        lb.handleInput(FakeDevices.mouse(50, 105, true, 0));
        assertEquals(3, lb.SelectionIndex);
        assertEquals(2, picks[0]);

        ListBox shortList = box(2);
        shortList.handleInput(FakeDevices.mouse(50, 175, true, 0));
        assertEquals(0, shortList.SelectionIndex);
    }

    @Test
    void wheelScrollsByItemsWithinTheListOnlyWhenOverIt() {
        ListBox lb = box(10);
        lb.handleInput(FakeDevices.mouse(50, 120, false, 1));
        assertEquals(30, lb.scrollOffset);
        lb.handleInput(FakeDevices.mouse(50, 120, false, 20));
        assertEquals(10 * 30 - 90, lb.scrollOffset);
        lb.handleInput(FakeDevices.mouse(250, 120, false, -20));
        assertEquals(210, lb.scrollOffset);
        lb.handleInput(FakeDevices.mouse(50, 120, false, -20));
        assertEquals(0, lb.scrollOffset);
    }
}

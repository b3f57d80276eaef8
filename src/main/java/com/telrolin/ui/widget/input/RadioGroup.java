/*
 * Keeps a set of radio buttons mutually exclusive and tracks the selected one by index. Selection
 * changes in three ways: adding a button that is already checked, a direct setSelectedIndex call,
 * or a click. A click is found either by forwarding input to each button or by hit-testing
 * coordinates. Each path clears the other buttons and passes the new index to onChanged.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.core.Widget;

import java.util.ArrayList;
import java.util.List;

public class RadioGroup implements Widget {
    private List<RadioButton> buttons = new ArrayList<>();
    /**
     * -1 means nothing is selected, and getSelectedButton returns null for it.
     */
    private int selectedIndex = -1;

    public java.util.function.IntConsumer onChanged;
    public void Changed(int index) { if (onChanged != null) onChanged.accept(index); }

    // Add buttons to the group
    public void addButton(RadioButton btn) {
        buttons.add(btn);
        // Ao adicionar, se marcado, desmarca os outros
        if (btn.checked || btn.Checked) {
            // The new button's index is size minus one after the add, so the third button added
            // becomes index 2.
            setSelectedIndex(buttons.size() - 1);
        }
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < buttons.size(); i++) {
            // Both flag fields are written so either one reads the same. An index such as -1
            // matches no button, so every button is unchecked, yet the index is still stored and
            // reported.
            buttons.get(i).Checked = (i == index);
            buttons.get(i).checked = (i == index); // sync Java
        }
        Changed(index); // dispara evento
    }

    public int getSelectedIndex() { return selectedIndex; }
    public RadioButton getSelectedButton() {
        return (selectedIndex >= 0 && selectedIndex < buttons.size()) ? buttons.get(selectedIndex) : null;
    }

    @Override
    public void handleInput(Input in) {
        // Comportamento radio: quando um botão é marcado, desmarca os outros.
        for (int i = 0; i < buttons.size(); i++) {
            boolean wasBefore = buttons.get(i).Checked;
            buttons.get(i).handleInput(in);
            boolean wasAfter = buttons.get(i).Checked;
            // Se este botão foi ativado agora e não estava antes
            if (!wasBefore && wasAfter && i != selectedIndex) {
                final int newIdx = i;
                selectedIndex = newIdx;
                for (int j = 0; j < buttons.size(); j++) {
                    if (j != newIdx) {
                        buttons.get(j).Checked = false;
                        buttons.get(j).checked = false;
                    }
                }
                Changed(newIdx);
            }
        }
    }

    public boolean handleMouseClick(int mx, int my, Display d) {
        for (int i = 0; i < buttons.size(); i++) {
            // The first button in insertion order that contains the point wins. setSelectedIndex
            // fires the event even when that button was already selected.
            if (buttons.get(i).contains(mx, my, d)) {
                setSelectedIndex(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void render(Display d) {
        for (RadioButton btn : buttons) {
            btn.render(d);
        }
    }
}

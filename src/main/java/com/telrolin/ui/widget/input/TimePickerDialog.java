/*
 * Time picker dialog that holds one LocalTime and changes its hour and minute through four arrow
 * buttons. open places the dialog and sets the time from a string. handleInput maps each mouse
 * press to a region at fixed offsets from Left/Top that matches where render draws the buttons and
 * labels. OK reports the time as HH:mm:ss through onTimeSelected, while Cancel or a press outside
 * the dialog closes it and runs onCancel.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Seletor de Hora compacto (Dialog).
 */
public class TimePickerDialog implements Widget {
    /**
     * Default size is 200x180; the adjust regions use fixed offsets, while the OK region is
     * measured from Width.
     */
    public int Left, Top, Width = 200, Height = 180;
    public boolean isOpen = false;
    /**
     * Time being edited; its seconds come from the parsed or current time and appear in the OK
     * result, though they are never shown.
     */
    private LocalTime currentTime = LocalTime.now();
    
    public java.util.function.Consumer<String> onTimeSelected;
    public Runnable onCancel;

    public void open(int x, int y, String initialTime) {
        this.Left = x;
        this.Top = y;
        this.isOpen = true;
        try {
            if (initialTime != null && !initialTime.isEmpty()) {
                // A 5-character string is read as HH:mm, anything else as HH:mm:ss; null, empty or
                // unparsable input falls back to the current time. Example: "09:30" gives
                // 09:30:00.
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("HH:mm:ss");
                // Suportar HH:mm se necessário
                if (initialTime.length() == 5) fmt = DateTimeFormatter.ofPattern("HH:mm");
                currentTime = LocalTime.parse(initialTime, fmt);
            } else {
                currentTime = LocalTime.now();
            }
        } catch (Exception e) {
            currentTime = LocalTime.now();
        }
    }

    public void close() {
        this.isOpen = false;
    }

    @Override
    public void handleInput(Input in) {
        if (!isOpen) return;
        int mx = in.getMouseX();
        int my = in.getMouseY();

        if (in.isMousePressed()) {
            // Presses outside the inclusive bounds close the dialog and run onCancel; each press
            // handled below also ends with a buffer clear.
            if (mx < Left || mx > Left + Width || my < Top || my > Top + Height) {
                close();
                if (onCancel != null) onCancel.run();
                in.clearBuffer(); return;
            }

            // Hour Up (+)
            if (my >= Top + 40 && my <= Top + 65 && mx >= Left + 40 && mx <= Left + 80) {
                // LocalTime arithmetic wraps: 23:15 plus one hour is 00:15. Minute changes carry
                // into the hour, so 10:59 plus one minute is 11:00 and 00:00 minus one minute is
                // 23:59.
                currentTime = currentTime.plusHours(1);
                in.clearBuffer(); return;
            }
            // Minute Up (+)
            if (my >= Top + 40 && my <= Top + 65 && mx >= Left + 120 && mx <= Left + 160) {
                currentTime = currentTime.plusMinutes(1);
                in.clearBuffer(); return;
            }
            // Hour Down (-)
            if (my >= Top + 105 && my <= Top + 130 && mx >= Left + 40 && mx <= Left + 80) {
                currentTime = currentTime.minusHours(1);
                in.clearBuffer(); return;
            }
            // Minute Down (-)
            if (my >= Top + 105 && my <= Top + 130 && mx >= Left + 120 && mx <= Left + 160) {
                currentTime = currentTime.minusMinutes(1);
                in.clearBuffer(); return;
            }

            // Ações
            if (my >= Top + 140 && my <= Top + 170) {
                // The bottom row spans 140..170 px. OK covers Width-80..Width-10 (120..190 at the
                // default width) and Cancel covers 10..80; presses between them only clear the
                // buffer.
                if (mx >= Left + Width - 80 && mx <= Left + Width - 10) {
                    DateTimeFormatter fmt = DateTimeFormatter.ofPattern("HH:mm:ss");
                    // OK hands over the time before closing, while Cancel closes first and then
                    // runs onCancel.
                    if (onTimeSelected != null) onTimeSelected.accept(currentTime.format(fmt));
                    close();
                    in.clearBuffer(); return;
                }
                if (mx >= Left + 10 && mx <= Left + 80) {
                    close();
                    if (onCancel != null) onCancel.run();
                    in.clearBuffer(); return;
                }
            }
            in.clearBuffer();
        }
    }

    @Override
    public void render(Display d) {
        if (!isOpen) return;

        // Sombra
        Panel shadow = new Panel(Left + 4, Top + 4, Width, Height);
        shadow.color = new int[]{0,0,0}; shadow.alpha = 50; shadow.radius = 12; shadow.bordered = false;
        shadow.render(d);

        // Fundo
        Panel bg = new Panel(Left, Top, Width, Height);
        bg.color = new int[]{30, 30, 40}; bg.radius = 12; bg.bordered = true; bg.lineColor = Theme.BORDER;
        bg.render(d);

        // Título
        Label title = new Label(Left + 10, Top + 10, Width - 20, "Selecionar Hora");
        title.fontStyle = 1; title.fontSize = 12; title.color = Theme.TEXT_MUTED; title.TextAlignment = 1;
        title.render(d);

        // Botões Adjust
        drawAdjustButton(d, Left + 40, Top + 40, 40, 25, "▲");
        drawAdjustButton(d, Left + 120, Top + 40, 40, 25, "▲");
        
        drawAdjustButton(d, Left + 40, Top + 105, 40, 25, "▼");
        drawAdjustButton(d, Left + 120, Top + 105, 40, 25, "▼");

        // Display Hora/Min
        d.setFont("SansSerif", 1, 24);
        d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        // Zero-padded to two digits, so hour 9 prints "09"; each value is drawn under its pair of
        // arrow buttons.
        String hr = String.format("%02d", currentTime.getHour());
        String mn = String.format("%02d", currentTime.getMinute());
        d.print(hr, Left + 42, Top + 95);
        d.print(":", Left + 95, Top + 95);
        d.print(mn, Left + 122, Top + 95);

        // Botões Inferiores
        d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
        d.setFont("SansSerif", 1, 12);
        d.print("Cancelar", Left + 20, Top + 160);
        d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
        d.print("OK", Left + Width - 40, Top + 160);

    }

    private void drawAdjustButton(Display d, int x, int y, int w, int h, String txt) {
        d.setColor(50, 50, 60);
        d.fillRoundRect(x, y, w, h, 8);
        d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
        d.setFont("SansSerif", 0, 12);
        // Roughly centers the glyph, placing it 5 px left of the button's middle with its baseline
        // 5 px below the middle.
        d.print(txt, x + w/2 - 5, y + h/2 + 5);
    }
}

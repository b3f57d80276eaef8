/*
 * A pop-up month calendar that opens at a given position with a dd/MM/yyyy start date, pages
 * between months with two arrow zones, and reports a clicked day through onDateSelected as a
 * dd/MM/yyyy string before closing itself. currentDate marks the highlighted day and viewMonth the
 * month shown; open sets both, while the arrows change only viewMonth. handleInput and render walk
 * the same six-row, seven-column grid with identical geometry, so a change to cell sizes or
 * offsets must be made in both, or clicks will land on the wrong day.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

public class DatePickerDialog implements Widget {

    /**
     * The default size is 260x280; cells are (Width-20)/7 wide, which is 34 pixels at the default
     * width.
     */
    public int Left, Top, Width = 260, Height = 280;

    public boolean isOpen = false;

    /**
     * The highlighted day; only the constructor and open assign it, so picking a day does not move
     * the highlight.
     */
    private LocalDate currentDate;
    private YearMonth viewMonth;

    public Consumer<String> onDateSelected;
    public Runnable onCancel;

    public DatePickerDialog() {
        currentDate = LocalDate.now();
        viewMonth = YearMonth.from(currentDate);
    }

    public void open(int x, int y, String initialDate) {
        this.Left = x;
        this.Top = y;
        this.isOpen = true;

        // Falls back to today when the date is missing or not dd/MM/yyyy
        try {
            if (initialDate != null && !initialDate.isEmpty()) {
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                // LocalDate.parse throws on text that does not match the pattern, such as a day
                // without its leading zero, and the catch below resets both fields to today.
                currentDate = LocalDate.parse(initialDate, fmt);
                viewMonth = YearMonth.from(currentDate);
            } else {
                currentDate = LocalDate.now();
                viewMonth = YearMonth.from(currentDate);
            }
        } catch (Exception e) {
            currentDate = LocalDate.now();
            viewMonth = YearMonth.from(currentDate);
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
            // A click outside the dialog cancels it
            if (mx < Left || mx > Left+Width || my < Top || my > Top+Height) {
                close();
                if (onCancel != null) onCancel.run();
                in.clearBuffer();
                return;
            }

            // Previous / next month arrows
            if (my >= Top+10 && my <= Top+34) {
                if (mx >= Left+10 && mx <= Left+40) {
                    // YearMonth arithmetic rolls over years, so going back from January shows
                    // December of the previous year.
                    viewMonth = viewMonth.minusMonths(1);
                    in.clearBuffer(); return;
                }
                if (mx >= Left+Width-40 && mx <= Left+Width-10) {
                    viewMonth = viewMonth.plusMonths(1);
                    in.clearBuffer(); return;
                }
            }

            int gridY = Top + 70;
            int cellW = (Width - 20) / 7;
            int cellH = 30;

            LocalDate firstOfMonth = viewMonth.atDay(1);
            // Sunday-first column index (Monday=1 ... Sunday=0)
            int startDayOfWeek = firstOfMonth.getDayOfWeek().getValue() % 7;
            int daysInMonth = viewMonth.lengthOfMonth();

            int day = 1;
            // Six rows of seven hold the worst case of six leading blanks plus 31 days, which is
            // 37 cells; once day passes daysInMonth, each remaining row breaks at once.
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 7; col++) {
                    // Columns before the first weekday are skipped without advancing day; a month
                    // starting on a Wednesday (getValue 3) leaves columns 0 to 2 empty.
                    if (row == 0 && col < startDayOfWeek) continue;
                    if (day > daysInMonth) break;

                    int cx = Left + 10 + (col * cellW);
                    int cy = gridY + (row * cellH);

                    // Cell bounds are inclusive, so a point on the border shared by two cells
                    // matches the cell reached first in row-major order.
                    if (mx >= cx && mx <= cx + cellW && my >= cy && my <= cy + cellH) {
                        LocalDate selected = viewMonth.atDay(day);
                        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                        if (onDateSelected != null) onDateSelected.accept(selected.format(fmt));
                        close();
                        in.clearBuffer();
                        return;
                    }
                    day++;
                }
            }
            // A press inside the dialog that hits no control is still cleared from the buffer.
            in.clearBuffer();
        }
    }

    @Override
    public void render(Display display) {
        if (!isOpen) return;

        // The shadow is drawn first, offset 4 pixels down and right, so the panel covers all of it
        // but the lower and right edges.
        Panel shadow = new Panel(Left + 4, Top + 4, Width, Height);
        shadow.color = new int[]{0, 0, 0}; shadow.alpha = 50; shadow.radius = 12; shadow.bordered = false;
        shadow.render(display);

        Panel bg = new Panel(Left, Top, Width, Height);
        bg.color = new int[]{30, 30, 40}; bg.radius = 12; bg.bordered = true; bg.lineColor = Theme.BORDER;
        bg.render(display);

        DateTimeFormatter monthFmt = DateTimeFormatter.ofPattern("MMMM yyyy");
        String monthStr = viewMonth.format(monthFmt);

        // DateTimeFormatter.ofPattern uses the default locale, whose month names may be lowercase,
        // so the first character is uppercased.
        if (monthStr.length() > 0) monthStr = monthStr.substring(0,1).toUpperCase() + monthStr.substring(1);

        Label mLabel = new Label(Left + 40, Top + 14, Width - 80, monthStr);
        mLabel.fontStyle = 1; mLabel.fontSize = 14; mLabel.color = Theme.TEXT_PRIMARY;
        mLabel.TextAlignment = 1;
        mLabel.render(display);

        display.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
        display.setFont("SansSerif", 1, 14);
        display.print("<", Left + 20, Top + 26);
        display.print(">", Left + Width - 30, Top + 26);

        // The headers run Sunday first to match the column index from getValue() % 7.
        String[] days = {"Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "Sáb"};
        int cellW = (Width - 20) / 7;
        for (int i = 0; i < 7; i++) {
            Label dLbl = new Label(Left + 10 + (i * cellW), Top + 50, cellW, days[i]);
            dLbl.fontSize = 10; dLbl.color = Theme.ACCENT; dLbl.TextAlignment = 1;
            dLbl.render(display);
        }

        int gridY = Top + 70;
        int cellH = 30;

        LocalDate firstOfMonth = viewMonth.atDay(1);
        int startDayOfWeek = firstOfMonth.getDayOfWeek().getValue() % 7;
        int daysInMonth = viewMonth.lengthOfMonth();

        int day = 1;
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                if (row == 0 && col < startDayOfWeek) continue;
                if (day > daysInMonth) break;

                int cx = Left + 10 + (col * cellW);
                int cy = gridY + (row * cellH);

                LocalDate thisDate = viewMonth.atDay(day);
                boolean isToday = thisDate.equals(LocalDate.now());
                boolean isSelected = thisDate.equals(currentDate);

                // A day that is both selected and today gets the solid selected fill; today alone
                // gets the accent colour at alpha 50.
                if (isSelected) {
                    display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
                    display.fillRoundRect(cx+2, cy+2, cellW-4, cellH-4, 8);
                } else if (isToday) {
                    display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 50);
                    display.fillRoundRect(cx+2, cy+2, cellW-4, cellH-4, 8);
                }

                Label dayLbl = new Label(cx, cy + 6, cellW, String.valueOf(day));
                dayLbl.fontSize = 12; dayLbl.TextAlignment = 1;
                dayLbl.color = isSelected ? new int[]{255,255,255} : Theme.TEXT_PRIMARY;
                dayLbl.render(display);

                day++;
            }
        }
    }
}

/*
 * Draws the system overlays: status bar, boot, terms, lock screen, control center, alert and power
 * dialogs, alarm, toast and fade. Each static draw method rebuilds a widget tree on every call and
 * renders it to the given Display at once. Most methods stack Labels, Panels and anonymous widgets
 * inside horizontal or vertical arrangements, and each anonymous widget draws at the
 * Left/Top/Width/Height it holds when render runs. Only the Control Center keeps state between
 * calls: two reused scroll arrangements, a saved scroll offset, the notification list, and the
 * callbacks its hit tests invoke. Clicks are handled only when drawControlCenter is called with an
 * Input.
 */
package com.telrolin.ui.core;

import com.telrolin.app.music.MusicApp;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.services.BackgroundServices;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.CircleWidget;
import com.telrolin.ui.widget.display.GradientRoundRectWidget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.display.VectorIconWidget;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * System-level overlays for Aurora OS: status bar, boot, EULA and lock screens,
 * control center, modals and notification toasts, built with the layout engine
 * (Label, Panel, CircleWidget, HorizontalArrangement, VerticalArrangement and Button).
 */
public class SystemUI {

    // Minimalist Color Palette
    private static final int BG_DARK_R = 25, BG_DARK_G = 25, BG_DARK_B = 28;
    private static final int BG_MID_R = 35, BG_MID_G = 35, BG_MID_B = 40;
    private static final int ACCENT_R = 10, ACCENT_G = 132, ACCENT_B = 255;      // Blue
    private static final int ACCENT2_R = 191, ACCENT2_G = 90, ACCENT2_B = 242;    // Purple
    private static final int TEXT_R = 255, TEXT_G = 255, TEXT_B = 255;
    private static final int MUTED_R = 142, MUTED_G = 142, MUTED_B = 147;
    private static final int SUCCESS_R = 48, SUCCESS_G = 209, SUCCESS_B = 88;   // Green
    private static final int WARNING_R = 255, WARNING_G = 159, WARNING_B = 10;   // Orange

    /**
     * Height of the top bar in pixels. It also sets other positions: the boot and lock layouts
     * start at this value plus 36, the Control Center panel at plus 5, and the resting toast at
     * plus 10. Changing it shifts all of them together.
     */
    private static final int STATUSBAR_H = 22;

    /**
     * Wraps a widget that positions itself through public x/y/w/h fields and injects
     * the layout bounds into those fields via reflection before rendering.
     */
    public static class WidgetWrapper implements Widget {
        /**
         * Bounds this wrapper hands down to its child; render copies them into the child's x, y, w
         * and h fields.
         */
        public int Left, Top, Width, Height;
        public Widget child;
        public WidgetWrapper(Widget child) {
            this.child = child;
        }
        /**
         * Each of the four fields is set in its own try block, so a child that lacks one of them
         * still receives the others. getField only finds public fields. Any failure is ignored,
         * and the child keeps whatever value that field already had. The status-bar logo, boot
         * logo and battery nub get their position from the layout this way.
         */
        @Override
        public void render(Display d) {
            try {
                Field f = child.getClass().getField("x");
                f.setAccessible(true);
                f.setInt(child, Left);
            } catch (Exception e) {}
            try {
                Field f = child.getClass().getField("y");
                f.setAccessible(true);
                f.setInt(child, Top);
            } catch (Exception e) {}
            try {
                Field f = child.getClass().getField("w");
                f.setAccessible(true);
                f.setInt(child, Width);
            } catch (Exception e) {}
            try {
                Field f = child.getClass().getField("h");
                f.setAccessible(true);
                f.setInt(child, Height);
            } catch (Exception e) {}
            // Drawn only after all four fields are written, so the child uses this frame's bounds.
            child.render(d);
        }
    }

    /**
     * Helper to format date in Portuguese with abbreviated month: "17 de Mai  08:00"
     */
    private static String getFormattedDateTime() {
        // Splits the date on slashes and maps a two-digit month part to a three-letter Portuguese
        // name. For example, month part 05 becomes Mai, and the result is the day part, " de ",
        // the month name, two spaces, then the time exactly as given.
        String date = BackgroundServices.getDataAtual(); // "dd/MM/yyyy"
        String time = BackgroundServices.getHoraAtual(); // "HH:mm"
        try {
            String[] parts = date.split("/");
            if (parts.length == 3) {
                String day = parts[0];
                String month = parts[1];
                // Default for a month part outside 01 to 12, such as 5 without a leading zero; the
                // result is then still built with Jan instead of falling back to the raw date.
                String monthName = "Jan";
                switch (month) {
                    case "01": monthName = "Jan"; break;
                    case "02": monthName = "Fev"; break;
                    case "03": monthName = "Mar"; break;
                    case "04": monthName = "Abr"; break;
                    case "05": monthName = "Mai"; break;
                    case "06": monthName = "Jun"; break;
                    case "07": monthName = "Jul"; break;
                    case "08": monthName = "Ago"; break;
                    case "09": monthName = "Set"; break;
                    case "10": monthName = "Out"; break;
                    case "11": monthName = "Nov"; break;
                    case "12": monthName = "Dez"; break;
                }
                return day + " de " + monthName + "  " + time;
            }
        } catch (Exception e) {}
        // Reached when the date does not split into exactly three parts, or when anything above
        // throws, for example on a null date. It then shows the raw date and time separated by one
        // space.
        return date + " " + time;
    }

    /**
     * Draws the translucent status bar on the top using the layout engine.
     */
    public static void drawStatusBar(Display d, int batteryPercent, boolean locked) {
        // Translucent glass bar constrained to the top
        Theme.drawGlassPanel(d, 0, 0, d.getWidth(), STATUSBAR_H, 0, 200);

        // Layout Arrangement
        HorizontalArrangement root = new HorizontalArrangement(0, 0, d.getWidth(), STATUSBAR_H);
        root.AlignVertical = 2;

        // 1. Logo (Left)
        Spacer s1 = new Spacer();
        // Items are added left to right: a 10 px pad, the 14 px logo, a zero-width filler, Wi-Fi
        // and settings icons at 24 px each, the 36 px battery, the date label at its measured
        // width, and a 14 px right pad.
        root.addComponent(s1, 10, STATUSBAR_H);

        VectorIconWidget logo = new VectorIconWidget(0, 0, 14, "logo", new int[]{255, 255, 255});
        root.addComponent(new WidgetWrapper(logo), 14, 14);

        // Measure the date & time text for its label width
        String dateTimeStr = getFormattedDateTime();
        // Sets the same SansSerif bold 11 font the date label uses, so the width measured into dtw
        // is the width that label needs. setFont has to come before getTextWidth for the
        // measurement to use it.
        d.setFont("SansSerif", 1, 11);
        int dtw = d.getTextWidth(dateTimeStr);

        Spacer fill = new Spacer();
        fill.Width = 0;
        root.addComponent(fill, 0, STATUSBAR_H);

        // Wi-Fi icon
        Label wifiLbl = new Label(0, 0, 24, ""); // Spawn with icon name
        wifiLbl.iconName = "wifi";
        wifiLbl.fontName = "SansSerif";
        wifiLbl.fontSize = 11;
        wifiLbl.color = new int[]{255, 255, 255};
        wifiLbl.TextAlignment = 1;
        root.addComponent(wifiLbl, 24, STATUSBAR_H);

        // Control Center Icon (settings)
        Label ccLbl = new Label(0, 0, 24, ""); // Spawn with icon name
        ccLbl.iconName = "settings";
        ccLbl.fontName = "SansSerif";
        ccLbl.fontSize = 11;
        ccLbl.color = new int[]{255, 255, 255};
        ccLbl.TextAlignment = 1;
        root.addComponent(ccLbl, 24, STATUSBAR_H);

        // Battery details (draw on a wrapper widget)
        Widget batW = new Widget() {
            // Bounds read by render. The battery is 12 px tall and is centred inside them, so with
            // Top 0 and the 22 px bar height it starts at y 5.
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                drawBattery(d, Left, Top + (Height - 12) / 2, batteryPercent);
            }
        };
        root.addComponent(batW, 36, STATUSBAR_H);

        // Date Label
        Label timeLbl = new Label(0, 0, dtw, dateTimeStr);
        timeLbl.fontName = "SansSerif";
        timeLbl.fontStyle = 1; // Bold
        timeLbl.fontSize = 11;
        timeLbl.color = new int[]{255, 255, 255};
        timeLbl.TextAlignment = 1;
        // Gets the measured text width as its slot width, so the slot is exactly as wide as the
        // date string.
        root.addComponent(timeLbl, dtw, STATUSBAR_H);

        // Padding
        Spacer s3 = new Spacer();
        root.addComponent(s3, 14, STATUSBAR_H);

        root.render(d);
    }

    /**
     * Translates "dd/MM/yyyy" dates into humanized daily strings (without time).
     */
    public static String getFriendlyDate(String dateStr) {
        // Day, month and year are parsed as integers, so both 05 and 5 are accepted. A non-number,
        // an impossible date such as day 31 of month 4, or a null input all land in the catch, and
        // the input string comes back unchanged.
        try {
            String[] parts = dateStr.split("/");
            if (parts.length != 3) return dateStr;
            int day = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            int year = Integer.parseInt(parts[2]);

            LocalDate date = LocalDate.of(year, month, day);
            // Weekday, day and month name in Brazilian Portuguese
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", new Locale("pt", "BR"));
            String formatted = date.format(formatter);
            // Upper-cases only the first character, the start of the weekday name, and leaves the
            // rest as the pt-BR formatter produced it.
            return formatted.substring(0, 1).toUpperCase() + formatted.substring(1);
        } catch (Exception e) {
            return dateStr;
        }
    }

    /**
     * Draws a macOS-style battery indicator using layout elements.
     */
    private static void drawBattery(Display d, int x, int y, int pct) {
        // Main container
        HorizontalArrangement root = new HorizontalArrangement(x, y, 24, 12);
        
        Panel body = new Panel(0, 0, 21, 12);
        body.radius = 4;
        body.bordered = true;
        body.lineColor = new int[]{MUTED_R, MUTED_G, MUTED_B};
        body.color = new int[]{0, 0, 0};
        body.alpha = 0;
        
        Widget bodyW = new Widget() {
            // Bounds read by render: the body outline is drawn at them, then the level bar is
            // drawn inset 2 px on each side.
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                body.x = Left; body.y = Top; body.w = Width; body.h = Height;
                body.render(d);
                
                // Inner filling rectangle
                int fw = Math.max(1, (int) ((Width - 4) * (pct / 100.0)));
                // Colour bands: above 50 is white, 21 to 50 is the warning orange, and 20 or below
                // is red.
                int[] fColor = pct > 50 ? new int[]{TEXT_R, TEXT_G, TEXT_B} : (pct > 20 ? new int[]{WARNING_R, WARNING_G, WARNING_B} : new int[]{255, 69, 58});
                
                Panel fill = new Panel(Left + 2, Top + 2, fw, Height - 4);
                fill.radius = 2;
                fill.bordered = false;
                fill.color = fColor;
                fill.render(d);
            }
        };
        root.addComponent(bodyW, 21, 12);
        
        Panel nub = new Panel(0, 0, 3, 5);
        nub.radius = 1;
        nub.bordered = false;
        nub.color = new int[]{MUTED_R, MUTED_G, MUTED_B};
        // Panel positions itself through its x/y/w/h fields, so it is wrapped and WidgetWrapper
        // fills those fields from the layout. The 3 px nub plus the 21 px body make up the 24 px
        // container width.
        root.addComponent(new WidgetWrapper(nub), 3, 5);

        root.AlignVertical = 2;
        root.render(d);
    }

    /**
     * Draws the startup screen with logo and loading progress bar.
     */
    public static void drawBootScreen(Display d, int progress, String stage) {
        int W = d.getWidth();
        int H = d.getHeight();

        // Gradient splash screen background
        new Backdrop(0, 0, W, H, new int[]{20, 15, 45}, new int[]{10, 80, 150}, true).render(d);

        // The layout area starts 58 px down (status bar height plus 36) and fills the rest of the
        // screen. It holds the logo and the bar with a 50 px gap between them.
        VerticalArrangement root = new VerticalArrangement(0, STATUSBAR_H + 36, W, H - STATUSBAR_H - 36);
        root.AlignVertical = 2;
        root.AlignHorizontal = 3;
        root.Gap = 50;

        // 1. Logo
        int logoSize = 64;
        VectorIconWidget logo = new VectorIconWidget(0, 0, logoSize, "logo", new int[]{255, 255, 255});
        root.addComponent(new WidgetWrapper(logo), logoSize, logoSize);

        // 2. Horizontal progress bar
        int barW = 160;
        int barH = 4;
        Widget progressW = new Widget() {
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                // Background track
                Panel bg = new Panel(Left, Top, Width, Height);
                bg.color = new int[]{50, 50, 50};
                bg.bordered = false;
                // A radius of half the height rounds the ends of the 4 px track fully; the fill
                // below uses the same radius.
                bg.radius = Height / 2;
                bg.render(d);

                // Progress rect
                int fillW = (int) (Width * (progress / 100.0));
                // Skipped at zero or negative width, so at 0% only the grey track is drawn.
                if (fillW > 0) {
                    Panel fg = new Panel(Left, Top, fillW, Height);
                    fg.color = new int[]{255, 255, 255};
                    fg.radius = Height / 2;
                    fg.bordered = false;
                    fg.render(d);
                }
            }
        };
        root.addComponent(progressW, barW, barH);
        root.render(d);

        // Normal font credits at the bottom
        String authorStr = "Feito com amor pela equipe Lumen";
        // Positioned directly at 30 px above the bottom edge rather than added to the arrangement,
        // so the centred content does not move it.
        Label authorLbl = new Label(0, H - 30, W, authorStr);
        authorLbl.fontName = "SansSerif";
        authorLbl.fontStyle = 0;
        authorLbl.fontSize = 11;
        authorLbl.color = new int[]{150, 150, 150};
        authorLbl.TextAlignment = 1;
        authorLbl.render(d);
    }

    /**
     * Draws the beta EULA prompt modal layout.
     */
    public static void drawEulaScreen(Display d, int scrollY) {
        int W = d.getWidth();
        int H = d.getHeight();

        // Dark background
        new Backdrop(0, 0, W, H, new int[]{BG_DARK_R, BG_DARK_G, BG_DARK_B}).render(d);

        // Popup modal glass card container
        int panelW = 400;
        int panelH = 240;
        // Centres the 400 x 240 card. On a screen smaller than the card these offsets become
        // negative.
        int panelX = (W - panelW) / 2;
        int panelY = (H - panelH) / 2;

        Theme.drawGlassPanel(d, panelX, panelY, panelW, panelH, 16, 220);

        // The content area is inset 20 px from the card's top and bottom, and every item is given
        // the full card width.
        VerticalArrangement root = new VerticalArrangement(panelX, panelY + 20, panelW, panelH - 40);
        root.AlignVertical = 2;
        root.AlignHorizontal = 3;
        root.Gap = 15;

        // Title Header
        String title = "TERMOS DE USO E PRIVACIDADE";
        Label titleLbl = new Label(0, 0, panelW, title);
        titleLbl.fontName = "SansSerif";
        titleLbl.fontStyle = 1;
        titleLbl.fontSize = 18;
        titleLbl.color = new int[]{SUCCESS_R, SUCCESS_G, SUCCESS_B};
        titleLbl.TextAlignment = 1;
        root.addComponent(titleLbl, panelW, 25);

        // Help text instructions
        String desc = "Por favor, leia nossos termos de uso no link abaixo:";
        Label descLbl = new Label(0, 0, panelW, desc);
        descLbl.fontName = "SansSerif";
        descLbl.fontStyle = 0;
        descLbl.fontSize = 12;
        descLbl.color = new int[]{200, 200, 200};
        descLbl.TextAlignment = 1;
        root.addComponent(descLbl, panelW, 20);

        // The Link in highlight blue font
        String link = "https://lumen.example/termos-de-uso/";
        Label linkLbl = new Label(0, 0, panelW, link);
        linkLbl.fontName = "SansSerif";
        linkLbl.fontStyle = 1;
        linkLbl.fontSize = 12;
        linkLbl.color = new int[]{ACCENT_R, ACCENT_G, ACCENT_B};
        linkLbl.TextAlignment = 1;
        root.addComponent(linkLbl, panelW, 20);

        // Beta warning text in red
        String warn1 = "Aviso: O Aurora OS está em fase BETA e pode cometer erros.";
        Label warn1Lbl = new Label(0, 0, panelW, warn1);
        warn1Lbl.fontName = "SansSerif";
        warn1Lbl.fontStyle = 0;
        warn1Lbl.fontSize = 11;
        warn1Lbl.color = new int[]{220, 80, 80};
        warn1Lbl.TextAlignment = 1;
        root.addComponent(warn1Lbl, panelW, 15);

        String warn2 = "O uso deste sistema e de sua IA é de inteira responsabilidade do usuário.";
        Label warn2Lbl = new Label(0, 0, panelW, warn2);
        warn2Lbl.fontName = "SansSerif";
        warn2Lbl.fontStyle = 0;
        warn2Lbl.fontSize = 11;
        warn2Lbl.color = new int[]{220, 80, 80};
        warn2Lbl.TextAlignment = 1;
        root.addComponent(warn2Lbl, panelW, 15);

        // Small separator space
        Spacer s = new Spacer();
        // An empty 15 px slot that, together with the 15 px gap on each side, separates the
        // warnings from the prompt.
        root.addComponent(s, panelW, 15);

        // Prompt Action
        String prompt = "Aperte [ENTER] se você leu, concorda e deseja continuar.";
        Label promptLbl = new Label(0, 0, panelW, prompt);
        promptLbl.fontName = "SansSerif";
        promptLbl.fontStyle = 0;
        promptLbl.fontSize = 10;
        promptLbl.color = new int[]{150, 150, 150};
        promptLbl.TextAlignment = 1;
        root.addComponent(promptLbl, panelW, 15);

        root.render(d);
    }

    /**
     * Draws the lock screen with a large clock, date and a glass password field.
     */
    public static void drawLockScreen(Display d, String timeStr, String dateStr, String passwordDots, String message, boolean caretVisible) {
        int W = d.getWidth();
        int H = d.getHeight();

        // Aurora background canvas
        new Backdrop(0, 0, W, H, new int[]{40, 15, 60}, new int[]{15, 15, 45}, true).render(d);

        // Three circles are drawn as round rects whose radius is half their side (100 of 200, 120
        // of 240, 140 of 280). Their centres are a quarter of the width by a third of the height,
        // two thirds by half, and half by three quarters.
        GradientRoundRectWidget c1 = new GradientRoundRectWidget(W / 4 - 100, H / 3 - 100, 200, 200, 100, new int[]{255, 50, 100}, new int[]{200, 40, 80}, false);
        c1.render(d);

        GradientRoundRectWidget c2 = new GradientRoundRectWidget((2 * W / 3) - 120, (H / 2) - 120, 240, 240, 120, new int[]{130, 80, 220}, new int[]{90, 50, 180}, false);
        c2.render(d);

        GradientRoundRectWidget c3 = new GradientRoundRectWidget(W / 2 - 140, 3 * H / 4 - 140, 280, 280, 140, new int[]{10, 132, 255}, new int[]{5, 80, 200}, false);
        c3.render(d);

        // Translucent layer over the whole screen so elements are readable
        Theme.drawGlassPanel(d, 0, 0, W, H, 0, 80);

        VerticalArrangement root = new VerticalArrangement(0, STATUSBAR_H + 36, W, H - STATUSBAR_H - 36);
        root.AlignVertical = 2;
        root.AlignHorizontal = 3;
        root.Gap = 20;

        // 1. Large clock
        Label timeLbl = new Label(0, 0, W, timeStr);
        timeLbl.fontName = "SansSerif";
        timeLbl.fontStyle = 0; // Plain
        timeLbl.fontSize = 64;
        timeLbl.color = new int[]{TEXT_R, TEXT_G, TEXT_B};
        timeLbl.TextAlignment = 1;
        root.addComponent(timeLbl, W, 70);

        // 2. Humanized date in Portuguese
        String friendlyDate = getFriendlyDate(dateStr);
        Label dateLbl = new Label(0, 0, W, friendlyDate);
        dateLbl.fontName = "SansSerif";
        dateLbl.fontStyle = 0;
        dateLbl.fontSize = 14;
        dateLbl.color = new int[]{240, 240, 245};
        dateLbl.TextAlignment = 1;
        root.addComponent(dateLbl, W, 25);

        // 3. Glass password field block (custom widget renders the text field)
        int cardW = 200;
        int cardH = 32;
        Widget pwWidget = new Widget() {
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                Theme.drawGlassPanel(d, Left, Top, Width, Height, 16, 120);
                
                // passwordDots is used only for its length; its characters are never drawn, and it
                // must not be null.
                int dotCount = passwordDots.length();
                if (dotCount == 0) {
                    Label placeholder = new Label(Left, Top + 18, Width, "Sua Senha Secreta");
                    placeholder.fontName = "SansSerif";
                    placeholder.fontStyle = 0;
                    placeholder.fontSize = 11;
                    placeholder.color = new int[]{180, 180, 185};
                    placeholder.TextAlignment = 1;
                    placeholder.render(d);
                } else {
                    int startDotsX = Left + 20;
                    // Draws at most 16 dots of radius 4, 11 px apart, starting 20 px in at Top +
                    // 16; any longer input adds no more dots.
                    for (int i = 0; i < Math.min(dotCount, 16); i++) {
                        new CircleWidget(startDotsX + (i * 11), Top + 16, 4, new int[]{255, 255, 255}).render(d);
                    }
                }

                // Caret
                if (caretVisible && dotCount < 16) {
                    int cx = Left + 20 + (dotCount * 11);
                    Panel caret = new Panel(cx, Top + 8, 2, 16);
                    caret.color = new int[]{255, 255, 255};
                    caret.alpha = 255;
                    caret.radius = 0;
                    caret.bordered = false;
                    caret.render(d);
                }
            }
        };
        root.addComponent(pwWidget, cardW, cardH);

        // 4. Error message below the password field
        if (message != null && !message.isEmpty()) {
            Label errMsg = new Label(0, 0, W, message);
            errMsg.fontName = "SansSerif";
            errMsg.fontStyle = 0;
            errMsg.fontSize = 10;
            errMsg.color = new int[]{255, 69, 58};
            errMsg.TextAlignment = 1;
            root.addComponent(errMsg, W, 20);
        }

        root.render(d);
    }

    // Control Center & Notifications persistence/states
    public static boolean wifiEnabled = true;
    public static boolean bluetoothEnabled = true;
    /**
     * Scroll offset kept between frames because ccRoot's children are rebuilt on every call. It is
     * copied into ccRoot before layout and read back after input is handled.
     */
    public static int controlCenterScrollY = 0;
    /**
     * Each callback is null-checked before use. A press on the Wi-Fi, Bluetooth, music or power
     * areas is cleared even with no callback set. A notification click or dismiss is cleared only
     * when its callback exists.
     */
    public static IntConsumer onNotificationClickCallback;
    public static IntConsumer onNotificationDismissCallback;
    public static Runnable onWifiToggleCallback;
    public static Runnable onBluetoothToggleCallback;
    public static Runnable onMusicToggleCallback;
    /**
     * Receives 4, 3 or 1 from the power block, the values it pairs with Soneca, De Novo and Tchau.
     */
    public static IntConsumer onPowerActionCallback;

    /**
     * Created on the first draw and reused afterwards; only their bounds, settings and children
     * are reset on each call.
     */
    private static VerticalScrollArrangement ccRoot = null;
    private static VerticalScrollArrangement ccNotifs = null;

    public static class NotificationData {
        public String message;
        public Runnable onClick;
        public NotificationData(String m, Runnable r) { this.message = m; this.onClick = r; }
    }
    /**
     * Newest first. The index passed to the click and dismiss callbacks is a position in this list
     * as it stood when that frame was built.
     */
    public static List<NotificationData> notificationsList = new ArrayList<>();

    public static void addNotification(String msg, Runnable action) {
        // Inserts at the front and drops the last entry once there are more than five. The list
        // therefore holds at most five, newest first, and adding a sixth message removes the
        // oldest. Duplicate messages are kept.
        notificationsList.add(0, new NotificationData(msg, action));
        if (notificationsList.size() > 5) {
            notificationsList.remove(notificationsList.size() - 1);
        }
    }

    public static void addNotification(String msg) {
        // Stores null as the click action.
        addNotification(msg, null);
    }

    /**
     * Creates a translucent rounded block panel used as a Control Center section background.
     */
    private static Panel newCcBlock(int x, int y, int w, int h) {
        // Every block background is built anew on each render with the same settings: white at
        // alpha 40, radius 16, and a white border at alpha 20.
        Panel p = new Panel(x, y, w, h);
        p.radius = 16;
        p.color = new int[]{255, 255, 255};
        p.alpha = 40;
        p.bordered = true;
        p.lineColor = new int[]{255, 255, 255};
        p.lineAlpha = 20;
        return p;
    }

    /**
     * Draws the Control Center without handling input.
     */
    public static void drawControlCenter(Display d) {
        drawControlCenter(d, null);
    }
    /**
     * Draws the five-block Control Center overlay and, when input is given, handles it.
     */
    public static void drawControlCenter(Display d, Input in) {
        int W = d.getWidth();
        int panelW = 260;
        // The panel is 260 wide and at most 460 tall, shrunk to fit below the bar with 15 px to
        // spare; on a 400 px tall screen it is min(460, 363) = 363. It sits 10 px from the right
        // edge and 5 px below the bar.
        int panelH = Math.min(460, d.getHeight() - STATUSBAR_H - 15);
        int panelX = W - panelW - 10;
        int panelY = STATUSBAR_H + 5;

        // 1. Dim the desktop & wallpaper background
        d.drawDimOverlay(70);

        // 2. Glass backing
        Theme.drawGlassPanel(d, panelX, panelY, panelW, panelH, 20, 255);

        // 3. Build the Control Center layout inside a rounded clip
        d.pushClip();
        // Everything up to popClip at the end is clipped to the rounded panel, including scrolled
        // content. The push and the pop have to stay paired.
        d.setClipRoundRect(panelX, panelY, panelW, panelH, 20);

        if (ccRoot == null) {
            ccRoot = new VerticalScrollArrangement(panelX, panelY, panelW, panelH);
        }
        
        ccRoot.Left = panelX;
        ccRoot.Top = panelY;
        ccRoot.Width = panelW;
        ccRoot.Height = panelH;
        // Children are rebuilt each frame, so the blocks always show the current flags, track,
        // notifications and battery.
        ccRoot.clearComponents();
        ccRoot.scrollY = controlCenterScrollY;
        ccRoot.AlignHorizontal = 3;
        ccRoot.Gap = 10;

        // Top space
        Spacer topPad = new Spacer();
        ccRoot.addComponent(topPad, panelW, 2);

        // === BLOCK 1: WiFi & Bluetooth Configuration Block ===
        Widget netW = new Widget() {
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                newCcBlock(Left, Top, Width, Height).render(d);

                // Wi-Fi Toggle Circle Button
                Panel wBg = new Panel(Left + 16, Top + 14, 36, 36);
                wBg.radius = 18;
                wBg.bordered = false;
                wBg.color = wifiEnabled ? new int[]{ACCENT_R, ACCENT_G, ACCENT_B} : new int[]{100, 100, 110};
                wBg.render(d);

                new VectorIconWidget(Left + 16 + 11, Top + 14 + 11, 14, "wifi", new int[]{255, 255, 255}).render(d);

                Label wifiLbl = new Label(Left + 16 + 48, Top + 14 + 2, 170, "Wi-Fi");
                wifiLbl.Height = 16;
                wifiLbl.fontName = "SansSerif";
                wifiLbl.fontStyle = 1;
                wifiLbl.fontSize = 13;
                wifiLbl.color = new int[]{TEXT_R, TEXT_G, TEXT_B};
                wifiLbl.render(d);

                String wifiName = wifiEnabled ? BackgroundServices.getWifiName() : "Desativado";
                Label wifiNameLbl = new Label(Left + 16 + 48, Top + 14 + 20, 170, wifiName);
                wifiNameLbl.Height = 14;
                wifiNameLbl.fontName = "SansSerif";
                wifiNameLbl.fontStyle = 0;
                wifiNameLbl.fontSize = 11;
                wifiNameLbl.color = new int[]{200, 200, 210};
                wifiNameLbl.render(d);

                // Bluetooth Toggle Circle
                Panel bBg = new Panel(Left + 16, Top + 14 + 48, 36, 36);
                bBg.radius = 18;
                bBg.bordered = false;
                bBg.color = bluetoothEnabled ? new int[]{ACCENT_R, ACCENT_G, ACCENT_B} : new int[]{100, 100, 110};
                bBg.render(d);

                new VectorIconWidget(Left + 16 + 11, Top + 14 + 48 + 11, 14, "bluetooth", new int[]{255, 255, 255}).render(d);

                Label btLbl = new Label(Left + 16 + 48, Top + 14 + 48 + 2, 170, "Bluetooth");
                btLbl.Height = 16;
                btLbl.fontName = "SansSerif";
                btLbl.fontStyle = 1;
                btLbl.fontSize = 13;
                btLbl.color = new int[]{TEXT_R, TEXT_G, TEXT_B};
                btLbl.render(d);

                String btName = bluetoothEnabled ? "Ativado" : "Desativado";
                Label btNameLbl = new Label(Left + 16 + 48, Top + 14 + 48 + 20, 170, btName);
                btNameLbl.Height = 14;
                btNameLbl.fontName = "SansSerif";
                btNameLbl.fontStyle = 0;
                btNameLbl.fontSize = 11;
                btNameLbl.color = new int[]{200, 200, 210};
                btNameLbl.render(d);
            }

            // Each toggle zone spans 184 px from Left + 16, covering the circle and both labels,
            // and 36 px vertically. Wi-Fi runs from Top + 14 to Top + 50, and Bluetooth from Top +
            // 62 to Top + 98. Because of the else-if, one press triggers at most one toggle.
            @Override
            public void handleInput(Input in) {
                if (in.isMousePressed()) {
                    int mx = in.getMouseX();
                    int my = in.getMouseY();

                    // Wi-Fi Toggle button zone
                    if (mx >= Left + 16 && mx <= Left + 16 + 184 &&
                        my >= Top + 14 && my <= Top + 14 + 36) {
                        if (onWifiToggleCallback != null) {
                            onWifiToggleCallback.run();
                        }
                        // Cleared after any hit in the zone, whether or not a callback ran.
                        in.clearBuffer();
                    }
                    // Bluetooth Toggle button zone
                    else if (mx >= Left + 16 && mx <= Left + 16 + 184 &&
                             my >= Top + 14 + 48 && my <= Top + 14 + 48 + 36) {
                        if (onBluetoothToggleCallback != null) {
                            onBluetoothToggleCallback.run();
                        }
                        in.clearBuffer();
                    }
                }
            }
        };
        // Each block is 236 px wide, 24 px less than the panel. The 112 px height holds two 36 px
        // toggles placed 48 px apart, plus margins.
        ccRoot.addComponent(netW, panelW - 24, 112);

        // === BLOCK 2: Now Playing Block ===
        Widget mediaW = new Widget() {
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                newCcBlock(Left, Top, Width, Height).render(d);

                Label trackTitleLbl = new Label(Left + 16, Top + 10, 180, "O Que Tá Rolando");
                trackTitleLbl.Height = 16;
                trackTitleLbl.fontName = "SansSerif";
                trackTitleLbl.fontStyle = 1;
                trackTitleLbl.fontSize = 12;
                trackTitleLbl.color = new int[]{TEXT_R, TEXT_G, TEXT_B};
                trackTitleLbl.render(d);

                String track = MusicApp.getGlobalTrackName();
                // Names over 25 characters are cut to 22 plus "...", so the shown text is at most
                // 25 characters.
                if (track.length() > 25) track = track.substring(0, 22) + "...";

                Label trackLbl = new Label(Left + 16, Top + 34, 180, track);
                trackLbl.Height = 16;
                trackLbl.fontName = "SansSerif";
                trackLbl.fontStyle = 0;
                trackLbl.fontSize = 11;
                trackLbl.color = new int[]{200, 200, 210};
                trackLbl.render(d);

                // Circular play/pause button at the far right of the music block
                int playBtnRadius = 18;
                // The button centre is 24 px plus its radius in from the right edge, which is Left
                // + 194 when Width is 236, and sits at the block's vertical middle.
                int playBtnX = Left + Width - 24 - playBtnRadius;
                int playBtnY = Top + Height / 2;

                if (MusicApp.isPlaying) {
                    new CircleWidget(playBtnX, playBtnY, playBtnRadius, new int[]{ACCENT_R, ACCENT_G, ACCENT_B}).render(d);
                    new VectorIconWidget(playBtnX - 7, playBtnY - 7, 14, "pause", new int[]{255, 255, 255}).render(d);
                } else {
                    CircleWidget plCircle = new CircleWidget(playBtnX, playBtnY, playBtnRadius, new int[]{255, 255, 255});
                    plCircle.alpha = 60;
                    plCircle.render(d);
                    new VectorIconWidget(playBtnX - 5, playBtnY - 7, 14, "play", new int[]{255, 255, 255}).render(d);
                }
            }

            @Override
            public void handleInput(Input in) {
                if (in.isMousePressed()) {
                    int mx = in.getMouseX();
                    int my = in.getMouseY();
                    // The whole block, not only the round button, is the hit area for play/pause.
                    if (mx >= Left && mx <= Left + Width && my >= Top && my <= Top + Height) {
                        if (onMusicToggleCallback != null) {
                            onMusicToggleCallback.run();
                        }
                        in.clearBuffer();
                    }
                }
            }
        };
        ccRoot.addComponent(mediaW, panelW - 24, 68);

        // === BLOCK 3: Background Apps Block ===
        Widget bgW = new Widget() {
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                newCcBlock(Left, Top, Width, Height).render(d);

                Label bgTitleLbl = new Label(Left + 16, Top + 10, Width - 32, "Escondidinho no Fundo");
                bgTitleLbl.Height = 16;
                bgTitleLbl.fontName = "SansSerif";
                bgTitleLbl.fontStyle = 1;
                bgTitleLbl.fontSize = 12;
                bgTitleLbl.color = new int[]{TEXT_R, TEXT_G, TEXT_B};
                bgTitleLbl.render(d);

                // Fixed list of background apps
                Label bgApp1Lbl = new Label(Left + 16, Top + 32, Width - 32, "• Robô Ajudante");
                bgApp1Lbl.Height = 16;
                bgApp1Lbl.fontName = "SansSerif";
                bgApp1Lbl.fontStyle = 0;
                bgApp1Lbl.fontSize = 11;
                bgApp1Lbl.color = new int[]{ACCENT_R, ACCENT_G, ACCENT_B};
                bgApp1Lbl.render(d);

                Label bgApp2Lbl = new Label(Left + 16, Top + 52, Width - 32, "• Aurora Mídia");
                bgApp2Lbl.Height = 16;
                bgApp2Lbl.fontName = "SansSerif";
                bgApp2Lbl.fontStyle = 0;
                bgApp2Lbl.fontSize = 11;
                bgApp2Lbl.color = new int[]{ACCENT_R, ACCENT_G, ACCENT_B};
                bgApp2Lbl.render(d);
            }
        };
        ccRoot.addComponent(bgW, panelW - 24, 76);

        // === BLOCK 4: Notifications Block (scrollable) ===
        if (ccNotifs == null) {
            // Inner list for the notifications block; like ccRoot, it is kept across frames and
            // refilled on every call.
            ccNotifs = new VerticalScrollArrangement(0, 0, panelW - 24, 160);
        }
        ccNotifs.Left = 0;
        ccNotifs.Top = 0;
        ccNotifs.Width = panelW - 24;
        ccNotifs.Height = 160;
        ccNotifs.clearComponents();
        ccNotifs.BackgroundColor = new int[]{255, 255, 255, 0};

        Label notifTitleLbl = new Label(0, 0, panelW - 48, "Notificações Recentes");
        notifTitleLbl.fontName = "SansSerif";
        notifTitleLbl.fontStyle = 1;
        notifTitleLbl.fontSize = 12;
        notifTitleLbl.color = new int[]{TEXT_R, TEXT_G, TEXT_B};
        ccNotifs.addComponent(notifTitleLbl, panelW - 48, 24);

        if (notificationsList.isEmpty()) {
            Label emptyLbl = new Label(0, 0, panelW - 48, "Nenhuma notificação.");
            emptyLbl.fontName = "SansSerif";
            emptyLbl.fontStyle = 0;
            emptyLbl.fontSize = 11;
            emptyLbl.color = new int[]{180, 180, 190};
            ccNotifs.addComponent(emptyLbl, panelW - 48, 24);
        } else {
            // Rows follow notificationsList order, so the newest notification is on top and row i
            // reports index i.
            for (int i = 0; i < notificationsList.size(); i++) {
                String n = notificationsList.get(i).message;
                
                HorizontalArrangement row = new HorizontalArrangement(0, 0, panelW - 48, 30);
                row.AlignVertical = 1; 
                
                // Split message manually so long lines wrap across multiple rows
                int maxW = panelW - 84;
                // Greedy wrap: words are appended while the measured line stays within maxW, and a
                // word that would overflow starts a new line indented by two spaces so it lines up
                // after the bullet. A single word wider than maxW still sits alone on its line,
                // because a break is made only when the current line is non-empty.
                String[] words = ("• " + n).split(" ");
                String line = "";
                List<String> lines = new ArrayList<>();
                for (String word : words) {
                    String testLine = line.isEmpty() ? word : line + " " + word;
                    if (d.getTextWidth(testLine) > maxW && !line.isEmpty()) {
                        lines.add(line);
                        line = "  " + word; // Subsequent lines indented
                    } else {
                        line = testLine;
                    }
                }
                if (!line.isEmpty()) lines.add(line);
                
                // 16 px per line is the 14 px label plus the 2 px gap, so three lines give 48 px.
                int textHeight = lines.size() * 16;
                VerticalArrangement textCol = new VerticalArrangement(0, 0, panelW - 84, textHeight);
                textCol.AlignHorizontal = 1;
                textCol.AlignVertical = 1;
                textCol.Gap = 2;
                
                for (String l : lines) {
                    Label lbl = new Label(0, 0, panelW - 84, l);
                    lbl.fontName = "SansSerif";
                    lbl.fontStyle = 0;
                    lbl.fontSize = 11;
                    lbl.color = new int[]{220, 220, 220};
                    textCol.addComponent(lbl, panelW - 84, 14);
                }
                
                // Copied to a final local so both anonymous widgets report this row's list
                // position.
                final int notifIndex = i;
                Widget textColW = new Widget() {
                    public int Left, Top, Width, Height;
                    @Override
                    public void render(Display d) {
                        textCol.Left = Left;
                        textCol.Top = Top;
                        textCol.Width = Width;
                        textCol.Height = Height;
                        textCol.render(d);
                    }
                    @Override
                    public void handleInput(Input in) {
                        if (in.isMousePressed()) {
                            int mx = in.getMouseX();
                            int my = in.getMouseY();
                            // The press is cleared only when it falls inside the text column and a
                            // click callback is set.
                            if (mx >= Left && mx <= Left + Width && my >= Top && my <= Top + Height
                                    && onNotificationClickCallback != null) {
                                onNotificationClickCallback.accept(notifIndex);
                                in.clearBuffer();
                            }
                        }
                    }
                };
                
                Label nCross = new Label(0, 0, 20, "");
                nCross.iconName = "close";
                nCross.fontName = "SansSerif";
                nCross.fontStyle = 1;
                nCross.fontSize = 12;
                nCross.color = new int[]{255, 80, 80};
                nCross.TextAlignment = 3;
                
                Widget nCrossW = new Widget() {
                    public int Left, Top, Width, Height;
                    @Override
                    public void render(Display d) {
                        nCross.Left = Left;
                        nCross.Top = Top;
                        nCross.Width = Width;
                        nCross.Height = Height;
                        nCross.render(d);
                    }
                    @Override
                    public void handleInput(Input in) {
                        if (in.isMousePressed()) {
                            int mx = in.getMouseX();
                            int my = in.getMouseY();
                            if (mx >= Left && mx <= Left + Width && my >= Top && my <= Top + Height
                                    && onNotificationDismissCallback != null) {
                                onNotificationDismissCallback.accept(notifIndex);
                                in.clearBuffer();
                            }
                        }
                    }
                };
                
                row.addComponent(textColW, panelW - 84, textHeight);
                row.addComponent(nCrossW, 20, 18);
                
                // The row is as tall as the taller of the text column and the 18 px close icon, so
                // a one-line message (16 px) still gets 18 px.
                int rowHeight = Math.max(textHeight, 18);
                ccNotifs.addComponent(row, panelW - 48, rowHeight);
            }
        }

        Widget notifW = new Widget() {
            // Bounds read below: the block background is drawn at them, and the notification list
            // is placed 16 px inside on every side. With the 160 px block height that leaves the
            // list 128 px tall.
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                newCcBlock(Left, Top, Width, Height).render(d);
                ccNotifs.Left = Left + 16;
                ccNotifs.Top = Top + 16;
                ccNotifs.Width = Width - 32;
                ccNotifs.Height = Height - 32;
                ccNotifs.render(d);
            }
            @Override
            public void handleInput(Input in) {
                // The same inset bounds are set here as in render, so input is tested against the
                // rectangle that was drawn.
                ccNotifs.Left = Left + 16;
                ccNotifs.Top = Top + 16;
                ccNotifs.Width = Width - 32;
                ccNotifs.Height = Height - 32;
                ccNotifs.handleInput(in);
            }
        };
        ccRoot.addComponent(notifW, panelW - 24, 160);

        // === BLOCK 5: Power Actions Block ===
        Widget powerW = new Widget() {
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                newCcBlock(Left, Top, Width, Height).render(d);

                // Three rounded pill Buttons arranged horizontally
                String[] labels = {"Soneca", "De Novo", "Tchau"};
                // labels[i] pairs with indices[i]: Soneca 4, De Novo 3, Tchau 1. The button whose
                // index is 1 gets the red background.
                int[] indices = {4, 3, 1};

                int btnW = 60;
                int btnH = 22;
                int spacing = 8;
                // Three 60 px buttons with two 8 px gaps make a 196 px row, which is centred. With
                // Width 236, startX is Left + 20, and the buttons start at Left + 20, + 88 and +
                // 156.
                int totalRowW = (btnW * 3) + (spacing * 2);
                int startX = Left + (Width - totalRowW) / 2;
                int btnY = Top + (Height - btnH) / 2;

                for (int i = 0; i < 3; i++) {
                    int bx = startX + i * (btnW + spacing);
                    boolean danger = (indices[i] == 1);
                    int[] bg = danger ? new int[]{255, 69, 58} : new int[]{60, 60, 65};
                    int[] fg = new int[]{240, 240, 245};

                    Button btn = new Button();
                    btn.Left = bx;
                    btn.Top = btnY;
                    btn.Width = btnW;
                    btn.Height = btnH;
                    btn.Text = labels[i];
                    btn.BackgroundColor = bg;
                    btn.TextColor = fg;
                    btn.Shape = 1;
                    btn.FontSize = 10;
                    btn.FontBold = false;
                    btn.FontItalic = false;
                    btn.render(d);
                }
            }

            @Override
            public void handleInput(Input in) {
                if (!in.isMousePressed()) return;
                int mx = in.getMouseX();
                int my = in.getMouseY();

                // This geometry repeats the render math. Sizes, spacing and order must change in
                // both places, or clicks will map to the wrong button.
                int btnW = 60;
                int btnH = 22;
                int spacing = 8;
                int totalRowW = (btnW * 3) + (spacing * 2);
                int startX = Left + (Width - totalRowW) / 2;
                int btnY = Top + (Height - btnH) / 2;

                int[] indices = {4, 3, 1};
                for (int i = 0; i < 3; i++) {
                    int bx = startX + i * (btnW + spacing);
                    // Edges are inclusive. The first button hit sends its index and clears the
                    // press, and the return stops any further checks.
                    if (mx >= bx && mx <= bx + btnW && my >= btnY && my <= btnY + btnH) {
                        if (onPowerActionCallback != null) {
                            onPowerActionCallback.accept(indices[i]);
                        }
                        in.clearBuffer();
                        return;
                    }
                }
            }
        };
        ccRoot.addComponent(powerW, panelW - 24, 46);

        // Bottom spring fill and battery label
        Spacer fill = new Spacer();
        fill.Height = 0;
        ccRoot.addComponent(fill, panelW, 0);

        int batPct = BackgroundServices.getBatteryPercent();
        // A negative percentage is shown green with "Na tomada". Otherwise the colour is green
        // above 50, yellow from 21 to 50, and red at 20 or below.
        int[] batColor = batPct > 50 || batPct < 0 ? new int[]{SUCCESS_R, SUCCESS_G, SUCCESS_B} : (batPct > 20 ? new int[]{255, 214, 10} : new int[]{255, 69, 58});
        Label batLbl = new Label(0, 0, panelW - 24, batPct < 0 ? "Na tomada" : "Bateria: " + batPct + "%");
        batLbl.fontName = "SansSerif";
        batLbl.fontStyle = 1;
        batLbl.fontSize = 11;
        batLbl.color = batColor;
        batLbl.TextAlignment = 1;
        ccRoot.addComponent(batLbl, panelW - 24, 15);

        // Bottom padding
        Spacer botPad = new Spacer();
        ccRoot.addComponent(botPad, panelW, 5);

        // Input is handled after drawing, so a change made by a click shows from the next call on.
        // The scroll offset is written back only on the input path.
        ccRoot.render(d);
        if (in != null) {
            ccRoot.handleInput(in);
            controlCenterScrollY = ccRoot.scrollY;
        }

        // Restores the clip pushed before layout; it runs after both drawing and input handling.
        d.popClip();
    }

    /**
     * Draws a frosted glass alert modal using the Modal widget and
     * internal buttons layout.
     */
    public static void drawAlertModal(Display d, String title, String message, boolean hasAction) {
        int W = d.getWidth();
        int H = d.getHeight();

        // The Modal gets the screen size and a 340 x 150 card. Its x, y, w and h are read after
        // render and used as the layout area.
        Modal modal = new Modal(W, H, 340, 150, null);
        modal.render(d);

        int panelX = modal.x;
        int panelY = modal.y;
        int panelW = modal.w;
        int panelH = modal.h;

        VerticalArrangement root = new VerticalArrangement(panelX, panelY, panelW, panelH);
        root.AlignVertical = 2;
        root.AlignHorizontal = 3;
        root.Gap = 10;

        // Title Heading
        Label titleLbl = new Label(0, 0, panelW, title);
        titleLbl.fontName = "SansSerif";
        titleLbl.fontStyle = 1;
        titleLbl.fontSize = 13;
        titleLbl.color = new int[]{255, 255, 255};
        titleLbl.TextAlignment = 1;
        root.addComponent(titleLbl, panelW, 16);

        // Text message body with word wrap linebreaks
        int maxW = panelW - 40;
        String[] words = message.split(" ");
        String line = "";
        List<String> lines = new ArrayList<>();
        for (String word : words) {
            String testLine = line.isEmpty() ? word : line + " " + word;
            if (d.getTextWidth(testLine) > maxW && !line.isEmpty()) {
                lines.add(line);
                line = word;
            } else {
                line = testLine;
            }
        }
        if (!line.isEmpty()) lines.add(line);

        for (String l : lines) {
            Label lineLbl = new Label(0, 0, panelW, l);
            lineLbl.fontName = "SansSerif";
            lineLbl.fontStyle = 0;
            lineLbl.fontSize = 10;
            lineLbl.color = new int[]{157, 157, 162};
            lineLbl.TextAlignment = 1;
            root.addComponent(lineLbl, panelW, 14);
        }

        // Action Button Row
        // Buttons are laid out inside a wrapper Widget because they need the row's coordinates
        Widget buttonsRow = new Widget() {
            // Bounds read by render: the button row is laid out inside them. The buttons are only
            // drawn, because this method takes no Input.
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                HorizontalArrangement hr = new HorizontalArrangement(Left, Top, Width, Height);
                hr.AlignHorizontal = 3;
                hr.AlignVertical = 2;
                hr.Gap = 15;

                int[] white = {255, 255, 255};
                int[] accent = {ACCENT_R, ACCENT_G, ACCENT_B};

                // With an action, a grey OK sits beside an accent-coloured "Abrir App"; without
                // one, a single OK takes the accent colour.
                if (hasAction) {
                    Button okBtn = new Button();
                    okBtn.Text = "OK";
                    okBtn.Width = 100;
                    okBtn.Height = 30;
                    okBtn.Shape = 1;
                    okBtn.FontSize = 11;
                    okBtn.BackgroundColor = new int[]{50, 50, 50};
                    okBtn.TextColor = white;
                    hr.addComponent(okBtn, 100, 30);

                    Button openBtn = new Button();
                    openBtn.Text = "Abrir App";
                    openBtn.Width = 100;
                    openBtn.Height = 30;
                    openBtn.Shape = 1;
                    openBtn.FontSize = 11;
                    openBtn.BackgroundColor = accent;
                    openBtn.TextColor = white;
                    hr.addComponent(openBtn, 100, 30);
                } else {
                    Button okBtn = new Button();
                    okBtn.Text = "OK";
                    okBtn.Width = 100;
                    okBtn.Height = 30;
                    okBtn.Shape = 1;
                    okBtn.FontSize = 11;
                    okBtn.BackgroundColor = accent;
                    okBtn.TextColor = white;
                    hr.addComponent(okBtn, 100, 30);
                }

                hr.render(d);
            }
        };
        root.addComponent(buttonsRow, panelW, 30);

        root.render(d);
    }

    /**
     * Draws the full-screen alarm overlay with a large title and a "Desligar" button.
     */
    public static void drawFullScreenAlarmModal(Display d, String title) {
        int W = d.getWidth();
        int H = d.getHeight();

        // Full screen dimmed background
        Panel p = new Panel(0, 0, W, H);
        // Near-opaque black, alpha 230 of 255, over the whole screen.
        p.color = new int[]{0, 0, 0};
        p.alpha = 230;
        p.radius = 0;
        p.bordered = false;
        p.render(d);

        VerticalArrangement root = new VerticalArrangement(0, 0, W, H);
        root.AlignVertical = 2;
        root.AlignHorizontal = 3;
        root.Gap = 40;

        // Large alarm title
        Label titleLbl = new Label(0, 0, W, title);
        titleLbl.fontName = "SansSerif";
        titleLbl.fontStyle = 1;
        titleLbl.fontSize = 48;
        titleLbl.color = new int[]{255, 255, 255};
        titleLbl.TextAlignment = 1;
        root.addComponent(titleLbl, W, 60);

        // Rounded "Desligar" button
        Button offBtn = new Button();
        offBtn.Text = "Desligar";
        offBtn.BackgroundColor = Theme.ACCENT;
        offBtn.TextColor = Theme.TEXT_PRIMARY;
        offBtn.Shape = 1;
        offBtn.FontSize = 22;
        // The button is only drawn; dismissing the alarm is left to the caller, since this method
        // takes no Input.
        root.addComponent(offBtn, 200, 60);

        root.render(d);
    }

    /**
     * Draws a macOS-style Power options dialog menu (Shut down, Restart, Sleep, etc.)
     * Built using the standard VerticalArrangement and HorizontalArrangement layouts.
     */
    public static void drawPowerMenu(Display d, int selectedIndex) {
        int W = d.getWidth();
        int H = d.getHeight();

        Modal modal = new Modal(W, H, 340, 145, null);
        modal.render(d);

        int panelX = modal.x;
        int panelY = modal.y;
        int panelW = modal.w;
        int panelH = modal.h;

        VerticalArrangement root = new VerticalArrangement(panelX, panelY, panelW, panelH);
        root.AlignVertical = 2;
        root.AlignHorizontal = 3;
        root.Gap = 10;

        String title = "Hora de dar Tchau";
        Label titleLbl = new Label(0, 0, panelW, title);
        titleLbl.fontName = "SansSerif";
        titleLbl.fontStyle = 1;
        titleLbl.fontSize = 13;
        titleLbl.color = new int[]{255, 255, 255};
        titleLbl.TextAlignment = 1;
        root.addComponent(titleLbl, panelW, 16);

        String sub = "Tem certeza que quer desligar tudo agora?";
        Label subLbl = new Label(0, 0, panelW, sub);
        subLbl.fontName = "SansSerif";
        subLbl.fontStyle = 0;
        subLbl.fontSize = 10;
        subLbl.color = new int[]{157, 157, 162};
        subLbl.TextAlignment = 1;
        root.addComponent(subLbl, panelW, 14);

        Widget buttonsRow = new Widget() {
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                HorizontalArrangement hr = new HorizontalArrangement(Left, Top, Width, Height);
                hr.AlignHorizontal = 3;
                hr.AlignVertical = 2;
                hr.Gap = 10;

                String[] labels = {"Soneca", "De Novo", "Deixa Pra Lá", "Tchau"};
                int[] actionIndices = {4, 3, 2, 1}; // index values for Power options

                for (int i = 0; i < 4; i++) {
                    // A button is highlighted when its action index equals selectedIndex; a value
                    // matching none of 4, 3, 2 or 1 leaves all four grey.
                    boolean isSel = (actionIndices[i] == selectedIndex);
                    Button btn = new Button();
                    btn.Text = labels[i];
                    // Four 74 px buttons plus three 10 px gaps make 326 px, which fits inside the
                    // 340 px card.
                    btn.Width = 74;
                    btn.Height = 22;
                    btn.Shape = 1;
                    btn.FontSize = 10;
                    btn.BackgroundColor = isSel ? new int[]{ACCENT_R, ACCENT_G, ACCENT_B} : new int[]{60, 60, 65};
                    btn.TextColor = isSel ? new int[]{255, 255, 255} : new int[]{240, 240, 245};
                    hr.addComponent(btn, 74, 22);
                }
                hr.render(d);
            }
        };
        root.addComponent(buttonsRow, panelW, 22);

        // Advice label hint
        String helpHint = "Use as Setinhas para escolher e ENTER para confirmar";
        Label hintLbl = new Label(0, 0, panelW, helpHint);
        hintLbl.fontName = "SansSerif";
        hintLbl.fontStyle = 0;
        hintLbl.fontSize = 8;
        hintLbl.color = new int[]{MUTED_R, MUTED_G, MUTED_B};
        hintLbl.TextAlignment = 1;
        root.addComponent(hintLbl, panelW, 10);

        root.render(d);
    }

    /**
     * Draws a sliding notification toast in the top-right corner of the screen.
     * Slides in and out using the time progression factor in progress [0.0 to 1.0].
     */
    public static void drawNotification(Display d, String message, float progress) {
        int W = d.getWidth();
        int toastW = 280;
        int toastH = 46;
        
        // Resting position below the status bar, right-aligned
        int toastX = W - toastW - 16;
        // The resting position is 32 px from the top (bar height 22 plus 10) and 16 px from the
        // right edge. Progress below 0.10 slides the toast in, progress above 0.85 slides it out,
        // and anything between keeps it at rest.
        int toastY = STATUSBAR_H + 10;

        // Animation phase: in sliding down, stay, out sliding up
        if (progress > 0.85f) {
            // Sliding out towards Top
            float fade = (1.0f - progress) / 0.15f; // fade goes from 1 to 0
            // At progress 0.85 fade is 1 and y is at rest (32). At 0.925 fade is 0.5 and y is 32 -
            // 17.5, truncated to 14. At 1.0 y is 32 - 35 = -3, partly above the screen.
            toastY = (int) (toastY - (1.0f - fade) * 35.0f); // sliding out offset
        } else if (progress < 0.10f) {
            // Sliding in from Top
            float fade = progress / 0.10f; // fade goes from 0 to 1
            // Starts from an absolute 2 px rather than from toastY: at progress 0 y is 2, at 0.05
            // it is 17, and it approaches 32 as progress nears 0.10. That matches the resting
            // position because STATUSBAR_H is 22.
            toastY = (int) (2.0f + fade * 30.0f); // sliding in offset
        }

        // Offset shadow under toast
        Panel shadow = new Panel(toastX + 1, toastY + 2, toastW, toastH);
        shadow.color = new int[]{0, 0, 0};
        shadow.alpha = 75;
        shadow.radius = 12;
        shadow.bordered = false;
        shadow.render(d);

        // Main translucent panel container
        Theme.drawGlassPanel(d, toastX, toastY, toastW, toastH, 12, 230);

        // Row Element arrangement
        HorizontalArrangement root = new HorizontalArrangement(toastX, toastY, toastW, toastH);
        root.AlignVertical = 2;
        Spacer s1 = new Spacer();
        root.addComponent(s1, 16, toastH);

        // Info icon over a translucent badge
        Label bell = new Label(0, 0, 20, "");
        bell.iconName = "info";
        bell.fontName = "SansSerif";
        bell.fontStyle = 0;
        bell.fontSize = 11;
        bell.color = new int[]{255, 255, 255};
        Widget iconW = new Widget() {
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                // The badge is centred 6 px into the 20 px icon slot, at the slot's vertical
                // middle, with radius 12.
                CircleWidget badge = new CircleWidget(Left + 6, Top + Height/2, 12, new int[]{ACCENT_R, ACCENT_G, ACCENT_B});
                badge.alpha = 60;
                badge.render(d);

                bell.Left = Left;
                bell.Top = Top;
                bell.Width = Width;
                bell.Height = Height;
                bell.render(d);
            }
        };
        root.addComponent(iconW, 20, toastH);

        Spacer s2 = new Spacer();
        root.addComponent(s2, 6, toastH);

        // Title & Text descriptions (with trimming of long messages)
        VerticalArrangement textCol = new VerticalArrangement(0, 0, toastW - 60, toastH);
        textCol.AlignHorizontal = 1;
        textCol.AlignVertical = 2;

        Label titleLbl = new Label(0, 0, toastW - 60, "Olha só!");
        titleLbl.fontName = "SansSerif";
        titleLbl.fontStyle = 1;
        titleLbl.fontSize = 10;
        titleLbl.color = new int[]{255, 255, 255};
        textCol.addComponent(titleLbl, toastW - 60, 14);

        // Messages over 36 characters are cut to 33 plus "...", so at most 36 characters are
        // shown.
        String msg = message.length() > 36 ? (message.substring(0, 33) + "...") : message;
        Label msgLbl = new Label(0, 0, toastW - 60, msg);
        msgLbl.fontName = "SansSerif";
        msgLbl.fontStyle = 0;
        msgLbl.fontSize = 10;
        msgLbl.color = new int[]{167, 167, 172};
        textCol.addComponent(msgLbl, toastW - 60, 14);

        Widget textColW = new Widget() {
            public int Left, Top, Width, Height;
            @Override
            public void render(Display d) {
                textCol.Left = Left;
                textCol.Top = Top;
                textCol.Width = Width;
                textCol.Height = Height;
                textCol.render(d);
            }
        };
        root.addComponent(textColW, toastW - 60, toastH);

        root.render(d);
    }

    /**
     * Draws a black fading overlay over the entire screen.
     * @param alpha transparent black color alpha value (0 - 255)
     */
    public static void drawFadeOverlay(Display d, int alpha) {
        // Nothing is drawn at alpha 0 or below, and values above 255 are clamped to 255.
        if (alpha <= 0) return;
        VerticalArrangement root = new VerticalArrangement(0, 0, d.getWidth(), d.getHeight());
        // Drawn by an empty arrangement whose background colour carries the alpha as a fourth
        // component.
        root.BackgroundColor = new int[]{0, 0, 0, Math.min(255, alpha)};
        root.render(d);
    }

    /**
     * Invisible layout element that reserves space and pushes subsequent items.
     */
    public static class Spacer implements Widget {
        /**
         * Holds bounds only and draws nothing; it just takes up the size it is given in
         * addComponent.
         */
        public int Left, Top, Width, Height;
        @Override
        public void render(Display d) {
            // Invisible padding placeholder
        }
    }
}

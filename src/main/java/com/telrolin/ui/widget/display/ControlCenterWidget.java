package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.core.SystemUI;
import com.telrolin.ui.widget.core.Widget;

import java.util.function.IntConsumer;

/**
 * Wraps SystemUI.drawControlCenter() as a Widget.
 * Draws the quick-panel with WiFi, Bluetooth, Media quick controls,
 * and the notification feed.
 */
public class ControlCenterWidget implements Widget {

    /**
     * This flag gates both render and handleMouseInputWithWidth. While it is false, no clicks are
     * consumed.
     */
    public boolean Visible = false;

    public Input currentInput = null;

    // ── Callbacks ─────────────────────────────────────────────────────────────

    public Runnable onWifiToggle = null;
    public Runnable onBluetoothToggle = null;
    public Runnable onMusicToggle = null;
    public IntConsumer onNotificationClick = null;
    public IntConsumer onNotificationDismiss = null;

    // Called when a click lands outside the panel while it is open
    public Runnable onDismiss = null;
    public IntConsumer onPowerAction = null;

    // Panel geometry constants
    private static final int PANEL_W = 220;
    private static final int PANEL_H = 430;
    private static final int STATUS_H = 22;

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void render(Display d) {
        if (!Visible) return;

        // Wire SystemUI callbacks
        SystemUI.onNotificationClickCallback = onNotificationClick;
        SystemUI.onNotificationDismissCallback = onNotificationDismiss;
        SystemUI.onWifiToggleCallback = onWifiToggle;
        SystemUI.onBluetoothToggleCallback = onBluetoothToggle;
        SystemUI.onMusicToggleCallback = onMusicToggle;
        SystemUI.onPowerActionCallback = onPowerAction;

        // The callbacks go into SystemUI's static fields each frame before drawing. A null field
        // clears the matching callback. Whichever widget rendered last owns the handlers.
        SystemUI.drawControlCenter(d, currentInput);
    }

    // ── Input — dismiss on outside click ─────────────────────────────────────

    /**
     * Returns true if the click was consumed (panel is open + click was outside).
     * Caller should consume the click and not pass it to other elements.
     */
    public boolean handleMouseInputWithWidth(Input input, int screenWidth) {
        if (!Visible) return false;
        // Only the press frame is handled, so dragging or holding never dismisses the panel.
        if (!input.isMousePressed()) return false;

        int mx = input.getMouseX();
        int my = input.getMouseY();
        // The bounds are computed here from the width. For example, width 800 gives x 570–790 and
        // y 27–457, with inclusive edges.
        int panelX = screenWidth - PANEL_W - 10;
        int panelY = STATUS_H + 5;

        // Clicks in the top 22 px are never consumed and never dismiss, even outside the panel.
        if (my < STATUS_H) return false; // status bar area — let it pass
        if (mx >= panelX && mx <= panelX + PANEL_W
        && my >= panelY && my <= panelY + PANEL_H) return false; // inside panel

        // Outside — dismiss
        if (onDismiss != null) onDismiss.run();
        // An outside click is consumed even when onDismiss is null.
        return true; // consume
    }
}

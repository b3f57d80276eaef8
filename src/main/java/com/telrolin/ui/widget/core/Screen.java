package com.telrolin.ui.widget.core;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Dropdown;
import com.telrolin.ui.widget.layout.Arrangement;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.VerticalArrangement;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level container that owns a VerticalArrangement root plus a free list of extra components.
 * It renders and routes input to both.
 */
public class Screen {

    // Designer Properties
    public String AboutScreen = "";
    public int[] AccentColor = Theme.ACCENT;
    public int AlignHorizontal = 1;
    public int AlignVertical = 1;
    public String AppName = "";
    public int[] BackgroundColor = Theme.BG_BASE;
    public String BackgroundImage = "";
    public boolean BigDefaultText = false;
    public String BlocksToolkit = "";
    public String CloseScreenAnimation = "default";
    public String DefaultFileScope = "App";
    public int Height;
    public boolean HighContrast = false;
    public String Icon = "";
    public String OpenScreenAnimation = "default";
    public String Platform = "Aurora";
    public String PlatformVersion = "1.0";
    public int[] PrimaryColor = Theme.BG_SURFACE;
    public int[] PrimaryColorDark = Theme.BG_BASE;
    public String ScreenOrientation = "unspecified";
    public boolean Scrollable = false;
    public boolean ShowListsAsJson = true;
    public boolean ShowStatusBar = true;
    public String Sizing = "responsive";
    public String ThemeSelection = "Device Default";
    public String Title = "Screen1";
    public boolean TitleVisible = true;
    public String TutorialURL = "";
    public int VersionCode = 1;
    public String VersionName = "1.0";
    public int Width;

    // VerticalArrangement top-level layout root
    private final VerticalArrangement layout = new VerticalArrangement();

    // Render child widget list & registered input handlers
    public final List<Object> inputHandlers = new ArrayList<>();
    /**
     * Entries that are not Widgets are reached by reflection through public render(Display) and
     * handleInput(Input) methods.
     */
    public List<Object> components = new ArrayList<>();

    // Overlay — rendered on top of components, takes all input while set
    public Widget overlay = null;

    /** Add a child component to the screen's embedded VerticalArrangement layout root */
    public void addComponent(Widget w) {
        layout.addComponent(w);
    }

    /** Add a child component to the screen's embedded layout with specified sizes */
    public void addComponent(Widget w, int preferredWidth, int preferredHeight) {
        layout.addComponent(w, preferredWidth, preferredHeight);
    }

    public boolean removeComponent(Widget w) {
        return layout.removeComponent(w);
    }

    public void clearComponents() {
        layout.clearComponents();
    }

    /** Retrieve the default VerticalArrangement layout container of this screen */
    public VerticalArrangement getLayout() {
        return layout;
    }

    // Event handlers
    public void BackPressed() {}
    public void ErrorOccurred(Object component, String functionName, int errorNumber, String message) {}
    public void Initialize() {}
    public void OtherScreenClosed(String otherScreenName, Object result) {}
    public void PermissionDenied(Object component, String functionName, String permissionName) {}
    public void PermissionGranted(String permissionName) {}
    public void ScreenOrientationChanged() {}

    // Functional methods
    public void AskForPermission(String permissionName) {
    }

    public void HideKeyboard() {
    }

    /**
     * Draw order is background, title bar, layout, components, overlay, then the open dropdown
     * popup. Each later step paints over the earlier ones.
     */
    public void render(Display d) {
        // 1. Draw screen background color fill
        if (BackgroundColor != null) {
            Panel bg = new Panel(0, 0, Width, Height);
            bg.color = BackgroundColor;
            bg.bordered = false;
            bg.radius = 0;
            bg.alpha = 255;
            bg.render(d);
        }

        // 2. Render title bar if visible
        int titleH = 0;
        if (TitleVisible) {
            // The title bar takes the top 40 px and the layout gets the remaining height.
            titleH = 40;
            Panel titleBg = new Panel(0, 0, Width, titleH);
            titleBg.color = PrimaryColor;
            titleBg.bordered = false;
            titleBg.radius = 0;
            titleBg.render(d);

            Label titleLbl = new Label(14, 0, Width - 28, Title);
            titleLbl.Height = titleH;
            titleLbl.fontName = "SansSerif";
            titleLbl.fontStyle = 1;
            titleLbl.fontSize = 16;
            titleLbl.color = new int[]{255, 255, 255};
            titleLbl.render(d);
        }

        // 3. Render layout container (embedded VerticalArrangement root)
        layout.Left = 0;
        layout.Top = titleH;
        layout.Width = Width;
        layout.Height = Height - titleH;
        layout.render(d);

        // 4. Render sibling child widget list
        List<Object> compSnapshot = new ArrayList<>(components);
        for (Object child : compSnapshot) {
            if (child instanceof Widget) {
                ((Widget) child).render(d);
            } else {
                // Call reflection render for non-Widget component classes
                try {
                    // Any exception, including a missing method, is swallowed, so that object
                    // simply draws nothing.
                    child.getClass().getMethod("render", Display.class).invoke(child, d);
                } catch (Exception e) {}
            }
        }

        // 5. Render overlay on top of components
        if (overlay != null) overlay.render(d);

        // 6. Auto-render active Dropdown popup (so its options always appear above all components)
        if (Dropdown.activeDropdown != null && Dropdown.activeDropdown.isOpen) {
            Dropdown.activeDropdown.renderPopup(d);
        }
    }

    // Recursively collect all focusable components from a widget tree
    private void collectFocusable(Widget w, java.util.List<Focusable> list) {
        if (w instanceof Focusable && ((Focusable) w).isFocusTraversable()) {
            list.add((Focusable) w);
        }
        if (w instanceof Arrangement) {
            for (Arrangement.Entry e : ((Arrangement) w).children) collectFocusable(e.widget, list);
        }
    }

    /**
     * An overlay takes input exclusively. Otherwise Tab focus runs first, then the open dropdown
     * popup, the layout tree, the components and the listeners.
     */
    public void handleInput(Input in) {
        // While an overlay is set it receives all input exclusively
        if (overlay != null) { overlay.handleInput(in); return; }

        // TAB key — Tab moves focused to next widget (Tab + Shift to previous); with none, widgets get the key
        java.util.List<Focusable> focusables = new java.util.ArrayList<>();
        // The focus order is rebuilt on every call: layout children first, depth-first, then the
        // components in list order.
        collectFocusable(layout, focusables);
        for (Object child : new java.util.ArrayList<>(components))
            if (child instanceof Widget) collectFocusable((Widget) child, focusables);
        // Tab is only consumed when something can take focus, so with no focusables it still
        // reaches the widgets.
        if (!focusables.isEmpty() && in.consumeKey(9)) {
            int currentIndex = -1;
            for (int i = 0; i < focusables.size(); i++) {
                if (focusables.get(i).isFocused()) { currentIndex = i; break; }
            }
            if (currentIndex != -1) focusables.get(currentIndex).setFocused(false);
            // The index wraps around. With 4 focusables, Tab from index 3 goes to 0 and Shift+Tab
            // from 0 goes to 3. With nothing focused, Tab picks index 0.
            int nextIndex = (currentIndex + 1) % focusables.size();
            if (in.isKeyPressed(16)) { // Shift key is down
                nextIndex = (currentIndex - 1 + focusables.size()) % focusables.size();
            }
            focusables.get(nextIndex).setFocused(true);
        }

        // Then popup-aware routing for active Dropdown
        if (com.telrolin.ui.widget.input.Dropdown.activeDropdown != null
                && com.telrolin.ui.widget.input.Dropdown.activeDropdown.isOpen) {
            // The popup sees the input first, but there is no return here, so the layout and
            // components receive the same input afterwards.
            com.telrolin.ui.widget.input.Dropdown.activeDropdown.handlePopupInput(in);
        }

        // 1. Process embedded layout container (which routes input down the component tree)
        layout.handleInput(in);

        // 2. Route events to sibling components
        List<Object> compSnapshot = new ArrayList<>(components);
        for (Object child : compSnapshot) {
            if (child instanceof Widget) {
                ((Widget) child).handleInput(in);
            } else {
                // Call reflection handleInput for non-Widget component classes
                try {
                    child.getClass().getMethod("handleInput", Input.class).invoke(child, in);
                } catch (Exception e) {}
            }
        }

        // 3. Notify listeners
        List<Object> inSnapshot = new ArrayList<>(inputHandlers);
        for (Object h : inSnapshot) {
            try {
                h.getClass().getMethod("handleInput", Input.class).invoke(h, in);
            } catch (Exception e) {
            }
        }
    }
}

package com.telrolin.ui.widget.core;

/**
 * Interface for widgets that can receive keyboard focus (TAB navigation).
 */
public interface Focusable {
    boolean isFocused();
    /**
     * Screen clears the old widget's focus before setting the new one.
     */
    void setFocused(boolean focused);

    /** Return false to exclude from TAB traversal. */
    default boolean isFocusTraversable() { return true; }
}

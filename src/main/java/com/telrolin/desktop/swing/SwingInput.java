/*
 * Collects Swing keyboard and mouse events into thread-safe buffers and flags, which a program
 * loop polls through the Input interface. Key events arrive either through dispatchKeyEvent, which
 * routes them to the KeyAdapter handlers, or through those handlers directly. Typed characters,
 * key codes and the set of held keys are kept separately. Mouse positions are converted into the
 * same 480x320 logical space that SwingDisplay uses.
 */
package com.telrolin.desktop.swing;

import com.telrolin.core.api.Input;

import java.awt.KeyEventDispatcher;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SwingInput extends KeyAdapter implements Input, KeyEventDispatcher {

    /**
     * Typed characters and key codes are queued separately, and each entry is consumed once by
     * getNextChar or getNextKey, while pressedKeys tracks the keys held right now.
     */
    private final ConcurrentLinkedQueue<Character> charBuffer = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Integer>   keyBuffer  = new ConcurrentLinkedQueue<>();
    private final Set<Integer>                     pressedKeys =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Stays at -1 until the first mouse event over the component.
     */
    private volatile int     mouseX            = -1;
    private volatile int     mouseY            = -1;
    private volatile int     mouseScroll       = 0;
    private volatile boolean mousePressed      = false;
    private volatile boolean mouseRightClicked = false;

    public MouseAdapter getMouseAdapter() {
        return new MouseAdapter() {
            private void updateMouseCoords(MouseEvent e) {
                // Maps component pixels back to logical units: on a 960-wide panel, a click at x
                // 300 gives 150.
                double scaleX = e.getComponent().getWidth() / 480.0;
                double scaleY = e.getComponent().getHeight() / 320.0;
                mouseX = (int) Math.round(e.getX() / scaleX);
                mouseY = (int) Math.round(e.getY() / scaleY);
            }

            @Override public void mousePressed(MouseEvent e) {
                updateMouseCoords(e);
                // A right press only latches mouseRightClicked until consumeRightClick. Every
                // other button sets mousePressed, which a release of any button clears.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    mouseRightClicked = true;
                } else {
                    mousePressed = true;
                }
            }
            @Override public void mouseReleased(MouseEvent e) { mousePressed = false; }
            @Override public void mouseMoved(MouseEvent e)    { updateMouseCoords(e); }
            @Override public void mouseDragged(MouseEvent e)  { updateMouseCoords(e); }
            @Override public void mouseWheelMoved(MouseWheelEvent e) {
                // Notches add up until getMouseScroll reads and resets them; negative values mean
                // rotation away from the user.
                mouseScroll += e.getWheelRotation();
            }
        };
    }

    @Override public void keyPressed(KeyEvent e) {
        pressedKeys.add(e.getKeyCode());
        // Every press is queued, including auto-repeats and the V of a paste.
        keyBuffer.add(e.getKeyCode());

        // PASTE SUPPORT: Handle Ctrl+V or Cmd+V
        if (e.getKeyCode() == KeyEvent.VK_V && (e.isControlDown() || e.isMetaDown())) {
            try {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable contents = clipboard.getContents(null);
                if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    String text = (String) contents.getTransferData(DataFlavor.stringFlavor);
                    if (text != null) {
                        for (char c : text.toCharArray()) {
                            // Keeps only printable characters. Codes below 32, code 127 and other
                            // ISO control characters are dropped, so a pasted line break does not
                            // reach charBuffer.
                            if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
                                charBuffer.add(c);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    @Override public void keyReleased(KeyEvent e) {
        pressedKeys.remove(e.getKeyCode());
    }

    @Override public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (c != KeyEvent.CHAR_UNDEFINED) {
            // Control characters such as backspace or enter pass through here, unlike pasted text.
            charBuffer.add(c);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Returns false in every case, so the event still reaches normal focus dispatch.
        switch (e.getID()) {
            case KeyEvent.KEY_TYPED   : keyTyped(e);    break;
            case KeyEvent.KEY_PRESSED : keyPressed(e);  break;
            case KeyEvent.KEY_RELEASED: keyReleased(e); break;
            default: return false;
        }
        return false;
    }

    @Override public boolean isKeyPressed(int keyCode) { return pressedKeys.contains(keyCode); }

    @Override public char getNextChar() {
        Character c = charBuffer.poll();
        // '\0' signals an empty buffer.
        return (c == null) ? '\0' : c;
    }

    @Override public int getNextKey() {
        Integer k = keyBuffer.poll();
        return (k == null) ? 0 : k;
    }

    /**
     * Leaves pressedKeys and the right-click flag as they are.
     */
    @Override public void clearBuffer() { charBuffer.clear(); keyBuffer.clear(); mousePressed = false; }

    @Override public int     getMouseX()           { return mouseX; }
    @Override public int     getMouseY()           { return mouseY; }
    /**
     * Reading resets the accumulated scroll to zero.
     */
    @Override public int     getMouseScroll()      { int s = mouseScroll; mouseScroll = 0; return s; }
    @Override public boolean isMousePressed()      { return mousePressed; }
    @Override public boolean isMouseRightClicked() { return mouseRightClicked; }

    @Override public void consumeRightClick() { mouseRightClicked = false; }

    /** Consume (remove) a specific key from the key buffer if present. */
    @Override
    public boolean consumeKey(int keyCode) {
        // Removes only the first queued occurrence of the code; any others stay in the buffer.
        if (keyBuffer.contains(keyCode)) {
            keyBuffer.remove((Integer) keyCode);
            return true;
        }
        return false;
    }

    /** Inject a key code and, if non-zero, its char into the input buffers. */
    public void injectKey(int keyCode, char keyChar) {
        // A '\0' keyChar queues only the key code.
        keyBuffer.add(keyCode);
        if (keyChar != '\0') charBuffer.add(keyChar);
    }
}

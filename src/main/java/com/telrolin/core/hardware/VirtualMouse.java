/*
 * Keeps the pointer position and three button states in public fields. Button ids 1, 2 and 4
 * select left, right and middle. Any other id is ignored by press and release and reads as not
 * pressed, and move overwrites all three coordinates.
 */
package com.telrolin.core.hardware;

public class VirtualMouse {
    public int x = 0;
    public int y = 0;
    public int z = 0;
    public boolean leftPressed = false;
    public boolean rightPressed = false;
    public boolean middlePressed = false;

    public void move(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean isPressed(int btn) {
        if (btn == 1) return leftPressed;
        if (btn == 2) return rightPressed;
        if (btn == 4) return middlePressed;
        return false;
    }

    public void begin() { }
    public void press(int btn) {
        if (btn == 1) leftPressed = true;
        if (btn == 2) rightPressed = true;
        if (btn == 4) middlePressed = true;
    }
    public void release(int btn) {
        if (btn == 1) leftPressed = false;
        if (btn == 2) rightPressed = false;
        if (btn == 4) middlePressed = false;
    }
    public void report(Object data) { }
    public void initialize() { }
}

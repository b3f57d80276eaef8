/*
 * Buffers key codes and typed characters in two thread-safe queues filled by press and write. read
 * takes characters first and falls back to key codes cast to char; readKey does the reverse. Both
 * return 0 when both queues are empty, and releaseAll drains both queues.
 */
package com.telrolin.core.hardware;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VirtualKeyboard {
    private final Queue<Integer> keyBuffer = new ConcurrentLinkedQueue<>();
    private final Queue<Character> charBuffer = new ConcurrentLinkedQueue<>();

    public int available() {
        return keyBuffer.size() + charBuffer.size();
    }

    public char read() {
        Character c = charBuffer.poll();
        if (c != null) return c;
        Integer k = keyBuffer.poll();
        return (k == null) ? '\0' : (char)k.intValue();
    }

    public int readKey() {
        Integer k = keyBuffer.poll();
        if (k != null) return k;
        Character c = charBuffer.poll();
        return (c == null) ? 0 : (int)c.charValue();
    }

    public void begin() { }
    public void releaseAll() {
        keyBuffer.clear();
        charBuffer.clear();
    }
    public void press(int k) { keyBuffer.add(k); }
    public void write(char c) { charBuffer.add(c); }
    public void initialize() { }
}

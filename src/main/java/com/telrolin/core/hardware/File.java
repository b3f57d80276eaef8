/*
 * Exposes a file-handle interface whose methods do nothing: buffers are left untouched, sizes and
 * positions are 0, name is empty, openNextFile returns null and the constructor's path is not
 * kept.
 */
package com.telrolin.core.hardware;

public class File {
    public File() {}
    public File(String path) {}
    public int size() { return 0; }
    public void seek(long pos) {}
    public long position() { return 0; }
    public void read(byte[] buf, int len) {}
    public void read(short[] buf, int len) {}
    public void write(short[] buf, int len) {}
    public void write(byte[] buf, int len) {}
    public void flush() {}
    public void close() {}
    public File openNextFile() { return null; }
    public String name() { return ""; }
    public boolean isDirectory() { return false; }
    public int available() { return 0; }
    public int read() { return 0; }
    public void println(String s) {}
}

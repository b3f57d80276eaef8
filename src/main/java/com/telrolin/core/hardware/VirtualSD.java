/*
 * Reports success for every card operation: open returns a new File for the path, and exists,
 * begin, mkdir, remove and rmdir return true without checking anything.
 */
package com.telrolin.core.hardware;

public class VirtualSD {
    public File open(String path) { return new File(path); }
    public File open(String path, int mode) { return new File(path); }
    public boolean exists(String path) { return true; }
    public boolean begin(int cs) { return true; }
    public boolean mkdir(String path) { return true; }
    public boolean remove(String path) { return true; }
    public boolean rmdir(String path) { return true; }
}

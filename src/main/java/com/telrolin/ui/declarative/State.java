/*
 * Holds one value and a copy-on-write list of subscribers. set ignores a value that Objects.equals
 * finds equal to the current one; otherwise it stores the value and calls each subscriber on the
 * calling thread, in subscription order.
 */
package com.telrolin.ui.declarative;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Valor observável da UI declarativa: set() avisa os assinantes a cada mudança.
 */
public class State<T> {

    private volatile T value;
    private final List<Consumer<T>> subscribers = new CopyOnWriteArrayList<>();

    public State(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        if (Objects.equals(value, newValue)) return;
        value = newValue;
        for (Consumer<T> s : subscribers) s.accept(newValue);
    }

    public void subscribe(Consumer<T> subscriber) {
        subscribers.add(subscriber);
    }
}

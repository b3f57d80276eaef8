/*
 * Two subscribers record each value set. Setting "1" twice notifies them once, so both lists read
 * "1" then "12".
 */
package com.telrolin.ui.declarative;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StateTest {

    @Test
    void everySubscriberHearsEachChangeButNotARepeatedValue() {
        State<String> s = new State<>("");
        List<String> a = new ArrayList<>(), b = new ArrayList<>();
        s.subscribe(a::add);
        s.subscribe(b::add);
        s.set("1");
        s.set("1");
        s.set("12");
        assertEquals(List.of("1", "12"), a);
        assertEquals(a, b);
        assertEquals("12", s.get());
    }
}

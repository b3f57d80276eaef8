package com.telrolin.core.engine;

import java.util.List;

/**
 * Aurora OS
 * Valor do motor legado: um valor simples com seu tipo ("string", ...) ou uma lista de valores.
 */
public final class LegacyValue {
    public final String type;
    public final String value;
    public final List<LegacyValue> list;

    private LegacyValue(String type, String value, List<LegacyValue> list) {
        this.type = type;
        this.value = value;
        this.list = list;
    }

    public static LegacyValue emptyList() {
        return ofList(List.of());
    }

    public static LegacyValue of(String type, String value) {
        return new LegacyValue(type, value, null);
    }

    /**
     * A list value has type "list" and a null value, and a simple value has a null list, so
     * callers must check list before reading value.
     */
    public static LegacyValue ofList(List<LegacyValue> list) {
        return new LegacyValue("list", null, list);
    }
}

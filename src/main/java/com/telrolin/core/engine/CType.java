package com.telrolin.core.engine;

/**
 * Tipo de um valor C. Cada escalar ocupa uma célula de memória; vetores
 * ocupam {@code len} vezes as células do elemento. {@link #size()} dá o
 * sizeof em bytes do C.
 */
final class CType {
    /**
     * Order matters: isInteger() relies on CHAR..LONG being contiguous, and toString() indexes
     * names by kind up to DOUBLE.
     */
    static final int VOID = 0, CHAR = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, PTR = 7, ARRAY = 8;

    static final CType V = new CType(VOID, false, null, 0), C = new CType(CHAR, false, null, 0),
            UC = new CType(CHAR, true, null, 0), S = new CType(SHORT, false, null, 0),
            US = new CType(SHORT, true, null, 0), I = new CType(INT, false, null, 0),
            UI = new CType(INT, true, null, 0), L = new CType(LONG, false, null, 0),
            UL = new CType(LONG, true, null, 0), F = new CType(FLOAT, false, null, 0),
            D = new CType(DOUBLE, false, null, 0), STR = ptr(C), VPTR = ptr(V);

    final int kind;
    final boolean uns;
    final CType elem;
    final int len;

    private CType(int kind, boolean uns, CType elem, int len) {
        this.kind = kind; this.uns = uns; this.elem = elem; this.len = len;
    }

    static CType ptr(CType e) { return new CType(PTR, false, e, 0); }
    static CType array(CType e, int n) { return new CType(ARRAY, false, e, n); }

    boolean isFloat() { return kind == FLOAT || kind == DOUBLE; }
    boolean isPtr() { return kind == PTR || kind == ARRAY; }
    boolean isInteger() { return kind >= CHAR && kind <= LONG; }
    boolean isCharPtr() { return isPtr() && elem.kind == CHAR; }

    /** Células que o valor ocupa (passo da aritmética de ponteiros). */
    int cells() { return kind == ARRAY ? len * elem.cells() : 1; }

    int size() {
        switch (kind) {
            // void counts as 1 byte.
            case CHAR: case VOID: return 1;
            case SHORT: return 2;
            case INT: case FLOAT: return 4;
            case ARRAY: return len * elem.size();
            // long, double and pointers are 8 bytes.
            default: return 8;
        }
    }

    /** Corta um inteiro à largura deste tipo. */
    long wrap(long v) {
        switch (kind) {
            // Signed char 200 becomes -56; unsigned int -1 becomes 4294967295.
            case CHAR: return uns ? v & 0xFF : (byte) v;
            case SHORT: return uns ? v & 0xFFFF : (short) v;
            case INT: return uns ? v & 0xFFFFFFFFL : (int) v;
            // long and unsigned long keep all 64 bits.
            default: return v;
        }
    }

    /** Tipo das operações aritméticas entre a e b (promoção usual do C). */
    static CType arith(CType a, CType b) {
        // Any floating operand gives double, including float with float.
        if (a.isFloat() || b.isFloat()) return D;
        if (a.kind == LONG || b.kind == LONG) return (a.uns && a.kind == LONG) || (b.uns && b.kind == LONG) ? UL : L;
        // char and short, signed or unsigned, promote to int: unsigned char + int gives I.
        return (a.uns && a.kind == INT) || (b.uns && b.kind == INT) ? UI : I;
    }

    @Override
    public String toString() {
        switch (kind) {
            case PTR: return elem + "*";
            case ARRAY: return elem + "[" + len + "]";
            default: return (uns ? "unsigned " : "") + new String[]{"void", "char", "short", "int", "long", "float", "double"}[kind];
        }
    }
}

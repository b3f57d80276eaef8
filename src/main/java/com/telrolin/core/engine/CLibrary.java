/*
 * Holds the table of built-in functions the C interpreter looks up by name. The static initializer
 * fills it, and it lets CGraphics add entries through define. Each entry records a result type, a
 * minimum argument count and a lambda that receives the runtime and the unevaluated argument
 * expressions, evaluating them with l or d as needed. Output goes through the runtime's print,
 * memory through get, set, putStr and str, and input through a Src, so scanf and sscanf share one
 * parser. printf formatting is built here on BigDecimal rounding, and a tag/value store lives in a
 * JSON file that is reread on each call.
 */
package com.telrolin.core.engine;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telrolin.core.engine.CAst.Expr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * As funções da biblioteca C do Aurora (as listas de AuroraGlobals e a
 * documentação do app Ajuda): stdio, string.h, math.h, ctype.h, stdlib,
 * tempo e som, TinyDB e, repassados a {@link CGraphics}, gráficos e entrada.
 */
final class CLibrary {
    /**
     * rand draws with nextInt(RAND_MAX), so results range from 0 to RAND_MAX - 1.
     */
    static final int RAND_MAX = Integer.MAX_VALUE;

    /**
     * Arguments arrive as expressions, so each built-in chooses when and how to evaluate them. The
     * result is always a double, even for integer and pointer results, and Builtin.t records the
     * declared type.
     */
    interface Fn {
        double call(CRuntime r, Expr[] a);
    }

    /**
     * min is the minimum argument count; printf-like entries read any further arguments on demand
     * through arg.
     */
    static final class Builtin {
        final CType t;
        final int min;
        final Fn fn;

        Builtin(CType t, int min, Fn fn) { this.t = t; this.min = min; this.fn = fn; }
    }

    /**
     * A later def with an existing name replaces the earlier entry.
     */
    private static final Map<String, Builtin> T = new HashMap<>();

    static Builtin get(String name) { return T.get(name); }

    private static void def(String name, CType t, int min, Fn fn) { T.put(name, new Builtin(t, min, fn)); }

    /**
     * Registers a one-argument function with a double result, evaluating its argument with d.
     */
    private static void math(String name, DoubleUnaryOperator f) { def(name, CType.D, 1, (r, a) -> f.applyAsDouble(a[0].d(r))); }

    /**
     * The argument is truncated to int, and the predicate's answer becomes 1 or 0.
     */
    private static void ctype(String name, IntPredicate p) { def(name, CType.I, 1, (r, a) -> p.test((int) a[0].l(r)) ? 1 : 0); }

    /**
     * Rejects non-pointer arguments before reading the C string at the address.
     */
    private static String s(CRuntime r, Expr e) {
        if (!e.t.isPtr()) throw r.err("esperado um texto (char*), mas recebeu " + e.t);
        return r.str(e.l(r));
    }

    /** Um argumento como texto: strings como são, números escritos. */
    private static String text(CRuntime r, Expr e) {
        // For example, 3 gives "3", 2.5 gives "2.5" through num, and a char* gives its text.
        return e.t.isPtr() ? r.str(e.l(r)) : e.t.isFloat() ? num(e.d(r)) : Long.toString(e.l(r));
    }

    /** Número com vírgula escrito como o %g do C. */
    static String num(double v) { return (v < 0 ? "-" : "") + fmtFloat(Math.abs(v), 'g', 6, false); }

    static {
        // ---- stdio ----
        def("printf", CType.I, 1, (r, a) -> out(r, format(r, s(r, a[0]), a, 1)));
        // a[0] is never evaluated; the text always goes to the console output, with the format
        // taken from a[1].
        def("fprintf", CType.I, 2, (r, a) -> out(r, format(r, s(r, a[1]), a, 2)));
        // Writes the formatted text to the buffer at a[0] through putStr and returns its length in
        // Java chars.
        def("sprintf", CType.I, 2, (r, a) -> {
            String s = format(r, s(r, a[1]), a, 2);
            r.putStr(a[0].l(r), s);
            return s.length();
        });
        def("puts", CType.I, 1, (r, a) -> out(r, s(r, a[0]) + "\n"));
        def("putchar", CType.I, 1, (r, a) -> {
            long c = a[0].l(r);
            r.print(String.valueOf(CRuntime.ch(c)));
            return c;
        });
        def("getchar", CType.I, 0, (r, a) -> {
            // wait is true, so the console may be asked for a new line; the peeked value is
            // returned after it is consumed.
            int c = r.inPeek(true);
            r.inNext();
            return c;
        });
        def("scanf", CType.I, 1, (r, a) -> scan(r, s(r, a[0]), a, 1, new Src() {
            @Override int peek(boolean wait) { return r.inPeek(wait); }
            @Override void next() { r.inNext(); }
        }));
        // Reads from a string. A one-element array serves as a cursor the anonymous Src can
        // advance, and peek returns -1 past the end whatever wait is.
        def("sscanf", CType.I, 2, (r, a) -> {
            String in = s(r, a[0]);
            int[] p = {0};
            return scan(r, s(r, a[1]), a, 2, new Src() {
                @Override int peek(boolean wait) { return p[0] < in.length() ? in.charAt(p[0]) : -1; }
                @Override void next() { p[0]++; }
            });
        });

        // ---- string.h ----
        def("strlen", CType.I, 1, (r, a) -> r.strlen(a[0].l(r)));
        // Compares by UTF-16 code units and reduces the result to -1, 0 or 1.
        def("strcmp", CType.I, 2, (r, a) -> Integer.signum(s(r, a[0]).compareTo(s(r, a[1]))));
        def("strncmp", CType.I, 3, (r, a) -> {
            int n = (int) a[2].l(r);
            String x = s(r, a[0]), y = s(r, a[1]);
            // Both strings are cut to n chars first: strncmp("abc", "abd", 2) compares "ab" with
            // "ab" and gives 0.
            return Integer.signum(x.substring(0, Math.min(n, x.length())).compareTo(y.substring(0, Math.min(n, y.length()))));
        });
        def("strcpy", CType.STR, 2, (r, a) -> {
            long d = a[0].l(r);
            r.putStr(d, s(r, a[1]));
            return d;
        });
        def("strncpy", CType.STR, 3, (r, a) -> {
            long d = a[0].l(r), n = a[2].l(r);
            String src = s(r, a[1]);
            // Writes exactly n cells, copying source chars and then zeros. With n = 5 and "hi" it
            // writes h, i, 0, 0, 0; when the source has n or more chars, no terminator is written.
            for (int i = 0; i < n; i++) r.set(d + i, i < src.length() ? src.charAt(i) : 0);
            return d;
        });
        def("strcat", CType.STR, 2, (r, a) -> {
            long d = a[0].l(r);
            // Appends at the destination's current terminator, located with strlen.
            r.putStr(d + r.strlen(d), s(r, a[1]));
            return d;
        });
        def("strstr", CType.STR, 2, (r, a) -> {
            long h = a[0].l(r);
            int i = r.str(h).indexOf(s(r, a[1]));
            // Returns the address of the match, or 0 when it is absent.
            return i < 0 ? 0 : h + i;
        });
        def("strchr", CType.STR, 2, (r, a) -> {
            long h = a[0].l(r);
            String s = r.str(h);
            // Searching for 0 returns the address of the terminator, as in C.
            int c = (int) a[1].l(r), i = c == 0 ? s.length() : s.indexOf(CRuntime.ch(c));
            return i < 0 ? 0 : h + i;
        });

        // ---- math.h ----
        math("fabs", Math::abs);
        math("sqrt", Math::sqrt);
        math("sin", Math::sin);
        math("cos", Math::cos);
        math("tan", Math::tan);
        math("log", Math::log);
        math("log10", Math::log10);
        math("ceil", Math::ceil);
        math("floor", Math::floor);
        // Halves round away from zero: 2.5 gives 3 and -2.5 gives -3.
        math("round", v -> v < 0 ? -Math.floor(-v + 0.5) : Math.floor(v + 0.5));
        def("abs", CType.I, 1, (r, a) -> Math.abs(a[0].l(r)));
        def("pow", CType.D, 2, (r, a) -> Math.pow(a[0].d(r), a[1].d(r)));
        def("max", CType.D, 2, (r, a) -> Math.max(a[0].d(r), a[1].d(r)));
        def("min", CType.D, 2, (r, a) -> Math.min(a[0].d(r), a[1].d(r)));
        def("rand", CType.I, 0, (r, a) -> r.rng.nextInt(RAND_MAX));
        def("srand", CType.V, 1, (r, a) -> {
            // A fresh Random per seed makes the same seed repeat the same sequence.
            r.rng = new Random(a[0].l(r));
            return 0;
        });
        // Seconds since the epoch; no argument is read.
        def("time", CType.L, 0, (r, a) -> System.currentTimeMillis() / 1000);

        // ---- conversões ----
        def("atoi", CType.I, 1, (r, a) -> (int) number(s(r, a[0]), false));
        def("atof", CType.D, 1, (r, a) -> number(s(r, a[0]), true));
        def("intToStr", CType.STR, 1, (r, a) -> r.newStr(Long.toString(a[0].l(r))));
        // strConcat("n=", 5) builds "n=5" in a new string.
        def("strConcat", CType.STR, 2, (r, a) -> r.newStr(text(r, a[0]) + text(r, a[1])));

        // ---- memória e processo ----
        def("malloc", CType.VPTR, 1, (r, a) -> r.alloc(a[0].l(r)));
        // The byte count is count times size.
        def("calloc", CType.VPTR, 2, (r, a) -> r.alloc(a[0].l(r) * a[1].l(r)));
        def("free", CType.V, 1, (r, a) -> 0); // a área global só cresce: liberar não tem o que fazer
        // Halt unwinds the interpreter instead of returning a value.
        def("exit", CType.V, 0, (r, a) -> { throw new CError.Halt(); });
        def("assert", CType.V, 1, (r, a) -> {
            if (!a[0].test(r)) throw r.err("assert falhou");
            return 0;
        });
        def("setArr", CType.V, 3, (r, a) -> {
            // The element size comes from the pointer's element type, and a non-pointer first
            // argument is treated as an int array. The address is base + index × cells.
            CType e = a[0].t.isPtr() ? a[0].t.elem : CType.I;
            r.set(a[0].l(r) + a[1].l(r) * e.cells(), r.conv(e, a[2]));
            return 0;
        });
        def("getArr", CType.D, 2, (r, a) -> {
            CType e = a[0].t.isPtr() ? a[0].t.elem : CType.I;
            long v = r.get(a[0].l(r) + a[1].l(r) * e.cells());
            // Float elements are stored as raw long bits and decoded back to a double here.
            return e.isFloat() ? Double.longBitsToDouble(v) : v;
        });
        def("system", CType.I, 1, (r, a) -> {
            String cmd = s(r, a[0]).trim();
            // Only "cls" and "clear", after trimming, are handled; any other command does nothing
            // and returns -1.
            if (!cmd.equals("cls") && !cmd.equals("clear")) return -1;
            // Pending output is flushed first so it lands before the clear.
            r.flush();
            r.console.clearConsole();
            return 0;
        });

        // ---- ctype.h ----
        ctype("isdigit", c -> c >= '0' && c <= '9');
        ctype("isalpha", c -> (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
        ctype("isalnum", c -> (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
        ctype("islower", c -> c >= 'a' && c <= 'z');
        ctype("isupper", c -> c >= 'A' && c <= 'Z');
        // Matches the space and codes 9 through 13: tab, newline, vertical tab, form feed and
        // carriage return.
        ctype("isspace", c -> c == ' ' || (c >= 9 && c <= 13));
        def("tolower", CType.I, 1, (r, a) -> {
            long c = a[0].l(r);
            // ASCII only: 'A' to 'Z' shift by 32, and any other value is returned unchanged.
            return c >= 'A' && c <= 'Z' ? c + 32 : c;
        });
        def("toupper", CType.I, 1, (r, a) -> {
            long c = a[0].l(r);
            return c >= 'a' && c <= 'z' ? c - 32 : c;
        });

        // ---- tempo e som ----
        def("delay", CType.V, 1, (r, a) -> {
            r.sleep(a[0].l(r));
            return 0;
        });
        def("sleep", CType.V, 1, (r, a) -> {
            // delay takes milliseconds, while sleep takes seconds as a double, so sleep(0.5) waits
            // 500 ms.
            r.sleep((long) (a[0].d(r) * 1000));
            return 0;
        });
        def("beep", CType.V, 2, (r, a) -> {
            beep(r, (int) a[0].l(r), (int) a[1].l(r));
            return 0;
        });
        def("beepAsync", CType.V, 2, (r, a) -> {
            int hz = (int) a[0].l(r), ms = (int) a[1].l(r);
            // The tone plays on a daemon thread so the program continues at once. The null runtime
            // makes a missing audio device end the call without waiting.
            Thread t = new Thread(() -> beep(null, hz, ms), "aurora-c-beep");
            t.setDaemon(true);
            t.start();
            return 0;
        });

        // ---- TinyDB: pares tag/valor guardados num arquivo ----
        def("tinyDbStoreValue", CType.V, 2, (r, a) -> {
            // Each store reloads the whole file, changes one entry and rewrites it; tag and value
            // both pass through text.
            Map<String, String> db = loadDb();
            db.put(text(r, a[0]), text(r, a[1]));
            saveDb(r, db);
            return 0;
        });
        // The second argument is returned when the tag is absent.
        def("tinyDbGetValue", CType.STR, 2, (r, a) -> r.newStr(loadDb().getOrDefault(text(r, a[0]), text(r, a[1]))));
        def("tinyDbClearTag", CType.V, 1, (r, a) -> {
            Map<String, String> db = loadDb();
            db.remove(text(r, a[0]));
            saveDb(r, db);
            return 0;
        });
        def("tinyDbClearAll", CType.V, 0, (r, a) -> {
            saveDb(r, new LinkedHashMap<>());
            return 0;
        });
        // Tags are joined with commas in the order the LinkedHashMap keeps.
        def("tinyDbGetTags", CType.STR, 0, (r, a) -> r.newStr(String.join(",", loadDb().keySet())));
        def("tinyDbGetEntries", CType.STR, 0, (r, a) -> r.newStr(new Gson().toJson(loadDb())));

        // Called last, so any graphics entry with an existing name replaces the entry above.
        CGraphics.register();
    }

    /**
     * Lets other classes in the package register built-ins into the same table.
     */
    static void define(String name, CType t, int min, Fn fn) { def(name, t, min, fn); }

    /**
     * The returned length is counted in Java chars.
     */
    private static int out(CRuntime r, String s) {
        r.print(s);
        return s.length();
    }

    /**
     * Reads the leading number after optional whitespace and ignores the rest: "12abc" gives 12,
     * and text without digits gives 0. The integer path keeps the low 64 bits through
     * BigInteger.longValue.
     */
    private static double number(String s, boolean flt) {
        Matcher m = Pattern.compile(flt ? "^\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?" : "^\\s*[+-]?\\d+").matcher(s);
        if (!m.find()) return 0;
        String n = m.group().trim();
        return flt ? Double.parseDouble(n) : new BigInteger(n.startsWith("+") ? n.substring(1) : n).longValue();
    }

    // ---- TinyDB ----

    static Path dbFile() {
        return AuroraSandbox.getAppDataRoot().resolve("AppData").resolve("TinyDB").resolve("tinydb.json");
    }

    private static Map<String, String> loadDb() {
        try {
            Map<String, String> m = new Gson().fromJson(Files.readString(dbFile(), StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, String>>() { }.getType());
            // Gson yields null for an empty file; a missing, unreadable or malformed file gives an
            // empty map.
            return m != null ? m : new LinkedHashMap<>();
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    private static void saveDb(CRuntime r, Map<String, String> db) {
        try {
            Files.createDirectories(dbFile().getParent());
            Files.writeString(dbFile(), new Gson().toJson(db), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A write failure becomes a C runtime error at the current line.
            throw r.err("nao foi possivel gravar o TinyDB: " + e.getMessage());
        }
    }

    // ---- som: onda senoidal na saída de áudio; sem placa de som, só espera ----

    private static void beep(CRuntime r, int hz, int ms) {
        // Signed 8-bit mono samples at 22050 Hz with amplitude 90 of 127. For example, 100 ms
        // gives 2205 samples, and a negative ms gives none.
        int rate = 22050, n = rate * Math.max(0, ms) / 1000;
        byte[] buf = new byte[n];
        for (int i = 0; i < n; i++) buf[i] = (byte) (Math.sin(2 * Math.PI * hz * i / rate) * 90);
        try (SourceDataLine line = AudioSystem.getSourceDataLine(new AudioFormat(rate, 8, 1, true, false))) {
            line.open();
            line.start();
            line.write(buf, 0, n);
            line.drain();
        } catch (Exception | LinkageError e) {
            // When no audio line can be opened, the call waits the tone's length instead, but only
            // when a runtime is supplied.
            if (r != null) r.sleep(ms);
        }
    }

    // ---- printf ----

    static String format(CRuntime r, String f, Expr[] a, int ai) {
        // Copies plain characters. Each % is followed by flags, then a width and a precision
        // (either may be * and take an int argument), then length modifiers and a conversion; ai
        // indexes the next argument.
        StringBuilder out = new StringBuilder();
        int n = f.length();
        for (int i = 0; i < n; i++) {
            char c = f.charAt(i);
            // A % as the last character is copied literally.
            if (c != '%' || i + 1 >= n) {
                out.append(c);
                continue;
            }
            StringBuilder flags = new StringBuilder();
            while (++i < n && "-+ 0#".indexOf(f.charAt(i)) >= 0) flags.append(f.charAt(i));
            int width = -1, prec = -1;
            if (i < n && f.charAt(i) == '*') {
                width = (int) arg(r, a, ai++).l(r);
                i++;
            } else {
                // A width of 0 means no padding.
                for (width = 0; i < n && Character.isDigit(f.charAt(i)); i++) width = width * 10 + f.charAt(i) - '0';
            }
            if (i < n && f.charAt(i) == '.') {
                if (++i < n && f.charAt(i) == '*') {
                    prec = (int) arg(r, a, ai++).l(r);
                    i++;
                } else {
                    for (prec = 0; i < n && Character.isDigit(f.charAt(i)); i++) prec = prec * 10 + f.charAt(i) - '0';
                }
            }
            boolean lng = false;
            // h and t are skipped; only l, L, q, j and z make integer conversions read 64 bits.
            for (; i < n && "hlLqjzt".indexOf(f.charAt(i)) >= 0; i++) lng |= "lLqjz".indexOf(f.charAt(i)) >= 0;
            // A specification cut off by the end of the format is dropped.
            if (i >= n) break;
            char conv = f.charAt(i);
            // %% prints one % without using an argument.
            out.append(conv == '%' ? "%" : spec(r, arg(r, a, ai++), conv, flags.toString(), width, prec, lng));
        }
        return out.toString();
    }

    private static Expr arg(CRuntime r, Expr[] a, int i) {
        if (i >= a.length) throw r.err("faltam argumentos para o formato");
        return a[i];
    }

    /**
     * Sign, prefix and body are built separately so padding can go between them. For %05d with
     * -42, sign is "-" and body "42", giving "-0042".
     */
    private static String spec(CRuntime r, Expr e, char conv, String flags, int width, int prec, boolean lng) {
        String sign = "", pre = "", body;
        boolean num = true, intConv = true;
        switch (conv) {
            case 'd': case 'i': {
                // Without a long modifier, the value is truncated to int, so 4294967295 prints as
                // -1 with %d.
                long v = lng ? e.l(r) : (int) e.l(r);
                sign = v < 0 ? "-" : flags.contains("+") ? "+" : flags.contains(" ") ? " " : "";
                body = intPrec(v < 0 ? Long.toString(v).substring(1) : Long.toString(v), prec);
                break;
            }
            case 'u': case 'x': case 'X': case 'o': {
                // Without a long modifier, the value is masked to 32 bits, so -1 prints as
                // 4294967295 with %u and ffffffff with %x.
                long v = lng ? e.l(r) : e.l(r) & 0xFFFFFFFFL;
                body = Long.toUnsignedString(v, conv == 'o' ? 8 : conv == 'u' ? 10 : 16);
                if (conv == 'X') body = body.toUpperCase();
                // The # prefix is added only to nonzero values.
                if (flags.contains("#") && v != 0 && conv != 'u') pre = conv == 'o' ? "0" : conv == 'x' ? "0x" : "0X";
                body = intPrec(body, prec);
                break;
            }
            case 'c':
                num = false;
                body = String.valueOf(CRuntime.ch(e.l(r)));
                break;
            case 's': {
                num = false;
                if (!e.t.isPtr()) throw r.err("%s espera um texto (char*), mas recebeu " + e.t);
                long p = e.l(r);
                // A null pointer prints as "(null)"; the precision caps the number of chars shown.
                body = p == 0 ? "(null)" : r.str(p);
                if (prec >= 0 && body.length() > prec) body = body.substring(0, prec);
                break;
            }
            case 'p':
                pre = "0x";
                body = Long.toHexString(e.l(r));
                break;
            case 'f': case 'F': case 'e': case 'E': case 'g': case 'G': {
                intConv = false;
                double v = e.d(r);
                // 1 / v is negative only for -0.0, so -0.0 prints as "-0.000000".
                sign = v < 0 || (v == 0 && 1 / v < 0) ? "-" : flags.contains("+") ? "+" : flags.contains(" ") ? " " : "";
                body = fmtFloat(Math.abs(v), conv, prec < 0 ? 6 : prec, flags.contains("#"));
                break;
            }
            default:
                throw r.err("formato '%" + conv + "' desconhecido");
        }
        int len = sign.length() + pre.length() + body.length();
        if (width <= len) return sign + pre + body;
        if (flags.contains("-")) return sign + pre + body + " ".repeat(width - len);
        // Zero padding applies only to numeric conversions and not to integers with a precision,
        // so %08.3d pads with spaces.
        if (num && flags.contains("0") && !(intConv && prec >= 0)) return sign + pre + "0".repeat(width - len) + body;
        return " ".repeat(width - len) + sign + pre + body;
    }

    private static String intPrec(String digits, int prec) {
        // As in C, zero with precision 0 prints no digits.
        if (prec == 0 && digits.equals("0")) return "";
        return digits.length() < prec ? "0".repeat(prec - digits.length()) + digits : digits;
    }

    /** %f, %e e %g do C para um valor sem sinal. */
    static String fmtFloat(double v, char conv, int prec, boolean alt) {
        boolean up = Character.isUpperCase(conv);
        // NaN and infinity print as nan or inf, uppercase for F, E and G.
        String s = Double.isNaN(v) ? "nan" : "inf";
        if (Double.isNaN(v) || Double.isInfinite(v)) return up ? s.toUpperCase() : s;
        switch (Character.toLowerCase(conv)) {
            case 'f':
                // # with precision 0 keeps the trailing point, as in "3.".
                s = fixed(v, prec) + (alt && prec == 0 ? "." : "");
                break;
            case 'e':
                s = expo(v, prec);
                break;
            default: {
                // For %g, P is the precision (0 counts as 1), and X is the exponent after rounding
                // to P significant digits. When -4 ≤ X < P, fixed notation with P-1-X decimals is
                // used, otherwise exponential with P-1. For 123456789 with P = 6, X = 8 gives
                // "1.23457e+08", and 0.0001 gives fixed "0.000100000".
                int p = prec == 0 ? 1 : prec;
                int x = v == 0 ? 0 : exponent(new BigDecimal(v).round(new MathContext(p, RoundingMode.HALF_EVEN)));
                s = p > x && x >= -4 ? fixed(v, p - 1 - x) : expo(v, p - 1);
                // Without #, trailing zeros and a bare point are removed from the mantissa only:
                // "2.50000" becomes "2.5" and "1.00000e+10" becomes "1e+10".
                if (!alt && s.contains(".")) {
                    int e = s.indexOf('e');
                    String m = e < 0 ? s : s.substring(0, e), rest = e < 0 ? "" : s.substring(e);
                    m = m.replaceAll("0+$", "");
                    if (m.endsWith(".")) m = m.substring(0, m.length() - 1);
                    s = m + rest;
                }
            }
        }
        return up ? s.toUpperCase() : s;
    }

    /**
     * precision minus scale minus one is the power of ten of the leading digit: 123.45 has
     * precision 5 and scale 2, giving 2.
     */
    private static int exponent(BigDecimal bd) { return bd.precision() - bd.scale() - 1; }

    private static String fixed(double v, int prec) {
        // new BigDecimal(v) holds the exact binary value, so 0.125 with precision 2 gives "0.12"
        // under HALF_EVEN.
        return new BigDecimal(v).setScale(prec, RoundingMode.HALF_EVEN).toPlainString();
    }

    /**
     * Rounds to prec+1 significant digits and uses the unscaled digits as the mantissa, padded
     * with zeros. For 1234.5 with prec 2 the digits are "123" with exponent 3, giving "1.23e+03".
     * The exponent always has at least two digits.
     */
    private static String expo(double v, int prec) {
        int x = 0;
        String dg = "0";
        if (v != 0) {
            BigDecimal bd = new BigDecimal(v).round(new MathContext(prec + 1, RoundingMode.HALF_EVEN));
            x = exponent(bd);
            dg = bd.unscaledValue().toString();
        }
        dg = (dg + "0".repeat(prec + 1)).substring(0, prec + 1);
        return dg.charAt(0) + (prec > 0 ? "." + dg.substring(1) : "") + "e" + (x < 0 ? "-" : "+") + (Math.abs(x) < 10 ? "0" : "") + Math.abs(x);
    }

    // ---- scanf ----

    abstract static class Src {
        /** Próximo caractere ou -1 no fim; wait deixa o console pedir outra linha. */
        abstract int peek(boolean wait);

        /**
         * Consumes the character peek last reported.
         */
        abstract void next();
    }

    private static boolean ws(int c) { return c == ' ' || (c >= 9 && c <= 13); }

    /**
     * Whitespace in the format skips input whitespace without waiting. Literal characters,
     * including %%, first skip whitespace and then must match, or the scan stops. Each conversion
     * reads a field with read and stores it through the next pointer argument. The result counts
     * the stored fields, or is -1 when input ends before any is stored.
     */
    static int scan(CRuntime r, String f, Expr[] a, int ai, Src in) {
        int count = 0;
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            if (ws(c)) {
                while (ws(in.peek(false))) in.next();
                continue;
            }
            if (c != '%' || (i + 1 < f.length() && f.charAt(i + 1) == '%')) {
                if (c == '%') i++;
                while (ws(in.peek(true))) in.next();
                if (in.peek(true) != c) return count;
                in.next();
                continue;
            }
            // A * field is read and discarded; it takes no argument and is not counted.
            boolean skip = ++i < f.length() && f.charAt(i) == '*';
            if (skip) i++;
            int width = 0;
            for (; i < f.length() && Character.isDigit(f.charAt(i)); i++) width = width * 10 + f.charAt(i) - '0';
            while (i < f.length() && "hlLqjz".indexOf(f.charAt(i)) >= 0) i++;
            if (i >= f.length()) break;
            char conv = f.charAt(i);
            // Only %c reads whitespace; every other conversion skips it first.
            if (conv != 'c') while (ws(in.peek(true))) in.next();
            if (in.peek(true) < 0) return count == 0 ? -1 : count;
            // A width of 0 means one char for %c and no limit for the others.
            String tok = read(in, conv, width == 0 ? (conv == 'c' ? 1 : Integer.MAX_VALUE) : width);
            if (tok == null) throw r.err("formato '%" + conv + "' do scanf nao suportado");
            // An empty field or a lone sign is a mismatch that ends the scan with the count so
            // far.
            if (tok.isEmpty() || tok.equals("-") || tok.equals("+")) return count;
            if (skip) continue;
            Expr e = arg(r, a, ai++);
            if (!e.t.isPtr()) throw r.err("scanf precisa do endereco da variavel (use &)");
            long addr = e.l(r);
            CType t = e.t.elem;
            // %s stores a terminated string through putStr, while %c stores raw chars with no
            // terminator.
            if (conv == 's') r.putStr(addr, tok);
            else if (conv == 'c') for (int k = 0; k < tok.length(); k++) r.set(addr + k, tok.charAt(k));
            else {
                double v;
                try {
                    v = number(tok, conv);
                } catch (NumberFormatException x) {
                    return count;
                }
                // Floats are stored as bits of the pointed-to type, and integers wrap to that
                // type.
                r.set(addr, t.isFloat() ? CRuntime.bits(t, v) : t.wrap((long) v));
            }
            count++;
        }
        return count;
    }

    private static double number(String tok, char conv) {
        // Float conversions parse with parseDouble. Integers drop a leading +, use base 16 for %x
        // or a 0x prefix (removed after any minus), base 8 for %o and base 10 otherwise, so %x of
        // "-0x1f" gives -31.
        if ("feEgGa".indexOf(conv) >= 0) return Double.parseDouble(tok);
        String d = tok.startsWith("+") ? tok.substring(1) : tok;
        boolean hex = conv == 'x' || conv == 'X' || d.matches("-?0[xX].*");
        return new BigInteger(d.replaceFirst("^(-?)0[xX]", "$1"), hex ? 16 : conv == 'o' ? 8 : 10).longValue();
    }

    /** Lê um campo da entrada; null se o formato não existe. */
    private static String read(Src in, char conv, int width) {
        StringBuilder sb = new StringBuilder();
        String allowed;
        switch (conv) {
            case 'c':
                while (sb.length() < width && in.peek(true) >= 0) { sb.append((char) in.peek(true)); in.next(); }
                return sb.toString();
            case 's':
                while (sb.length() < width && in.peek(false) >= 0 && !ws(in.peek(false))) { sb.append((char) in.peek(false)); in.next(); }
                return sb.toString();
            case 'd': case 'u': case 'i': allowed = "0123456789"; break;
            case 'x': case 'X': allowed = "0123456789abcdefABCDEFxX"; break;
            case 'o': allowed = "01234567"; break;
            case 'f': case 'e': case 'E': case 'g': case 'G': case 'a': allowed = "0123456789.eE"; break;
            default: return null;
        }
        for (int c; sb.length() < width && (c = in.peek(false)) >= 0; in.next()) {
            boolean sign = (c == '-' || c == '+') && (sb.length() == 0 || (allowed.contains("e") && "eE".indexOf(sb.charAt(sb.length() - 1)) >= 0));
            if (!sign && allowed.indexOf(c) < 0) break;
            // A second point, or a second exponent letter in a float field, ends the field; only
            // float sets contain a point, which separates them from the hex set that also holds e.
            if ((c == '.' && sb.indexOf(".") >= 0) || ((c == 'e' || c == 'E') && allowed.contains(".") && (sb.indexOf("e") >= 0 || sb.indexOf("E") >= 0))) break;
            sb.append((char) c);
        }
        return sb.toString();
    }
}

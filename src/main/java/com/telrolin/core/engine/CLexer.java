/*
 * Turns C source text into a flat list of tokens that ends with exactly one EOF token. The run
 * loop walks the text once. It skips whitespace and comments and dispatches on the first character
 * to helpers for identifiers, numbers, strings, character literals and operators; each helper
 * advances the shared cursor p and appends to out. Lines starting with # are consumed whole.
 * Object-like #define bodies are lexed recursively into the shared defines map, and any later
 * identifier found there is replaced by copies of those tokens stamped with the current line.
 */
package com.telrolin.core.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quebra o texto C em tokens. Linhas {@code #} são puladas, exceto
 * {@code #define NOME valor}, cujo valor substitui o nome dali em diante.
 */
final class CLexer {
    /**
     * Token kind codes stored in Tok.kind; EOF appears once, as the last element lex returns.
     */
    static final int ID = 0, INT = 1, FLT = 2, CHR = 3, STR = 4, OP = 5, EOF = 6;

    /**
     * For identifiers, operators and numbers, s holds the source text, but for strings it holds
     * the decoded contents. iv carries integer and character values, dv floating values, and
     * isLong marks integers wider than int.
     */
    static final class Tok {
        final int kind, line;
        final String s;
        long iv;
        double dv;
        boolean isLong;

        Tok(int kind, String s, int line) { this.kind = kind; this.s = s; this.line = line; }

        /**
         * True only for operator or identifier tokens, so a string token whose text is x never
         * matches the identifier x.
         */
        boolean is(String t) { return (kind == OP || kind == ID) && s.equals(t); }
    }

    /**
     * Longer operators sit before their prefixes (">>=" before ">>", "<<=" before "<<") because
     * run takes the first entry matching at the cursor. Reordering them would split ">>=" into
     * ">>" and "=". Single-character operators are not listed and fall back to the current
     * character.
     */
    private static final String[] OPS = {">>=", "<<=", "...", "->", "++", "--", "<<", ">>", "<=", ">=", "==", "!=",
            "&&", "||", "+=", "-=", "*=", "/=", "%=", "&=", "^=", "|="};

    private final String src;
    /**
     * p is the cursor into src, and line is the 1-based counter used for token lines and error
     * messages.
     */
    private int p, line = 1;
    private final List<Tok> out = new ArrayList<>();
    /**
     * The caller's map is read and extended in place, so a define made while lexing one text stays
     * visible to later text lexed with the same map.
     */
    private final Map<String, List<Tok>> defines;

    private CLexer(String src, Map<String, List<Tok>> defines) { this.src = src; this.defines = defines; }

    static List<Tok> lex(String src, Map<String, List<Tok>> defines) {
        CLexer lx = new CLexer(src, defines);
        lx.run();
        // This EOF token is the only token lex adds beyond those run produced, which lets
        // directive strip a macro body's terminator by removing the last element.
        lx.out.add(new Tok(EOF, "fim do texto", lx.line));
        return lx.out;
    }

    private CError err(String m) { return new CError(line, m); }

    /**
     * Returns NUL past the end, so lookahead such as at(p + 1) needs no bounds check, and digit or
     * letter loops stop there.
     */
    private char at(int i) { return i < src.length() ? src.charAt(i) : '\0'; }

    private void run() {
        // A # counts as a directive only when nothing but whitespace precedes it on its line; any
        // other token clears the flag until the next newline.
        boolean lineStart = true;
        while (p < src.length()) {
            char c = src.charAt(p);
            if (c == '\n') { line++; p++; lineStart = true; continue; }
            if (Character.isWhitespace(c)) { p++; continue; }
            if (c == '#' && lineStart) { directive(); continue; }
            lineStart = false;
            // Stops at the newline without consuming it, so the next iteration counts the line and
            // sets lineStart again.
            if (c == '/' && at(p + 1) == '/') { while (p < src.length() && src.charAt(p) != '\n') p++; continue; }
            if (c == '/' && at(p + 1) == '*') {
                int end = src.indexOf("*/", p + 2);
                if (end < 0) throw err("comentario /* sem fim");
                // Newlines inside the block comment are counted so later tokens keep correct line
                // numbers.
                for (int i = p; i < end; i++) if (src.charAt(i) == '\n') line++;
                p = end + 2;
                continue;
            }
            if (Character.isLetter(c) || c == '_') { ident(); continue; }
            // A dot followed by a digit starts a number (.5), while a lone dot falls through to
            // the operator case.
            if (Character.isDigit(c) || (c == '.' && Character.isDigit(at(p + 1)))) { number(); continue; }
            if (c == '"') { string(); continue; }
            if (c == '\'') {
                p++;
                Tok t = new Tok(CHR, "'", line);
                // escaped decodes one character or escape sequence, so '\n' yields 10 and '\101'
                // yields 65; the token text is just a quote.
                t.iv = escaped();
                if (at(p) != '\'') throw err("caractere sem ' de fechamento");
                p++;
                out.add(t);
                continue;
            }
            String op = String.valueOf(c);
            // Longest match among the listed operators: in "a+=1", at '+' the entry "+=" is found
            // and the cursor moves two characters.
            for (String o : OPS) if (src.startsWith(o, p)) { op = o; break; }
            // Characters outside this punctuation set, such as @ or $, raise an error with the
            // current line.
            if ("+-*/%=<>!&|^~?:;,.()[]{}".indexOf(c) < 0 && !op.equals("...")) throw err("caractere inesperado '" + c + "'");
            out.add(new Tok(OP, op, line));
            p += op.length();
        }
    }

    /**
     * Consumes the whole directive line and leaves p on the newline so run counts it. For "#define
     * N 10", the name is N and the body is the tokens of " 10". The body is lexed with the same
     * map, so names defined earlier are already expanded inside it.
     */
    private void directive() {
        int end = src.indexOf('\n', p);
        if (end < 0) end = src.length();
        String d = src.substring(p + 1, end).trim();
        p = end;
        if (!d.startsWith("define")) return;
        // Drops the six letters of "define" and the following spaces.
        d = d.substring(6).trim();
        int i = 0;
        while (i < d.length() && (Character.isLetterOrDigit(d.charAt(i)) || d.charAt(i) == '_')) i++;
        if (i == 0 || (i < d.length() && d.charAt(i) == '(')) return; // macros com parametros nao sao tratadas
        List<Tok> body = lex(d.substring(i), defines);
        // Removes the EOF token that lex always appends, leaving only the body tokens.
        body.remove(body.size() - 1);
        defines.put(d.substring(0, i), body);
    }

    /**
     * Reads a run of letters, digits and underscores. When the word has a define, fresh copies of
     * the body tokens are emitted with the current line and their numeric fields, so errors point
     * at the use rather than the definition.
     */
    private void ident() {
        int s = p;
        while (p < src.length() && (Character.isLetterOrDigit(src.charAt(p)) || src.charAt(p) == '_')) p++;
        String w = src.substring(s, p);
        List<Tok> def = defines.get(w);
        if (def == null) { out.add(new Tok(ID, w, line)); return; }
        for (Tok d : def) {
            Tok t = new Tok(d.kind, d.s, line);
            t.iv = d.iv; t.dv = d.dv; t.isLong = d.isLong;
            out.add(t);
        }
    }

    /**
     * Scans hex (0x prefix), decimal or octal integers and decimal floats. A dot, an exponent with
     * at least one digit, or a trailing f or F makes a float token, so "1e3" becomes 1000.0.
     * Otherwise, text of a 0 followed by octal digits is read in base 8, so "017" is 15.
     */
    private void number() {
        int s = p;
        boolean flt = false;
        long v;
        if (at(p) == '0' && (at(p + 1) == 'x' || at(p + 1) == 'X')) {
            p += 2;
            while (Character.digit(at(p), 16) >= 0) p++;
            v = Long.parseUnsignedLong(src.substring(s + 2, p), 16);
        } else {
            while (Character.isDigit(at(p))) p++;
            if (at(p) == '.') { flt = true; p++; while (Character.isDigit(at(p))) p++; }
            if ((at(p) == 'e' || at(p) == 'E') && (Character.isDigit(at(p + 1))
                    || ((at(p + 1) == '-' || at(p + 1) == '+') && Character.isDigit(at(p + 2))))) {
                // Skips the e together with either the sign or the first exponent digit; the loop
                // reads the rest.
                flt = true; p += 2;
                while (Character.isDigit(at(p))) p++;
            }
            String txt = src.substring(s, p);
            if (flt || at(p) == 'f' || at(p) == 'F') {
                Tok t = new Tok(FLT, txt, line);
                t.dv = Double.parseDouble(txt);
                while (at(p) != 0 && "fFlL".indexOf(at(p)) >= 0) p++;
                out.add(t);
                return;
            }
            v = txt.matches("0[0-7]+") ? Long.parseLong(txt, 8) : Long.parseLong(txt);
        }
        Tok t = new Tok(INT, src.substring(s, p), line);
        t.iv = v;
        // Values above the int range are marked long even without a suffix (3000000000). An l or L
        // suffix also marks it, and u or U is skipped.
        t.isLong = v > Integer.MAX_VALUE;
        while (at(p) != 0 && "uUlL".indexOf(at(p)) >= 0) { if (at(p) == 'l' || at(p) == 'L') t.isLong = true; p++; }
        out.add(t);
    }

    private void string() {
        StringBuilder sb = new StringBuilder();
        p++;
        while (at(p) != '"') {
            // A newline or the end of text before the closing quote is an error.
            if (p >= src.length() || at(p) == '\n') throw err("texto sem \" de fechamento");
            sb.append((char) escaped());
        }
        p++;
        // "a" "b" viram um texto só
        Tok last = out.isEmpty() ? null : out.get(out.size() - 1);
        // Adjacent string literals merge into one token that keeps the first literal's line.
        if (last != null && last.kind == STR) { out.set(out.size() - 1, new Tok(STR, last.s + sb, last.line)); return; }
        out.add(new Tok(STR, sb.toString(), line));
    }

    /**
     * Returns one character's value at p and advances past it, including any escape sequence. \x
     * reads every hex digit that follows, and \0 to \7 read up to three octal digits (\101 is 65).
     * Known letters map to control codes, and any other escaped character stands for itself, so \\
     * and \" give \ and ".
     */
    private int escaped() {
        char c = at(p++);
        if (c != '\\') return c;
        c = at(p++);
        switch (c) {
            case 'n': return '\n';
            case 't': return '\t';
            case 'r': return '\r';
            case 'a': return 7;
            case 'b': return '\b';
            case 'f': return '\f';
            case 'v': return 11;
            case 'x': {
                int v = 0;
                while (Character.digit(at(p), 16) >= 0) v = v * 16 + Character.digit(at(p++), 16);
                return v;
            }
            default:
                if (c >= '0' && c <= '7') {
                    int v = c - '0';
                    for (int k = 0; k < 2 && at(p) >= '0' && at(p) <= '7'; k++) v = v * 8 + (at(p++) - '0');
                    return v;
                }
                return c;
        }
    }
}

/*
 * Turns C source text into a tree of statements and expressions by recursive descent, one method
 * per precedence level from expr down to primary. The constructor lexes the text and prescans it
 * for function return types, so calls that appear above a definition still get a type. The parser
 * tracks its state in a token cursor, a stack of block scopes (empty means file level) and the
 * function whose frame is being laid out. Globals are allocated in the runtime and function
 * definitions are stored in it. Expressions made only of constants are folded into a single
 * constant while parsing.
 */
package com.telrolin.core.engine;

import com.telrolin.core.engine.CAst.AddrOf;
import com.telrolin.core.engine.CAst.Assign;
import com.telrolin.core.engine.CAst.Binary;
import com.telrolin.core.engine.CAst.Block;
import com.telrolin.core.engine.CAst.Call;
import com.telrolin.core.engine.CAst.Cast;
import com.telrolin.core.engine.CAst.Comma;
import com.telrolin.core.engine.CAst.Cond;
import com.telrolin.core.engine.CAst.Const;
import com.telrolin.core.engine.CAst.Decl;
import com.telrolin.core.engine.CAst.Deref;
import com.telrolin.core.engine.CAst.Expr;
import com.telrolin.core.engine.CAst.ExprStmt;
import com.telrolin.core.engine.CAst.Func;
import com.telrolin.core.engine.CAst.If;
import com.telrolin.core.engine.CAst.IncDec;
import com.telrolin.core.engine.CAst.Jump;
import com.telrolin.core.engine.CAst.LV;
import com.telrolin.core.engine.CAst.Logic;
import com.telrolin.core.engine.CAst.Loop;
import com.telrolin.core.engine.CAst.Return;
import com.telrolin.core.engine.CAst.Stmt;
import com.telrolin.core.engine.CAst.StrLit;
import com.telrolin.core.engine.CAst.Switch;
import com.telrolin.core.engine.CAst.Unary;
import com.telrolin.core.engine.CAst.Var;
import com.telrolin.core.engine.CLexer.Tok;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analisador descendente recursivo: transforma o texto em {@link CAst}.
 * Declarações e comandos soltos no nível de cima (como os que o editor de
 * blocos gera) vão para a pseudo-função {@link #top}; globais e funções ficam
 * no {@link CRuntime}, que o Terminal reaproveita de uma linha para a outra.
 */
final class CParser {
    /**
     * Any identifier in this set starts a declaration and can't be used as a name. Words such as
     * const, static, signed or inline are consumed by baseType and then dropped, since only
     * unsigned, long and the base word change the result.
     */
    private static final Set<String> TYPE_WORDS = Set.of("int", "char", "float", "double", "long", "short",
            "unsigned", "signed", "void", "const", "static", "volatile", "extern", "register", "auto", "inline",
            "bool", "_Bool", "String", "string", "function");
    /**
     * Keywords that statement() dispatches on. else, case and default have no branch there, so
     * outside an if or a switch they end in the "out of place" error.
     */
    private static final Set<String> STMT_WORDS = Set.of("if", "else", "while", "do", "for", "switch", "case",
            "default", "break", "continue", "return");
    /**
     * A compound operator loses its trailing '=' to become its binary operator, e.g. "<<=" becomes
     * "<<".
     */
    private static final Set<String> ASSIGN = Set.of("=", "+=", "-=", "*=", "/=", "%=", "<<=", ">>=", "&=", "|=", "^=");
    /**
     * Predeclared names that primary checks only after variable lookup fails, so a declared
     * variable with the same name hides the constant. The map is filled once in the static block
     * and shared by every parser.
     */
    private static final Map<String, Const> CONSTS = new HashMap<>();

    static {
        CONSTS.put("NULL", new Const(CType.VPTR, 0, 0));
        CONSTS.put("stdin", new Const(CType.VPTR, 0, 0));
        CONSTS.put("stdout", new Const(CType.VPTR, 1, 0));
        CONSTS.put("stderr", new Const(CType.VPTR, 2, 0));
        CONSTS.put("EOF", new Const(CType.I, -1, 0));
        CONSTS.put("true", new Const(CType.I, 1, 0));
        CONSTS.put("false", new Const(CType.I, 0, 0));
        CONSTS.put("RAND_MAX", new Const(CType.I, CLibrary.RAND_MAX, 0));
        CONSTS.put("INT_MAX", new Const(CType.I, Integer.MAX_VALUE, 0));
        CONSTS.put("INT_MIN", new Const(CType.I, Integer.MIN_VALUE, 0));
        CONSTS.put("M_PI", new Const(CType.D, 0, Math.PI));
    }

    private final CRuntime r;
    private final List<Tok> toks;
    /**
     * Index into toks. The lexer's EOF token is expected to come last; next() never moves past it.
     */
    private int pos;
    /**
     * Innermost block first: push adds at the head and iteration starts there, so lookup finds the
     * nearest declaration. While the stack is empty, declarations become globals, and only then
     * may a function body be defined.
     */
    private final Deque<Map<String, Var>> scopes = new ArrayDeque<>();
    /**
     * Filled by prescan and by every declarator followed by '('. call consults it before the
     * runtime's functions and the builtins, so a function in this text hides a builtin of the same
     * name.
     */
    private final Map<String, CType> retTypes = new HashMap<>();
    /**
     * Receives the file-level statements. Locals declared inside braces at file level take frame
     * slots from this function, because cur starts here.
     */
    final Func top = new Func("(topo)", CType.I, new CType[0]);
    /**
     * Locals take their frame offsets from this function, and return statements record its return
     * type. function() swaps it in and restores it afterward.
     */
    private Func cur = top;

    CParser(CRuntime r, String src) {
        this.r = r;
        // The runtime's defines table is passed in, so names defined by an earlier text are still
        // seen by the lexer.
        toks = CLexer.lex(src, r.defines);
        prescan();
    }

    // ---- tokens ----

    private Tok peek() { return toks.get(pos); }

    /**
     * Clamps to the last token, so lookahead past the end yields that token and does not throw.
     */
    private Tok peek(int k) { return toks.get(Math.min(pos + k, toks.size() - 1)); }

    private Tok next() {
        Tok t = toks.get(pos);
        if (t.kind != CLexer.EOF) pos++;
        return t;
    }

    private boolean accept(String s) {
        if (!peek().is(s)) return false;
        pos++;
        return true;
    }

    /**
     * The error uses the previous token's line, because a missing ';' belongs to the end of the
     * line before. In "x = 1" followed by "y" on the next line, the error reports the line of "1".
     */
    private void expect(String s) {
        if (accept(s)) return;
        int line = pos > 0 ? toks.get(pos - 1).line : peek().line;
        throw new CError(line, "esperado '" + s + "' antes de '" + peek().s + "'");
    }

    private CError err(String m) { return new CError(peek().line, m); }

    private boolean atEnd() { return peek().kind == CLexer.EOF; }

    /**
     * Only identifiers qualify, so a string or operator that looks like a type word never counts.
     */
    private static boolean isType(Tok t) { return t.kind == CLexer.ID && TYPE_WORDS.contains(t.s); }

    /** Tipos de retorno de todas as funções do texto, para chamadas feitas antes da definição. */
    private void prescan() {
        // Tracks brace depth, so only names at file level are taken as functions; calls inside
        // bodies are at depth one or more.
        int depth = 0;
        // The loop starts at 1 because a function name needs a type token before it, and it stops
        // before the last token so that i + 1 can be read.
        for (int i = 1; i + 1 < toks.size(); i++) {
            Tok t = toks.get(i);
            if (t.is("{")) depth++;
            else if (t.is("}")) depth--;
            else if (depth == 0 && t.kind == CLexer.ID && !isType(t) && toks.get(i + 1).is("(")) {
                // Walks back over stars and counts them: in "char **f(" stars ends at 2, with j on
                // "char".
                int j = i - 1, stars = 0;
                while (j > 0 && toks.get(j).is("*")) { j--; stars++; }
                // Skips calls such as "x = f(" where the token before the name is not a type.
                if (!isType(toks.get(j))) continue;
                while (j > 0 && isType(toks.get(j - 1))) j--;
                // The cursor is moved to j only so baseType can be reused, then restored. The
                // constructor has not parsed anything yet, so save is zero.
                int save = pos;
                pos = j;
                CType ct = baseType();
                pos = save;
                while (stars-- > 0) ct = CType.ptr(ct);
                retTypes.put(t.s, ct);
            }
        }
    }

    // ---- nível de cima ----

    Func program() {
        List<Stmt> items = new ArrayList<>();
        while (!atEnd()) {
            // Stray semicolons between items are skipped. A function definition yields an empty
            // block that still goes into the list.
            if (!accept(";")) items.add(statement());
        }
        top.body = new Block(items.toArray(new Stmt[0]));
        return top;
    }

    /** Se o texto começa como comando ou declaração (e não como uma expressão solta). */
    boolean isStatement() {
        // Looks only at the first token, so "x = 1" counts as an expression even though it could
        // stand as a statement.
        Tok t = peek();
        return isType(t) || t.is("{") || t.is(";") || (t.kind == CLexer.ID && STMT_WORDS.contains(t.s));
    }

    Expr expression() {
        Expr e = expr();
        // Everything left must belong to the one expression. A trailing token gets the same
        // message as a missing ';'.
        if (!atEnd()) throw err("esperado ';' antes de '" + peek().s + "'");
        return e;
    }

    private CType baseType() {
        boolean uns = false;
        int longs = 0;
        String base = null;
        // Reads every consecutive type word. For "unsigned long long" the result is base int,
        // longs 2 and uns true, which gives UL. "long double" gives double, and "short int" stays
        // short.
        while (isType(peek())) {
            String w = next().s;
            if (w.equals("unsigned")) uns = true;
            else if (w.equals("long")) longs++;
            else if (Set.of("int", "char", "short", "float", "double", "void", "bool", "_Bool", "String", "string", "function").contains(w)) {
                // An int that comes after another base word doesn't replace it. Any other word
                // replaces whatever came before, so "int short" gives short.
                if (base == null || !w.equals("int")) base = w;
            }
        }
        if (base == null) base = "int";
        switch (base) {
            case "char": return uns ? CType.UC : CType.C;
            case "short": return uns ? CType.US : CType.S;
            case "float": return CType.F;
            case "double": return CType.D;
            case "void": return CType.V;
            case "String": case "string": return CType.STR;
            case "int": return longs > 0 ? (uns ? CType.UL : CType.L) : uns ? CType.UI : CType.I;
            default: return CType.I; // bool e "function NOME()" do editor de blocos
        }
    }

    private CType pointers(CType t) {
        while (accept("*")) {
            t = CType.ptr(t);
            // A const after a star is accepted and dropped.
            accept("const");
        }
        return t;
    }

    private List<Expr> dims() {
        List<Expr> dims = new ArrayList<>();
        while (accept("[")) {
            // Empty brackets are stored as null, and variable then infers the length from the
            // initializer.
            dims.add(peek().is("]") ? null : expr());
            expect("]");
        }
        return dims;
    }

    private int constInt(Expr e) {
        if (e == null) throw err("falta o tamanho do vetor");
        // Only a non-negative integer Const is accepted, read without a runtime. Zero passes, and
        // so does a folded expression such as 2*3.
        if (!(e instanceof Const) || e.t.isFloat() || e.l(null) < 0) throw err("o tamanho do vetor precisa ser um inteiro constante");
        return (int) e.l(null);
    }

    private CType arrayOf(CType t, List<Expr> dims) {
        // Applies the rightmost dimension first. For "int a[2][3]", dims is [2,3], which gives
        // array(array(int,3),2).
        for (int i = dims.size() - 1; i >= 0; i--) t = CType.array(t, constInt(dims.get(i)));
        return t;
    }

    /** Declaração de variáveis ou de função; as variáveis viram comandos em out. */
    private void declaration(List<Stmt> out) {
        // The base type is shared by every declarator after it, while stars belong to each one: in
        // "int *p, q", p is int* and q is int.
        CType base = baseType();
        if (accept(";")) return;
        do {
            int line = peek().line;
            CType t = pointers(base);
            Tok name = next();
            if (name.kind != CLexer.ID || TYPE_WORDS.contains(name.s) || STMT_WORDS.contains(name.s))
                throw new CError(name.line, "esperado um nome em vez de '" + name.s + "'");
            if (accept("(")) {
                List<String> names = new ArrayList<>();
                List<CType> params = params(names);
                // Registered before the body is parsed, so recursive calls inside the body get the
                // right type.
                retTypes.put(name.s, t);
                if (peek().is("{")) {
                    if (!scopes.isEmpty()) throw err("a funcao '" + name.s + "' foi definida dentro de outro bloco");
                    function(name.s, t, params, names);
                    return;
                }
                // Inside do-while, continue jumps to the condition, so a prototype may be followed
                // by more declarators and then ';'.
                continue; // só o protótipo
            }
            List<Expr> dims = dims();
            Object init = accept("=") ? initializer() : null;
            out.add(variable(name.s, t, dims, init, line));
        } while (accept(","));
        expect(";");
    }

    private List<CType> params(List<String> names) {
        List<CType> ts = new ArrayList<>();
        // "(void)" gives an empty parameter list. "..." is accepted but adds no type.
        if (peek().is("void") && peek(1).is(")")) next();
        while (!accept(")")) {
            if (!ts.isEmpty()) expect(",");
            if (accept("...")) continue;
            if (!isType(peek())) throw err("esperado o tipo do parametro antes de '" + peek().s + "'");
            CType t = pointers(baseType());
            // Unnamed parameters are allowed. Their null name keeps the positions of names and
            // types aligned.
            names.add(peek().kind == CLexer.ID ? next().s : null);
            List<Expr> dims = dims();
            // An array parameter decays to a pointer, and only its first dimension is dropped:
            // "int m[][3]" becomes a pointer to int[3].
            if (!dims.isEmpty()) t = CType.ptr(arrayOf(t, dims.subList(1, dims.size())));
            ts.add(t);
        }
        return ts;
    }

    private void function(String name, CType ret, List<CType> params, List<String> names) {
        Func fn = new Func(name, ret, params.toArray(new CType[0]));
        Func saved = cur;
        cur = fn;
        Map<String, Var> sc = new HashMap<>();
        for (int i = 0; i < names.size(); i++)
            if (names.get(i) != null) sc.put(names.get(i), new Var(names.get(i), fn.params[i], false, i));
        scopes.push(sc);
        fn.body = block();
        scopes.pop();
        cur = saved;
        // Stored only after the whole body parses, and it replaces any earlier function of the
        // same name in the shared runtime.
        r.funcs.put(name, fn);
    }

    private Stmt variable(String name, CType t, List<Expr> dims, Object init, int line) {
        Expr vla = null;
        if (!dims.isEmpty()) {
            Expr first = dims.get(0);
            CType inner = arrayOf(t, dims.subList(1, dims.size()));
            // A variable-length array needs all of these: a non-constant first size, a position
            // inside a block, and no initializer. It becomes a pointer whose size expression is
            // kept in the Decl. At file level, a non-constant size reaches constInt and fails.
            if (first != null && !(first instanceof Const) && !scopes.isEmpty() && init == null) {
                vla = first; // vetor de tamanho lido em execução: vira ponteiro para memória reservada
                t = CType.ptr(inner);
            } else {
                // With no size given, the initializer decides: for "char s[] = \"hi\"" the length
                // is 3.
                t = CType.array(inner, first != null ? constInt(first) : inferLength(inner, init, line));
            }
        }
        // Checked after array handling, so "void *p" passes because its kind is pointer.
        if (t.kind == CType.VOID) throw new CError(line, "a variavel '" + name + "' nao pode ser void");
        Var v = declare(name, t);
        if (init == null) return new Decl(v, null, null, null, vla, line);
        List<Integer> offs = new ArrayList<>();
        List<CType> types = new ArrayList<>();
        List<Expr> vals = new ArrayList<>();
        // Each scalar cell of the initializer becomes a triple held across three parallel lists:
        // cell offset, cell type and value.
        flatten(t, 0, init, offs, types, vals, line);
        return new Decl(v, offs.stream().mapToInt(Integer::intValue).toArray(), types.toArray(new CType[0]),
                vals.toArray(new Expr[0]), null, line);
    }

    private static int inferLength(CType inner, Object init, int line) {
        // A string into a char array counts its terminator, so "abc" needs 4.
        if (init instanceof StrLit && inner.kind == CType.CHAR) return ((StrLit) init).s.length() + 1;
        if (!(init instanceof List)) throw new CError(line, "falta o tamanho do vetor");
        List<?> items = (List<?>) init;
        if (inner.kind != CType.ARRAY || items.stream().anyMatch(o -> !(o instanceof Expr) || o instanceof StrLit)) return items.size();
        // For a flat list into a multi-dimensional array, the length is rounded up by rows. For
        // "int m[][3] = {1,2,3,4}", the length is (4+3-1)/3 = 2.
        return (items.size() + inner.cells() - 1) / inner.cells();
    }

    private Object initializer() {
        // Items are parsed with assign, so commas separate items and are not comma operators. A
        // trailing comma such as "{1,2,}" is accepted, because the loop then sees '}'.
        if (!accept("{")) return assign();
        List<Object> items = new ArrayList<>();
        while (!accept("}")) {
            items.add(initializer());
            if (!accept(",")) {
                expect("}");
                break;
            }
        }
        return items;
    }

    /** Achata o iniciador em (posição, tipo, valor) para cada célula escalar. */
    private static void flatten(CType t, int off, Object init, List<Integer> offs, List<CType> types, List<Expr> vals, int line) {
        if (t.kind != CType.ARRAY) {
            // For a scalar target, braces take their first item, as in "int x = {5}". Empty braces
            // give a zero constant.
            Object one = init instanceof List ? (((List<?>) init).isEmpty() ? new Const(CType.I, 0, 0) : ((List<?>) init).get(0)) : init;
            if (!(one instanceof Expr)) throw new CError(line, "iniciador invalido");
            offs.add(off);
            types.add(t);
            vals.add((Expr) one);
            return;
        }
        if (init instanceof StrLit && t.elem.kind == CType.CHAR) {
            String s = ((StrLit) init).s;
            // Only a string longer than the array is rejected. The loop below writes the
            // characters and adds no terminator cell.
            if (s.length() > t.len) throw new CError(line, "texto maior que o vetor");
            for (int i = 0; i < s.length(); i++) flatten(t.elem, off + i, new Const(CType.I, s.charAt(i), 0), offs, types, vals, line);
            return;
        }
        if (!(init instanceof List)) throw new CError(line, "o vetor precisa de um iniciador entre { }");
        List<?> items = (List<?>) init;
        // The list is nested when the element is not an array, or when any item is braced or a
        // string. Then item k fills element k at offset k times the element's cells. Otherwise
        // items fill scalars one after another. "int m[2][3] = {1,2,3,4}" is flat, giving offsets
        // 0 to 3, while {{1},{4}} is nested, giving offsets 0 and 3.
        boolean nested = t.elem.kind != CType.ARRAY || items.stream().anyMatch(o -> !(o instanceof Expr) || o instanceof StrLit);
        CType scalar = t;
        while (scalar.kind == CType.ARRAY) scalar = scalar.elem;
        // The item limit is the element count when nested and the total cell count when flat.
        if (items.size() > (nested ? t.len : t.cells())) throw new CError(line, "valores demais no iniciador do vetor");
        for (int k = 0; k < items.size(); k++) {
            if (nested) flatten(t.elem, off + k * t.elem.cells(), items.get(k), offs, types, vals, line);
            else flatten(scalar, off + k, items.get(k), offs, types, vals, line);
        }
    }

    private Var declare(String name, CType t) {
        if (scopes.isEmpty()) {
            // A global gets fresh zeroed cells from the runtime area, and its Var holds that
            // address.
            Var v = new Var(name, t, true, r.alloc(t.cells()));
            r.globals.put(name, v);
            return v;
        }
        // A local takes the current frame size as its offset, and the frame grows by its cells.
        // Slots are not reused when a block closes, so the frame covers every local in the
        // function.
        Var v = new Var(name, t, false, cur.frameSize);
        cur.frameSize += t.cells();
        scopes.peek().put(name, v);
        return v;
    }

    private Var lookup(String name) {
        for (Map<String, Var> sc : scopes) {
            Var v = sc.get(name);
            if (v != null) return v;
        }
        return r.globals.get(name);
    }

    // ---- comandos ----

    private Stmt statement() {
        Tok t = peek();
        int line = t.line;
        if (t.is("{")) return block();
        if (accept(";")) return new Block(new Stmt[0]);
        if (isType(t)) {
            List<Stmt> ds = new ArrayList<>();
            declaration(ds);
            // A single declarator is returned as is; several are wrapped in a Block. A function
            // definition adds nothing and yields an empty block.
            return ds.size() == 1 ? ds.get(0) : new Block(ds.toArray(new Stmt[0]));
        }
        if (t.kind == CLexer.ID && STMT_WORDS.contains(t.s)) {
            next();
            switch (t.s) {
                case "if": {
                    Expr c = parenExpr();
                    Stmt a = statement();
                    // The inner statement is parsed first, so an else binds to the nearest if.
                    return new If(c, a, accept("else") ? statement() : null, line);
                }
                case "while": {
                    Expr c = parenExpr();
                    // The flag is true for while and for, and false for do, whose condition comes
                    // after the body.
                    return new Loop(null, c, null, statement(), true, line);
                }
                case "do": {
                    Stmt body = statement();
                    if (!accept("while")) throw err("esperado 'while' depois do bloco do 'do'");
                    Expr c = parenExpr();
                    expect(";");
                    return new Loop(null, c, null, body, false, line);
                }
                case "for": return forStmt(line);
                case "switch": return switchStmt(line);
                case "break": case "continue":
                    expect(";");
                    return new Jump(t.s.equals("break") ? CAst.BREAK : CAst.CONTINUE);
                case "return": {
                    Expr e = peek().is(";") ? null : expr();
                    expect(";");
                    // Carries the enclosing function's return type.
                    return new Return(e, cur.ret, line);
                }
                default: throw new CError(line, "'" + t.s + "' fora do lugar");
            }
        }
        Expr e = expr();
        expect(";");
        return new ExprStmt(e, line);
    }

    private Expr parenExpr() {
        expect("(");
        Expr e = expr();
        expect(")");
        return e;
    }

    private Block block() {
        expect("{");
        scopes.push(new HashMap<>());
        List<Stmt> body = new ArrayList<>();
        while (!accept("}")) {
            if (atEnd()) throw err("falta '}' para fechar o bloco");
            body.add(statement());
        }
        scopes.pop();
        return new Block(body.toArray(new Stmt[0]));
    }

    private Stmt forStmt(int line) {
        expect("(");
        // This scope covers both the init declaration and the body, so "for (int i = 0; ...)"
        // leaves i invisible after the loop. declaration consumes the first ';' itself.
        scopes.push(new HashMap<>());
        Stmt init = null;
        if (isType(peek())) {
            List<Stmt> ds = new ArrayList<>();
            declaration(ds);
            init = new Block(ds.toArray(new Stmt[0]));
        } else if (!accept(";")) {
            init = new ExprStmt(expr(), line);
            expect(";");
        }
        Expr c = peek().is(";") ? null : expr();
        expect(";");
        Expr step = peek().is(")") ? null : expr();
        expect(")");
        Stmt body = statement();
        scopes.pop();
        return new Loop(init, c, step, body, true, line);
    }

    private Stmt switchStmt(int line) {
        Expr v = parenExpr();
        expect("{");
        // One scope serves all the case bodies. labels and body stay parallel: each label adds an
        // empty block at its position, and each statement adds a null label. "case 1: x++; break;"
        // gives the labels [1, null, null].
        scopes.push(new HashMap<>());
        List<Stmt> body = new ArrayList<>();
        List<Expr> labels = new ArrayList<>();
        while (!accept("}")) {
            if (atEnd()) throw err("falta '}' para fechar o switch");
            Expr label = null;
            if (accept("case")) {
                // Parsed with cond so that no comma or assignment is read. Folding lets "case
                // 'a'+1" pass as a Const.
                label = cond();
                if (!(label instanceof Const)) throw err("o case precisa de um valor constante");
            } else if (accept("default")) label = Switch.DEFAULT;
            if (label != null) expect(":");
            labels.add(label);
            body.add(label != null ? new Block(new Stmt[0]) : statement());
        }
        scopes.pop();
        return new Switch(v, body.toArray(new Stmt[0]), labels.toArray(new Expr[0]), line);
    }

    // ---- expressões ----

    private Expr expr() {
        Expr e = assign();
        while (accept(",")) e = new Comma(e, assign());
        return e;
    }

    private Expr assign() {
        Expr lhs = cond();
        Tok t = peek();
        if (t.kind != CLexer.OP || !ASSIGN.contains(t.s)) return lhs;
        next();
        // Recursing into assign makes assignment right-associative: a = b = 1 assigns b first. The
        // left side is checked as an lvalue only after the right side parses.
        Expr v = assign();
        LV lv = lvalue(lhs, t);
        int op = t.s.equals("=") ? 0 : CAst.opCode(t.s.substring(0, t.s.length() - 1));
        if (op != 0) binary(t, op, lhs, v); // só confere se a operação vale para esses tipos
        return new Assign(lv, op, v);
    }

    private Expr cond() {
        Expr c = binary(1);
        if (!accept("?")) return c;
        // The middle operand allows a full comma expression. The false branch recurses into cond,
        // so a?b:c?d:e groups as a?b:(c?d:e).
        Expr a = expr();
        expect(":");
        return new Cond(c, a, cond());
    }

    /**
     * A higher number binds tighter. Zero marks a token that is not a binary operator and stops
     * the loop in binary.
     */
    private static int prec(String op) {
        switch (op) {
            case "||": return 1;
            case "&&": return 2;
            case "|": return 3;
            case "^": return 4;
            case "&": return 5;
            case "==": case "!=": return 6;
            case "<": case ">": case "<=": case ">=": return 7;
            case "<<": case ">>": return 8;
            case "+": case "-": return 9;
            case "*": case "/": case "%": return 10;
            default: return 0;
        }
    }

    private Expr binary(int min) {
        Expr left = unary();
        for (;;) {
            Tok t = peek();
            int p = t.kind == CLexer.OP ? prec(t.s) : 0;
            if (p == 0 || p < min) return left;
            next();
            // Precedence climbing: the right side accepts only operators that bind tighter, so
            // equal levels group left, as in a-b-c = (a-b)-c. For 1+2*3, the right side of '+' is
            // 2*3, folded to 6, and the whole to 7.
            Expr right = binary(p + 1);
            left = t.s.length() == 2 && (t.s.equals("&&") || t.s.equals("||"))
                    ? fold(new Logic(t.s.equals("&&"), left, right), left, right)
                    : binary(t, CAst.opCode(t.s), left, right);
        }
    }

    private static Expr binary(Tok t, int op, Expr a, Expr b) {
        try {
            // An IllegalArgumentException while building the node becomes a CError on the
            // operator's line.
            return fold(new Binary(op, a, b), a, b);
        } catch (IllegalArgumentException x) {
            throw new CError(t.line, x.getMessage());
        }
    }

    /** Calcula já no texto as contas só de constantes. */
    private static Expr fold(Expr e, Expr... parts) {
        for (Expr p : parts) if (!(p instanceof Const)) return e;
        // Results of pointer type are never folded, even when every operand is constant.
        if (e.t.isPtr()) return e;
        try {
            // Evaluated without a runtime, so only nodes whose value needs no memory can fold.
            return new Const(e.t, e.l(null), e.d(null));
        } catch (RuntimeException x) {
            return e; // divisão por zero: fica para a execução acusar
        }
    }

    private Expr unary() {
        Tok t = peek();
        if (t.kind == CLexer.OP) {
            switch (t.s) {
                case "++": case "--":
                    next();
                    return new IncDec(lvalue(unary(), t), true, t.s.equals("++") ? 1 : -1);
                case "+":
                    next();
                    return unary();
                case "-": case "!": case "~": {
                    next();
                    Expr e = unary();
                    // Void operands are always rejected. Pointers accept only '!', and '~' rejects
                    // floating values.
                    if (e.t.kind == CType.VOID || (e.t.isPtr() && !t.s.equals("!")) || (e.t.isFloat() && t.s.equals("~")))
                        throw new CError(t.line, "operador '" + t.s + "' invalido para " + e.t);
                    // The Unary node is keyed by the operator's single character.
                    return fold(new Unary(t.s.charAt(0), e), e);
                }
                case "*":
                    next();
                    return deref(unary(), t);
                case "&": {
                    next();
                    Expr e = unary();
                    if (!(e instanceof LV)) throw new CError(t.line, "'&' precisa de uma variavel");
                    return new AddrOf((LV) e);
                }
                case "(":
                    // '(' followed by a type word is a cast. Otherwise it falls through to primary
                    // as a parenthesised expression. A constant cast such as (int)3.7 folds.
                    if (isType(peek(1))) {
                        next();
                        CType ct = pointers(baseType());
                        expect(")");
                        Expr e = unary();
                        return fold(new Cast(ct, e), e);
                    }
                    break;
                default:
                    break;
            }
        } else if (t.is("sizeof")) {
            next();
            if (peek().is("(") && isType(peek(1))) {
                next();
                CType ct = pointers(baseType());
                expect(")");
                return new Const(CType.I, ct.size(), 0);
            }
            // The operand is parsed only for its type and is then dropped. For "int a[10]", the
            // size is 10*4 = 40.
            return new Const(CType.I, unary().t.size(), 0);
        }
        return postfix(primary());
    }

    private Expr postfix(Expr e) {
        for (;;) {
            Tok t = peek();
            if (accept("[")) {
                Expr i = expr();
                expect("]");
                // a[i] is built as *(a+i): an addition checked like any binary operation, then a
                // dereference.
                e = deref(binary(t, CAst.ADD, e, i), t);
            } else if (t.is("++") || t.is("--")) {
                next();
                e = new IncDec(lvalue(e, t), false, t.s.equals("++") ? 1 : -1);
            } else if (t.is(".") || t.is("->")) {
                throw new CError(t.line, "struct nao e suportado");
            } else {
                return e;
            }
        }
    }

    private static Expr deref(Expr e, Tok t) {
        // Arrays count as pointers here, since isPtr includes ARRAY.
        if (!e.t.isPtr()) throw new CError(t.line, "'" + t.s + "' precisa de um vetor ou ponteiro, mas recebeu " + e.t);
        if (e.t.elem.kind == CType.VOID) throw new CError(t.line, "nao da para ler o conteudo de um ponteiro void");
        return new Deref(e);
    }

    private static LV lvalue(Expr e, Tok t) {
        // Arrays are not assignable, so "a = b" with int a[3] is an error.
        if (e instanceof LV && e.t.kind != CType.ARRAY) return (LV) e;
        throw new CError(t.line, "o lado esquerdo de '" + t.s + "' precisa ser uma variavel");
    }

    private Expr primary() {
        Tok t = next();
        switch (t.kind) {
            // An integer literal is long only when the lexer marks it so. Floating literals are
            // always double, and character literals are int.
            case CLexer.INT: return new Const(t.isLong ? CType.L : CType.I, t.iv, 0);
            case CLexer.FLT: return new Const(CType.D, 0, t.dv);
            case CLexer.CHR: return new Const(CType.I, t.iv, 0);
            // The text is stored in the runtime area while parsing, so each occurrence of a
            // literal gets its own cells.
            case CLexer.STR: return new StrLit(t.s, r.newStr(t.s));
            case CLexer.ID: {
                // A name followed by '(' is always a call, even when a variable has that name.
                if (peek().is("(")) return call(t);
                Var v = lookup(t.s);
                if (v != null) return v;
                Const c = CONSTS.get(t.s);
                if (c != null) return c;
                if (Set.of("struct", "union", "enum", "typedef").contains(t.s)) throw new CError(t.line, "'" + t.s + "' nao e suportado");
                throw new CError(t.line, "'" + t.s + "' nao foi declarado(a)");
            }
            default:
                if (t.is("(")) {
                    Expr e = expr();
                    expect(")");
                    return e;
                }
                throw new CError(t.line, "esperado uma expressao antes de '" + t.s + "'");
        }
    }

    private Expr call(Tok name) {
        next();
        List<Expr> args = new ArrayList<>();
        if (!accept(")")) {
            // Arguments are parsed with assign, so commas separate them.
            do args.add(assign()); while (accept(","));
            expect(")");
        }
        // The return type comes first from this text, then from functions kept in the runtime, and
        // only then from builtins. The minimum argument count is checked for builtins only, and a
        // name found nowhere is typed int.
        CType ret = retTypes.get(name.s);
        if (ret == null && r.funcs.containsKey(name.s)) ret = r.funcs.get(name.s).ret;
        CLibrary.Builtin b = ret == null ? CLibrary.get(name.s) : null;
        if (b != null) {
            if (args.size() < b.min) throw new CError(name.line, "'" + name.s + "' precisa de " + b.min + " argumento(s)");
            ret = b.t;
        }
        return new Call(name.s, args.toArray(new Expr[0]), ret == null ? CType.I : ret, name.line);
    }
}

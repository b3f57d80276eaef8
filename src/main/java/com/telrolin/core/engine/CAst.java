/*
 * A tree-walking interpreter for a C subset: each Expr evaluates itself against a CRuntime, and
 * each Stmt executes and returns a status that Block, Loop, Switch and Func pass up or consume.
 * Memory is a run of long cells: a global Var sits at heap index off, a local at off from the
 * frame pointer, and floating-point values are kept as raw double bits. Constructors fix each
 * node's type, and Binary's evaluation mode, so evaluation does no type checks. Functions hand
 * results back through r.retL or r.retD.
 */
package com.telrolin.core.engine;

import java.util.Arrays;
import java.util.List;

/**
 * Árvore do programa C, avaliada diretamente. Expressões inteiras e ponteiros
 * dão o valor por {@code l()}, as de ponto flutuante por {@code d()}; cada uma
 * converte para a outra forma quando pedida. Comandos devolvem como terminaram.
 */
final class CAst {
    /**
     * Loop treats every status but BREAK and RETURN as continuing, so CONTINUE, once Block stops
     * at it, leads straight to the step expression.
     */
    static final int NORMAL = 0, BREAK = 1, CONTINUE = 2, RETURN = 3;
    /**
     * Each code is the operator's index in OPS. The comparisons come last, so Binary spots them
     * with op >= EQ, and its float check rejects MOD and every code after it.
     */
    static final int ADD = 1, SUB = 2, MUL = 3, DIV = 4, MOD = 5, SHL = 6, SHR = 7, AND = 8, OR = 9, XOR = 10,
            EQ = 11, NE = 12, LT = 13, GT = 14, LE = 15, GE = 16;
    private static final List<String> OPS = List.of("", "+", "-", "*", "/", "%", "<<", ">>", "&", "|", "^",
            "==", "!=", "<", ">", "<=", ">=");

    /** Código do operador binário, ou -1. */
    static int opCode(String op) { return OPS.indexOf(op); }

    private CAst() {}

    // ================= expressões =================

    abstract static class Expr {
        CType t;

        abstract long l(CRuntime r);

        double d(CRuntime r) { return l(r); }

        /**
         * Float values are tested through d, so 0.5 counts as true instead of truncating to 0.
         */
        boolean test(CRuntime r) { return t.isFloat() ? d(r) != 0 : l(r) != 0; }
    }

    static final class Const extends Expr {
        final long lv;
        final double dv;

        /**
         * Both forms are kept: a float constant 3.7 gives lv 3 and dv 3.7; an integer 5 gives lv 5
         * and dv 5.0.
         */
        Const(CType t, long lv, double dv) {
            this.t = t;
            this.lv = t.isFloat() ? (long) dv : lv;
            this.dv = t.isFloat() ? dv : lv;
        }

        @Override long l(CRuntime r) { return lv; }
        @Override double d(CRuntime r) { return dv; }
    }

    static final class StrLit extends Expr {
        final String s;
        final long addr;

        StrLit(String s, long addr) { this.s = s; this.addr = addr; t = CType.STR; }

        @Override long l(CRuntime r) { return addr; }
    }

    /** Algo com endereço: variável ou *ponteiro. Vetores valem o próprio endereço. */
    abstract static class LV extends Expr {
        abstract long addr(CRuntime r);

        long bits(CRuntime r) { return r.get(addr(r)); }

        /**
         * Arrays evaluate to their address. A float cell holds double bits, so an integer read
         * decodes and truncates: a stored 2.9 yields 2.
         */
        @Override long l(CRuntime r) {
            if (t.kind == CType.ARRAY) return addr(r);
            long b = bits(r);
            return t.isFloat() ? (long) Double.longBitsToDouble(b) : b;
        }

        @Override double d(CRuntime r) { return t.isFloat() ? Double.longBitsToDouble(bits(r)) : l(r); }
    }

    static final class Var extends LV {
        final String name;
        final boolean global;
        final int off;

        Var(String name, CType t, boolean global, long off) { this.name = name; this.t = t; this.global = global; this.off = (int) off; }

        /**
         * Locals are addressed as CRuntime.SB plus frame pointer plus offset, while bits reads
         * r.heap or r.stack directly instead of going through r.get.
         */
        @Override long addr(CRuntime r) { return global ? off : CRuntime.SB + r.fp + off; }
        @Override long bits(CRuntime r) { return global ? r.heap[off] : r.stack[r.fp + off]; }
    }

    static final class Deref extends LV {
        final Expr p;

        Deref(Expr p) { this.p = p; t = p.t.elem; }

        @Override long addr(CRuntime r) { return p.l(r); }
    }

    static final class AddrOf extends Expr {
        final LV e;

        AddrOf(LV e) { this.e = e; t = CType.ptr(e.t); }

        @Override long l(CRuntime r) { return e.addr(r); }
    }

    static final class Unary extends Expr {
        final char op;
        final Expr e;

        Unary(char op, Expr e) {
            this.op = op; this.e = e;
            // '!' always yields int; a float operand makes the result double; integer operands
            // take the type arith gives with int.
            t = op == '!' ? CType.I : e.t.isFloat() ? CType.D : CType.arith(e.t, CType.I);
        }

        @Override long l(CRuntime r) {
            if (op == '!') return e.test(r) ? 0 : 1;
            if (t.isFloat()) return (long) d(r);
            long v = e.l(r);
            return t.wrap(op == '-' ? -v : ~v);
        }

        @Override double d(CRuntime r) { return t.isFloat() ? -e.d(r) : l(r); }
    }

    static final class Binary extends Expr {
        private static final int INT = 0, FLT = 1, CMP = 2, FCMP = 3, PTRL = 4, PTRR = 5, PDIFF = 6;
        final int op, mode, step;
        final Expr a, b;

        /**
         * Order matters: comparisons come first and accept any operand types; then pointer minus
         * pointer, pointer plus or minus integer, integer plus pointer; any other pointer or void
         * mix is rejected, as are %, shifts and bitwise operators on floats. step is the element
         * size in cells: with two-cell elements p + 3 adds 6, and a 6-cell difference divides back
         * to 3.
         */
        Binary(int op, Expr a, Expr b) {
            this.op = op; this.a = a; this.b = b;
            boolean fl = a.t.isFloat() || b.t.isFloat();
            if (op >= EQ) { mode = fl ? FCMP : CMP; t = CType.I; step = 1; return; }
            if (a.t.isPtr() && b.t.isPtr() && op == SUB) { mode = PDIFF; t = CType.L; step = a.t.elem.cells(); return; }
            if (a.t.isPtr() && b.t.isInteger() && (op == ADD || op == SUB)) { mode = PTRL; t = CType.ptr(a.t.elem); step = a.t.elem.cells(); return; }
            if (b.t.isPtr() && a.t.isInteger() && op == ADD) { mode = PTRR; t = CType.ptr(b.t.elem); step = b.t.elem.cells(); return; }
            if (a.t.isPtr() || b.t.isPtr() || a.t.kind == CType.VOID || b.t.kind == CType.VOID) throw new IllegalArgumentException("operacao invalida entre " + a.t + " e " + b.t);
            if (fl && op >= MOD) throw new IllegalArgumentException("operador invalido para numeros com virgula");
            mode = fl ? FLT : INT;
            t = CType.arith(a.t, b.t);
            step = 1;
        }

        /**
         * Shared with Assign's compound forms. Division or remainder by zero raises a runtime
         * error; SHR is logical only for unsigned types; the default case is XOR. Java masks shift
         * counts to 0 to 63.
         */
        static long iop(int op, long x, long y, CType t, CRuntime r) {
            long v;
            switch (op) {
                case ADD: v = x + y; break;
                case SUB: v = x - y; break;
                case MUL: v = x * y; break;
                case DIV: case MOD:
                    if (y == 0) throw r.err("divisao por zero");
                    v = op == DIV ? x / y : x % y;
                    break;
                case SHL: v = x << y; break;
                case SHR: v = t.uns ? x >>> y : x >> y; break;
                case AND: v = x & y; break;
                case OR: v = x | y; break;
                default: v = x ^ y;
            }
            return t.wrap(v);
        }

        /**
         * Only ADD to DIV reach here; division by zero follows IEEE rules and gives an infinity or
         * NaN.
         */
        static double fop(int op, double x, double y) {
            switch (op) {
                case ADD: return x + y;
                case SUB: return x - y;
                case MUL: return x * y;
                default: return x / y;
            }
        }

        /**
         * c is -1, 0 or 1, or 2 when a float comparison meets NaN; 2 fails every relation except
         * NE, so NaN != NaN is 1 and NaN == NaN is 0.
         */
        private boolean cmp(int c) {
            switch (op) {
                case EQ: return c == 0;
                case NE: return c != 0;
                case LT: return c == -1;
                case GT: return c == 1;
                case LE: return c == -1 || c == 0;
                default: return c == 1 || c == 0;
            }
        }

        @Override long l(CRuntime r) {
            switch (mode) {
                case CMP: return cmp(Long.compare(a.l(r), b.l(r))) ? 1 : 0;
                case FCMP: {
                    double x = a.d(r), y = b.d(r);
                    return cmp(x < y ? -1 : x > y ? 1 : x == y ? 0 : 2) ? 1 : 0;
                }
                case PTRL: return a.l(r) + (op == SUB ? -b.l(r) : b.l(r)) * step;
                case PTRR: return a.l(r) * step + b.l(r);
                case PDIFF: return (a.l(r) - b.l(r)) / step;
                case FLT: return (long) d(r);
                default: return iop(op, a.l(r), b.l(r), t, r);
            }
        }

        @Override double d(CRuntime r) { return mode == FLT ? fop(op, a.d(r), b.d(r)) : l(r); }
    }

    static final class Logic extends Expr {
        final boolean and;
        final Expr a, b;

        Logic(boolean and, Expr a, Expr b) { this.and = and; this.a = a; this.b = b; t = CType.I; }

        @Override long l(CRuntime r) { return (and ? a.test(r) && b.test(r) : a.test(r) || b.test(r)) ? 1 : 0; }
    }

    static final class Cond extends Expr {
        final Expr c, a, b;

        Cond(Expr c, Expr a, Expr b) {
            this.c = c; this.a = a; this.b = b;
            // A pointer operand decides the type, then a void first operand, otherwise the
            // arithmetic type of both. Only the chosen branch is evaluated.
            t = a.t.isPtr() ? a.t : b.t.isPtr() ? b.t : a.t.kind == CType.VOID ? a.t : CType.arith(a.t, b.t);
        }

        @Override long l(CRuntime r) { return c.test(r) ? a.l(r) : b.l(r); }
        @Override double d(CRuntime r) { return c.test(r) ? a.d(r) : b.d(r); }
    }

    static final class Comma extends Expr {
        final Expr a, b;

        Comma(Expr a, Expr b) { this.a = a; this.b = b; t = b.t; }

        @Override long l(CRuntime r) { a.l(r); return b.l(r); }
        @Override double d(CRuntime r) { a.l(r); return b.d(r); }
    }

    static final class Cast extends Expr {
        final Expr e;

        Cast(CType t, Expr e) { this.t = t; this.e = e; }

        /**
         * A void cast evaluates for effect and yields 0; a float target truncates its double
         * value; other targets go through t.wrap.
         */
        @Override long l(CRuntime r) {
            if (t.kind == CType.VOID) { e.l(r); return 0; }
            return t.isFloat() ? (long) d(r) : t.wrap(e.l(r));
        }

        /**
         * A float target rounds to single precision: 0.1 becomes 0.10000000149011612.
         */
        @Override double d(CRuntime r) {
            if (!t.isFloat()) return l(r);
            double v = e.d(r);
            return t.kind == CType.FLOAT ? (float) v : v;
        }
    }

    /** x = v e as formas compostas (x += v ...): o endereço é calculado uma vez. */
    static final class Assign extends Expr {
        final LV lv;
        final int op;
        final Expr v;

        Assign(LV lv, int op, Expr v) { this.lv = lv; this.op = op; this.v = v; t = lv.t; }

        /**
         * The address is computed once, so side effects inside the lvalue happen once. Pointer
         * compound forms scale by element size. An integer target with a float value computes in
         * double and truncates: x = 7 then x *= 1.5 stores 10. The stored value is returned.
         */
        @Override long l(CRuntime r) {
            if (t.isFloat()) return (long) d(r);
            long ad = lv.addr(r), nv;
            if (op == 0) nv = t.wrap(v.l(r));
            else if (t.isPtr()) {
                long n = v.l(r);
                nv = r.get(ad) + (op == SUB ? -n : n) * t.elem.cells();
            } else if (v.t.isFloat()) {
                double n = v.d(r);
                nv = t.wrap((long) Binary.fop(op, r.get(ad), n));
            } else {
                long n = v.l(r);
                nv = t.wrap(Binary.iop(op, r.get(ad), n, CType.arith(t, v.t), r));
            }
            r.set(ad, nv);
            return nv;
        }

        /**
         * A float variable is rounded to single precision before storing, so the value read back
         * matches; compound forms decode the old cell as a double first.
         */
        @Override double d(CRuntime r) {
            if (!t.isFloat()) return l(r);
            long ad = lv.addr(r);
            double n = v.d(r);
            double nv = op == 0 ? n : Binary.fop(op, Double.longBitsToDouble(r.get(ad)), n);
            if (t.kind == CType.FLOAT) nv = (float) nv;
            r.set(ad, Double.doubleToRawLongBits(nv));
            return nv;
        }
    }

    /** ++ e -- antes ou depois. */
    static final class IncDec extends Expr {
        final LV lv;
        final boolean pre;
        final int delta;

        IncDec(LV lv, boolean pre, int delta) { this.lv = lv; this.pre = pre; this.delta = delta; t = lv.t; }

        @Override long l(CRuntime r) {
            if (t.isFloat()) return (long) d(r);
            long ad = lv.addr(r), old = r.get(ad);
            // Pointers move by whole elements: p++ over two-cell elements adds 2.
            long nv = t.isPtr() ? old + (long) delta * t.elem.cells() : t.wrap(old + delta);
            r.set(ad, nv);
            return pre ? nv : old;
        }

        @Override double d(CRuntime r) {
            if (!t.isFloat()) return l(r);
            long ad = lv.addr(r);
            double old = Double.longBitsToDouble(r.get(ad)), nv = old + delta;
            r.set(ad, CRuntime.bits(t, nv));
            return pre ? nv : old;
        }
    }

    static final class Call extends Expr {
        final String name;
        final Expr[] args;
        final int line;
        private CLibrary.Builtin bi;

        Call(String name, Expr[] args, CType t, int line) { this.name = name; this.args = args; this.t = t; this.line = line; }

        private double call(CRuntime r) {
            Func fn = r.funcs.get(name);
            if (fn != null) { fn.invoke(r, args); return fn.ret.isFloat() ? r.retD : r.retL; }
            if (bi == null) bi = CLibrary.get(name);
            if (bi == null) throw new CError(line, "funcao '" + name + "' nao existe");
            return bi.fn.call(r, args);
        }

        /**
         * User functions are looked up before builtins, so they take precedence; integer results
         * come straight from retL, avoiding call's double return, which cannot hold every long
         * above 2^53.
         */
        @Override long l(CRuntime r) {
            if (t.isFloat()) return (long) d(r);
            Func fn = r.funcs.get(name);
            if (fn == null) return (long) call(r);
            fn.invoke(r, args);
            return fn.ret.isFloat() ? (long) r.retD : r.retL;
        }

        @Override double d(CRuntime r) { return t.isFloat() ? call(r) : l(r); }
    }

    // ================= comandos =================

    abstract static class Stmt {
        int line;

        abstract int exec(CRuntime r);
    }

    static final class ExprStmt extends Stmt {
        final Expr e;

        ExprStmt(Expr e, int line) { this.e = e; this.line = line; }

        @Override int exec(CRuntime r) { r.line = line; e.l(r); return NORMAL; }
    }

    static final class Block extends Stmt {
        final Stmt[] body;

        Block(Stmt[] body) { this.body = body; }

        /**
         * The first non-NORMAL status stops the block and passes up, so break, continue and return
         * reach the enclosing loop, switch or function.
         */
        @Override int exec(CRuntime r) {
            for (Stmt s : body) {
                int st = s.exec(r);
                if (st != NORMAL) return st;
            }
            return NORMAL;
        }
    }

    static final class If extends Stmt {
        final Expr c;
        final Stmt a, b;

        If(Expr c, Stmt a, Stmt b, int line) { this.c = c; this.a = a; this.b = b; this.line = line; }

        @Override int exec(CRuntime r) {
            r.line = line;
            return c.test(r) ? a.exec(r) : b != null ? b.exec(r) : NORMAL;
        }
    }

    /** while, do/while e for: cond nula é verdadeira. */
    static final class Loop extends Stmt {
        final Stmt init, body;
        final Expr cond, step;
        final boolean testFirst;

        Loop(Stmt init, Expr cond, Expr step, Stmt body, boolean testFirst, int line) {
            this.init = init; this.cond = cond; this.step = step; this.body = body; this.testFirst = testFirst; this.line = line;
        }

        /**
         * init runs once and CRuntime.tick once per pass. With testFirst false (do/while) the
         * first test is skipped, so the body runs at least once. A null condition never ends the
         * loop; only BREAK, consumed here, or RETURN, passed up, do.
         */
        @Override int exec(CRuntime r) {
            r.line = line;
            if (init != null) init.exec(r);
            for (boolean first = true; ; first = false) {
                CRuntime.tick();
                r.line = line;
                if ((testFirst || !first) && cond != null && !cond.test(r)) return NORMAL;
                int st = body.exec(r);
                if (st == BREAK) return NORMAL;
                if (st == RETURN) return st;
                if (step != null) { r.line = line; step.l(r); }
            }
        }
    }

    static final class Switch extends Stmt {
        final Expr v;
        final Stmt[] body;
        final Expr[] labels; // por posição no corpo: valor do case, DEFAULT ou null
        static final Expr DEFAULT = new Const(CType.I, 0, 0);

        Switch(Expr v, Stmt[] body, Expr[] labels, int line) { this.v = v; this.body = body; this.labels = labels; this.line = line; }

        /**
         * Case labels are evaluated on each run, in order, and the first equal one wins; default
         * applies only when none matches, wherever it stands. Execution then falls through to the
         * end: with labels [1, null, DEFAULT, 2], x = 5 starts at 2 and x = 2 at 3. CONTINUE and
         * RETURN pass outward.
         */
        @Override int exec(CRuntime r) {
            r.line = line;
            long x = v.l(r);
            int start = -1;
            for (int i = 0; i < labels.length && start < 0; i++)
                if (labels[i] != null && labels[i] != DEFAULT && labels[i].l(r) == x) start = i;
            for (int i = 0; i < labels.length && start < 0; i++) if (labels[i] == DEFAULT) start = i;
            if (start < 0) return NORMAL;
            for (int i = start; i < body.length; i++) {
                int st = body[i].exec(r);
                if (st == BREAK) return NORMAL;
                if (st != NORMAL) return st;
            }
            return NORMAL;
        }
    }

    static final class Jump extends Stmt {
        final int status;

        Jump(int status) { this.status = status; }

        @Override int exec(CRuntime r) { return status; }
    }

    static final class Return extends Stmt {
        final Expr e;
        final CType ret;

        Return(Expr e, CType ret, int line) { this.e = e; this.ret = ret; this.line = line; }

        /**
         * Float results go through r.conv and are decoded into retD; in a void function the
         * expression runs for effect only. A bare return leaves the 0 that invoke set.
         */
        @Override int exec(CRuntime r) {
            r.line = line;
            if (e != null) {
                if (ret.isFloat()) r.retD = Double.longBitsToDouble(r.conv(ret, e));
                else if (ret.kind == CType.VOID) e.l(r);
                else r.retL = ret.wrap(e.l(r));
            }
            return RETURN;
        }
    }

    /** Declaração: zera vetores, grava os iniciadores (já achatados) ou reserva o vetor de tamanho variável. */
    static final class Decl extends Stmt {
        final Var v;
        final int[] offs;
        final CType[] types;
        final Expr[] vals;
        final Expr vla;

        Decl(Var v, int[] offs, CType[] types, Expr[] vals, Expr vla, int line) {
            this.v = v; this.offs = offs; this.types = types; this.vals = vals; this.vla = vla; this.line = line;
        }

        /**
         * A variable-length array's size is evaluated at run time, a negative one is an error, and
         * the address from r.alloc goes into the variable's own cell. Without initializers nothing
         * is written; with them an array is zeroed first, so int a[4] = {1, 2} holds 1, 2, 0, 0.
         */
        @Override int exec(CRuntime r) {
            r.line = line;
            long base = v.addr(r);
            if (vla != null) {
                long n = vla.l(r);
                if (n < 0) throw r.err("tamanho de vetor negativo");
                r.set(base, r.alloc(n * v.t.elem.cells()));
                return NORMAL;
            }
            if (vals == null) return NORMAL;
            if (v.t.kind == CType.ARRAY) for (int i = 0; i < v.t.cells(); i++) r.set(base + i, 0);
            for (int i = 0; i < vals.length; i++) r.set(base + offs[i], r.conv(types[i], vals[i]));
            return NORMAL;
        }
    }

    static final class Func {
        final String name;
        final CType ret;
        final CType[] params;
        int frameSize;
        Stmt body;

        Func(String name, CType ret, CType[] params) { this.name = name; this.ret = ret; this.params = params; frameSize = params.length; }

        /**
         * Arguments are counted and converted before push, while r.fp still points at the caller's
         * frame their expressions use; they land in the first cells of the new frame. The body's
         * status is ignored, and finally restores the caller's frame and line even when a runtime
         * error escapes.
         */
        void invoke(CRuntime r, Expr[] args) {
            if (args.length != params.length)
                throw r.err("funcao '" + name + "' espera " + params.length + " argumento(s), recebeu " + args.length);
            long[] vals = new long[args.length];
            for (int i = 0; i < args.length; i++) vals[i] = r.conv(params[i], args[i]);
            CRuntime.tick();
            int line = r.line, oldFp = r.push(frameSize);
            System.arraycopy(vals, 0, r.stack, r.fp, vals.length);
            r.retL = 0;
            r.retD = 0;
            try {
                body.exec(r);
            } finally {
                r.pop(oldFp);
                r.line = line;
            }
        }

        /** Chama sem argumentos do programa (main, onStart): parâmetros valem zero. */
        void invokeEmpty(CRuntime r) {
            // One shared zero constant is enough; invoke converts it to each parameter's type.
            Expr[] zeros = new Expr[params.length];
            Arrays.fill(zeros, new Const(CType.I, 0, 0));
            invoke(r, zeros);
        }
    }
}

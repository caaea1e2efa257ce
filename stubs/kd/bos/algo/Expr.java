// Stand-in for the platform: the one expression evaluator behind data sets, queries and filters.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled expression: literals, fields (dotted paths in queries), ? parameters, + - * /,
 * comparisons, AND OR NOT, IS [NOT] NULL, CASE WHEN, TRIM and concat.
 */
public final class Expr {

    /** Gives the value of a field by its name. */
    public interface Scope {
        Object get(String name);
    }

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(<>|!=|<=|>=|[=<>+\\-*/(),?]))");

    private final Function<Scope, Object> fn;
    private final Set<String> names;

    private Expr(Function<Scope, Object> fn, Set<String> names) {
        this.fn = fn;
        this.names = names;
    }

    public Object eval(Scope scope) {
        return fn.apply(scope);
    }

    public boolean test(Scope scope) {
        return Boolean.TRUE.equals(eval(scope));
    }

    /** The field names the expression reads. */
    public Set<String> names() {
        return names;
    }

    public static Expr field(String name) {
        return new Expr(s -> s.get(name), Set.of(name));
    }

    public static Expr parse(String text, Object... params) {
        Parser p = new Parser(text, params);
        Expr e = p.or();
        p.expectEnd();
        return e;
    }

    /** Each item is `expr`, `expr alias` or `expr as alias`; an item may hold several split at top-level commas. */
    public static Map<String, Expr> select(String... items) {
        Map<String, Expr> result = new LinkedHashMap<>();
        for (String item : items) {
            Parser p = new Parser(item, new Object[0]);
            while (true) {
                int start = p.offset();
                Expr e = p.or();
                String name = item.substring(start, p.offset()).trim();
                if (p.accept("as") || (p.peek() != null && !p.peek().equals(","))) {
                    name = p.next();
                }
                result.put(name, e);
                if (!p.accept(",")) {
                    break;
                }
            }
            p.expectEnd();
        }
        return result;
    }

    /** A comparison of a field with a fixed value, as QFilter builds it; `in` takes a collection or an array. */
    public static Expr compare(String property, String op, Object value) {
        Expr left = field(property);
        if ("in".equalsIgnoreCase(op)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value == null ? List.of() : (Collection<?>) value;
            return new Expr(s -> values.stream().anyMatch(v -> Objects.equals(cmp(left.eval(s), v), 0)), left.names);
        }
        return binary(op, left, new Expr(s -> value, Set.of()));
    }

    public static Expr and(Expr a, Expr b) {
        return new Expr(s -> a.test(s) && b.test(s), union(a, b));
    }

    public static Expr or(Expr a, Expr b) {
        return new Expr(s -> a.test(s) || b.test(s), union(a, b));
    }

    private static Set<String> union(Expr... parts) {
        Set<String> all = new LinkedHashSet<>();
        for (Expr part : parts) {
            all.addAll(part.names);
        }
        return all;
    }

    private static Expr binary(String op, Expr a, Expr b) {
        Function<Scope, Object> f;
        switch (op.toLowerCase()) {
            case "+": f = s -> add(a.eval(s), b.eval(s)); break;
            case "-": f = s -> num(a.eval(s)).subtract(num(b.eval(s))); break;
            case "*": f = s -> arith(a.eval(s), b.eval(s), false); break;
            case "/": f = s -> arith(a.eval(s), b.eval(s), true); break;
            case "=": f = s -> equal(a.eval(s), b.eval(s)); break;
            case "!=": case "<>": f = s -> !equal(a.eval(s), b.eval(s)); break;
            default:
                f = s -> {
                    Integer c = cmp(a.eval(s), b.eval(s));
                    return c != null && (op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0);
                };
        }
        return new Expr(f, union(a, b));
    }

    /** `x = null` is true when x is null; otherwise values compare by {@link #cmp}. */
    private static boolean equal(Object a, Object b) {
        return a == null || b == null ? a == b : cmp(a, b) == 0;
    }

    private static Object add(Object a, Object b) {
        if (a instanceof String || b instanceof String) {
            return (a == null ? "" : String.valueOf(a)) + (b == null ? "" : String.valueOf(b));
        }
        return num(a).add(num(b));
    }

    private static Object arith(Object a, Object b, boolean divide) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = toBig(a), y = toBig(b);
        if (!divide) {
            return x.multiply(y);
        }
        return y.signum() == 0 ? null : x.divide(y, Math.max(10, x.scale()), RoundingMode.HALF_UP);
    }

    /** A null operand counts as 0 in + and -. */
    private static BigDecimal num(Object v) {
        return v == null ? BigDecimal.ZERO : toBig(v);
    }

    public static BigDecimal toBig(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return v instanceof Number ? BigDecimal.valueOf(((Number) v).doubleValue()) : new BigDecimal(v.toString().trim());
    }

    /**
     * Null when either side is null. Numbers compare by value, a number and a text by the text's
     * number, dates as instants, anything else as text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Integer cmp(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBig(a).compareTo(toBig(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date || a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static final class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<>();
        private final List<Integer> starts = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int paramIndex;

        Parser(String text, Object[] params) {
            this.text = text;
            this.params = params;
            Matcher m = TOKEN.matcher(text);
            int at = 0;
            while (at < text.length() && !text.substring(at).isBlank()) {
                if (!m.find(at) || m.start() != at) {
                    throw new IllegalArgumentException("Cannot read expression at " + at + ": " + text);
                }
                starts.add(m.start() + m.group().length() - m.group().stripLeading().length());
                tokens.add(m.group().trim());
                at = m.end();
            }
        }

        int offset() {
            return pos < tokens.size() ? starts.get(pos) : text.length();
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Unexpected end of expression: " + text);
            }
            return tokens.get(pos++);
        }

        boolean accept(String word) {
            if (word.equalsIgnoreCase(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("Expected " + word + " at " + offset() + ": " + text);
            }
        }

        void expectEnd() {
            if (peek() != null) {
                throw new IllegalArgumentException("Unexpected '" + peek() + "' at " + offset() + ": " + text);
            }
        }

        Expr or() {
            Expr e = and();
            while (accept("or")) {
                e = Expr.or(e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = Expr.and(e, not());
            }
            return e;
        }

        Expr not() {
            if (accept("not")) {
                Expr e = not();
                return new Expr(s -> !e.test(s), e.names);
            }
            Expr e = additive();
            String op = peek();
            if (accept("is")) {
                boolean negate = accept("not");
                expect("null");
                return new Expr(s -> (e.eval(s) == null) != negate, e.names);
            }
            if (op != null && op.matches("=|!=|<>|<|<=|>|>=")) {
                pos++;
                return binary(op, e, additive());
            }
            return e;
        }

        Expr additive() {
            Expr e = multiplicative();
            while ("+".equals(peek()) || "-".equals(peek())) {
                e = binary(next(), e, multiplicative());
            }
            return e;
        }

        Expr multiplicative() {
            Expr e = primary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                e = binary(next(), e, primary());
            }
            return e;
        }

        Expr primary() {
            String t = next();
            if (t.equals("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (t.equals("?")) {
                Object value = params[paramIndex++];
                return new Expr(s -> value, Set.of());
            }
            if (t.startsWith("'")) {
                String value = t.substring(1, t.length() - 1).replace("''", "'");
                return new Expr(s -> value, Set.of());
            }
            if (Character.isDigit(t.charAt(0))) {
                Object value = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
                return new Expr(s -> value, Set.of());
            }
            if (t.equalsIgnoreCase("null")) {
                return new Expr(s -> null, Set.of());
            }
            if (t.equalsIgnoreCase("case")) {
                return caseWhen();
            }
            if (accept("(")) {
                List<Expr> args = new ArrayList<>();
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
                return function(t, args);
            }
            return field(t);
        }

        Expr caseWhen() {
            List<Expr> parts = new ArrayList<>();
            while (accept("when")) {
                parts.add(or());
                expect("then");
                parts.add(or());
            }
            Expr otherwise = accept("else") ? or() : new Expr(s -> null, Set.of());
            expect("end");
            parts.add(otherwise);
            return new Expr(s -> {
                for (int i = 0; i + 1 < parts.size(); i += 2) {
                    if (parts.get(i).test(s)) {
                        return parts.get(i + 1).eval(s);
                    }
                }
                return otherwise.eval(s);
            }, union(parts.toArray(new Expr[0])));
        }

        Expr function(String name, List<Expr> args) {
            Set<String> used = union(args.toArray(new Expr[0]));
            if (name.equalsIgnoreCase("trim")) {
                return new Expr(s -> {
                    Object v = args.get(0).eval(s);
                    return v == null ? null : v.toString().trim();
                }, used);
            }
            if (name.equalsIgnoreCase("concat")) {
                return new Expr(s -> {
                    StringBuilder sb = new StringBuilder();
                    args.forEach(a -> sb.append(Objects.toString(a.eval(s), "")));
                    return sb.toString();
                }, used);
            }
            throw new IllegalArgumentException("Unknown function " + name + ": " + text);
        }
    }
}

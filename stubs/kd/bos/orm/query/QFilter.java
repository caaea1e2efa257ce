// Stand-in for the platform: a query condition; and/or change this filter and return it.
package kd.bos.orm.query;

import kd.bos.algo.Expr;

/** Conditions group left to right: a.or(b).and(c) is (a OR b) AND c; a filter argument is one unit. */
public class QFilter {

    private Expr expr;

    public QFilter(String property, String op, Object value) {
        this(Expr.compare(property, op, value));
    }

    private QFilter(Expr expr) {
        this.expr = expr;
    }

    public static QFilter of(String expression, Object... params) {
        return new QFilter(Expr.parse(expression, params));
    }

    public static QFilter isNull(String property) {
        return of(property + " IS NULL");
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter and(QFilter other) {
        expr = Expr.and(expr, other.expr);
        return this;
    }

    public QFilter or(String property, String op, Object value) {
        return or(new QFilter(property, op, value));
    }

    public QFilter or(QFilter other) {
        expr = Expr.or(expr, other.expr);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public Expr getExpr() {
        return expr;
    }
}

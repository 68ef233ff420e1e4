/*
 * Stand-in for the host platform's API, no part of the product: the DataSet's expressions, as far
 * as the plug-ins and their helpers use them: field names, numbers, null, + and *, the
 * comparisons = and !=, and case when ... then ... [else ...] end. Arithmetic on null gives null;
 * a comparison with null is true only for = null and != a value.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.Store;

/**
 * Splits the whole text into tokens first, then parses it by recursive descent into closures that
 * read fields through the function each caller passes, with * binding tighter than + and one
 * optional = or != above them. Anything outside that grammar throws IllegalArgumentException
 * instead of being evaluated as the host would.
 */
final class Expr {

    interface Node {
        Object eval(Function<String, Object> fields);
    }

    /**
     * No alternative matches a quoted string literal, so an expression holding one is refused here
     * though the host accepts it.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|!=|[+*=])");

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Expr(String text) {
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            end = m.end();
            m.region(end, text.length());
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("unsupported expression: " + text);
        }
    }

    static Node parse(String text) {
        Expr expr = new Expr(text);
        Node node = expr.comparison();
        if (expr.pos != expr.tokens.size()) {
            throw new IllegalArgumentException("unsupported expression: " + text);
        }
        return node;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private void expect(String token) {
        if (!token.equalsIgnoreCase(peek())) {
            throw new IllegalArgumentException("expected " + token + " at " + peek());
        }
        pos++;
    }

    private Node comparison() {
        Node left = additive();
        String op = peek();
        if (!op.equals("=") && !op.equals("!=")) {
            return left;
        }
        pos++;
        Node right = additive();
        return f -> {
            Object a = left.eval(f);
            Object b = right.eval(f);
            boolean same = a == null || b == null ? a == b : Store.compare(a, b) == 0;
            return op.equals("=") == same;
        };
    }

    private Node additive() {
        Node node = term();
        while (peek().equals("+")) {
            pos++;
            node = arithmetic(node, term(), BigDecimal::add);
        }
        return node;
    }

    private Node term() {
        Node node = primary();
        while (peek().equals("*")) {
            pos++;
            node = arithmetic(node, primary(), BigDecimal::multiply);
        }
        return node;
    }

    private static Node arithmetic(Node left, Node right, BinaryOperator<BigDecimal> op) {
        return f -> {
            Object a = left.eval(f);
            Object b = right.eval(f);
            if (a == null || b == null) {
                return null;
            }
            return op.apply(new BigDecimal(a.toString()), new BigDecimal(b.toString()));
        };
    }

    private Node primary() {
        String token = peek();
        if (token.isEmpty()) {
            throw new IllegalArgumentException("the expression ends early");
        }
        pos++;
        if (Character.isDigit(token.charAt(0))) {
            BigDecimal number = new BigDecimal(token);
            return f -> number;
        }
        if (token.equalsIgnoreCase("null")) {
            return f -> null;
        }
        if (token.equalsIgnoreCase("case")) {
            List<Node[]> branches = new ArrayList<>();
            while (peek().equalsIgnoreCase("when")) {
                pos++;
                Node condition = comparison();
                expect("then");
                branches.add(new Node[]{condition, comparison()});
            }
            Node otherwise = f -> null;
            if (peek().equalsIgnoreCase("else")) {
                pos++;
                otherwise = comparison();
            }
            expect("end");
            Node fallback = otherwise;
            return f -> {
                for (Node[] branch : branches) {
                    if (Boolean.TRUE.equals(branch[0].eval(f))) {
                        return branch[1].eval(f);
                    }
                }
                return fallback.eval(f);
            };
        }
        if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_') {
            throw new IllegalArgumentException("unexpected " + token);
        }
        return f -> f.apply(token);
    }
}

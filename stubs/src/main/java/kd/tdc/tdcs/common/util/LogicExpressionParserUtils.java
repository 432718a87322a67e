// Stand-in for the host platform's kd.tdc.tdcs.common.util.LogicExpressionParserUtils: and/or expressions over condition names, in disjunctive normal form.
package kd.tdc.tdcs.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Grammar (keywords in any case):
 * <pre>
 * expr   := term ("or" term)*
 * term   := factor ("and" factor)*
 * factor := "(" expr ")" | name
 * </pre>
 * The result lists the alternatives; each alternative lists the names that must all hold, e.g.
 * "c1 and (c2 or c3)" gives [[c1, c2], [c1, c3]].
 */
public final class LogicExpressionParserUtils {

    private final List<String> tokens;
    private int pos;

    private LogicExpressionParserUtils(List<String> tokens) {
        this.tokens = tokens;
    }

    public static List<List<String>> parse(String expression) {
        if (expression == null) {
            throw new IllegalArgumentException("Expression is null");
        }
        LogicExpressionParserUtils parser = new LogicExpressionParserUtils(tokenize(expression));
        List<List<String>> result = parser.expr();
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.pos) + "' in: " + expression);
        }
        return result;
    }

    /** Parentheses are tokens of their own; anything else is split at white space. */
    private static List<String> tokenize(String expression) {
        List<String> tokens = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        for (char c : expression.toCharArray()) {
            if (c == '(' || c == ')' || Character.isWhitespace(c)) {
                if (word.length() > 0) {
                    tokens.add(word.toString());
                    word.setLength(0);
                }
                if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            tokens.add(word.toString());
        }
        return tokens;
    }

    private List<List<String>> expr() {
        List<List<String>> result = new ArrayList<>(term());
        while (nextIs("or")) {
            pos++;
            result.addAll(term());
        }
        return result;
    }

    private List<List<String>> term() {
        List<List<String>> result = factor();
        while (nextIs("and")) {
            pos++;
            List<List<String>> right = factor();
            List<List<String>> combined = new ArrayList<>();
            for (List<String> left : result) {
                for (List<String> other : right) {
                    List<String> both = new ArrayList<>(left);
                    both.addAll(other);
                    combined.add(both);
                }
            }
            result = combined;
        }
        return result;
    }

    private List<List<String>> factor() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Expression ends where a condition name or '(' is expected");
        }
        String token = tokens.get(pos);
        if ("(".equals(token)) {
            pos++;
            List<List<String>> inner = expr();
            if (!nextIs(")")) {
                throw new IllegalArgumentException("Missing ')'");
            }
            pos++;
            return inner;
        }
        if (")".equals(token) || isKeyword(token)) {
            throw new IllegalArgumentException("Unexpected '" + token + "' where a condition name or '(' is expected");
        }
        pos++;
        List<String> single = new ArrayList<>();
        single.add(token);
        List<List<String>> result = new ArrayList<>();
        result.add(single);
        return result;
    }

    private boolean nextIs(String token) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token);
    }

    private static boolean isKeyword(String token) {
        return "and".equalsIgnoreCase(token) || "or".equalsIgnoreCase(token);
    }
}

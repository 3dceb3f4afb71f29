/*
 * Recursive descent parser in which parseSum, parseProduct and parseUnary each handle one
 * precedence level and call the next tighter one. All of them advance one shared cursor, so the
 * returned tree already encodes precedence and left-to-right grouping. Each node keeps the whole
 * formula text and its own index, so a failure inside evaluate() can still report where it
 * happened. A parsed tree is never changed and can be evaluated repeatedly.
 */
package com.belvatix.gamemaster5.expression;

/*
    The arithmetic a DiceFormula leaves once its dice are rolled: integers, parentheses, a leading or
    unary minus (or plus), + and -, and * (also written x) and /, with the usual precedence.
    parse() reads the text into a tree of Evaluators; evaluate() computes it.
 */
public class Evaluator {
    private final char operator;    // '#' for a number, '~' for negation, else + - * /
    private final double value;
    private final Evaluator left;
    private final Evaluator right;
    /**
     * Index in formula of this node's operator or first digit; only the division check in
     * evaluate() reports it.
     */
    private final String formula;
    private final int position;

    private Evaluator(char operator, double value, Evaluator left, Evaluator right, String formula, int position) {
        this.operator = operator;
        this.value = value;
        this.left = left;
        this.right = right;
        this.formula = formula;
        this.position = position;
    }

    public static Evaluator parse(String formula) throws FormulaException {
        // A one-element array acts as a cursor shared by reference across all the parse helpers,
        // each of which moves it past what it consumes.
        int[] pos = {0};
        Evaluator result = parseSum(formula, pos);
        skipSpaces(formula, pos);
        // Anything left after a complete sum is an error: "2 3" parses 2 and then stops at '3'.
        if (pos[0] < formula.length())
            throw new FormulaException("Unexpected '" + formula.charAt(pos[0]) + "'", formula, pos[0]);
        return result;
    }

    public double evaluate() throws FormulaException {
        switch (operator) {
            case '#':
                return value;
            case '~':
                return -left.evaluate();
            case '+':
                return left.evaluate() + right.evaluate();
            case '-':
                return left.evaluate() - right.evaluate();
            case '*':
                return left.evaluate() * right.evaluate();
            default:
                // The divisor is computed before the dividend, so a zero divisor throws at the '/'
                // index without evaluating the left side: "4/(2-2)" fails at position 1. Results
                // are doubles, so 7/2 gives 3.5.
                double divisor = right.evaluate();
                if (divisor == 0)
                    throw new FormulaException("Division by zero", formula, position);
                return left.evaluate() / divisor;
        }
    }

    // sum := product (('+' | '-') product)*
    private static Evaluator parseSum(String formula, int[] pos) throws FormulaException {
        Evaluator result = parseProduct(formula, pos);
        while (true) {
            char c = peek(formula, pos);
            if (c != '+' && c != '-') return result;
            int at = pos[0]++;
            // Folding each new operand into result makes chains left-associative: "8-3-2" builds
            // (8-3)-2 and gives 3, not 7.
            result = new Evaluator(c, 0, result, parseProduct(formula, pos), formula, at);
        }
    }

    // product := unary (('*' | 'x' | '/') unary)*
    private static Evaluator parseProduct(String formula, int[] pos) throws FormulaException {
        Evaluator result = parseUnary(formula, pos);
        while (true) {
            char c = peek(formula, pos);
            if (c != '*' && c != 'x' && c != '/') return result;
            int at = pos[0]++;
            // 'x' is stored as '*', so "2x3" and "2*3" build the same node.
            result = new Evaluator((c == '/') ? '/' : '*', 0, result, parseUnary(formula, pos), formula, at);
        }
    }

    // unary := ('-' | '+') unary | number | '(' sum ')'
    private static Evaluator parseUnary(String formula, int[] pos) throws FormulaException {
        char c = peek(formula, pos);
        int at = pos[0];
        if (c == '-') {
            pos[0]++;
            // Recursing here allows stacked signs: "--2" becomes ~(~2) and evaluates to 2, and in
            // "-2*3" the minus binds to 2 only.
            return new Evaluator('~', 0, parseUnary(formula, pos), null, formula, at);
        } else if (c == '+') {
            pos[0]++;
            // A unary plus builds no node.
            return parseUnary(formula, pos);
        } else if (c == '(') {
            pos[0]++;
            Evaluator inner = parseSum(formula, pos);
            // The ')' is looked for after skipping spaces; for "(1+2" the error points at the end,
            // position 4.
            if (peek(formula, pos) != ')')
                throw new FormulaException("Missing ')'", formula, pos[0]);
            pos[0]++;
            return inner;
        } else if (c >= '0' && c <= '9') {
            while (pos[0] < formula.length() && formula.charAt(pos[0]) >= '0' && formula.charAt(pos[0]) <= '9') pos[0]++;
            return new Evaluator('#', Double.parseDouble(formula.substring(at, pos[0])), null, null, formula, at);
        } else if (c == '\0') {
            // peek() returns '\0' past the end, which gives this message for input such as "" or
            // "3+".
            throw new FormulaException("Unexpected end", formula, at);
        }
        throw new FormulaException("Unexpected '" + c + "'", formula, at);
    }

    // The next character that is not a space, or '\0' at the end
    private static char peek(String formula, int[] pos) {
        skipSpaces(formula, pos);
        return (pos[0] < formula.length()) ? formula.charAt(pos[0]) : '\0';
    }

    private static void skipSpaces(String formula, int[] pos) {
        while (pos[0] < formula.length() && Character.isWhitespace(formula.charAt(pos[0]))) pos[0]++;
    }
}

package com.belvatix.gamemaster5.expression;

/*
    Thrown when an arithmetic formula cannot be parsed or evaluated; getDetail() tells what went wrong and where.
 */
public class FormulaException extends Exception {
    private final String detail;

    public FormulaException(String message, String formula, int position) {
        super(message);
        // Position is 0-based: "(2+3" gives Missing ')' at position 4 in "(2+3".
        detail = message + " at position " + position + " in \"" + formula + "\"";
    }

    public String getDetail() {
        return detail;
    }
}

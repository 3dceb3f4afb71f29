package com.belvatix.gamemaster5.util;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.expression.Evaluator;
import com.belvatix.gamemaster5.expression.FormulaException;
import com.belvatix.gamemaster5.model.Monster;

import java.util.ArrayList;

// This class represents a formula used for dice rolls
public class DiceFormula {

    // The kind of formula text we're inserting
    private enum InsertKind {
        INS_NUM,
        INS_OP,
        INS_P_O,
        INS_P_C,
        INS_D,
        INS_DX,
        INS_W,
        INS_O,
        INS_BONUS,
        INS_TEMP
    }

    // VARIABLES

    // Actual formula text
    private String text;

    // Result container
    public static class Result {

        // Rolled value and the value with every die at its maximum
        public Integer rollValue = 0;
        /**
         * Set only by evaluateRoll, and equal to rollValue when nothing was rolled.
         */
        public Integer altValue = 0;

        // Was there dice rolling or randomness in the evaluation?
        public Boolean rolled = false;

        // Pretty-printed version of the formula
        public String display = "";

        // Arithmetic formula expression (for number-crunching)
        public String expression = "";
    }

    // A formula together with the creature it is rolled for
    public static class Request
    {
        public DiceFormula formula = null;
        public Monster stats = null;

        public Request(String formula)
        {
            // A request without stats is treated as an enemy, and all '%' bonuses resolve to 0.
            this(new DiceFormula(formula), null, false);
        }

        public Request(String formula, Monster stats)
        {
            this(new DiceFormula(formula), stats, false);
        }

        public Request(String formula, Monster stats, Boolean enemy)
        {
            this(new DiceFormula(formula), stats, enemy);
        }

        public Request(DiceFormula formula, Monster stats, Boolean enemy)
        {
            this.formula = formula;
            this.stats = stats;
        }

        public Boolean hasText()
        {
            // Empty text makes resolve return a default Result with zero values and empty strings.
            return ((formula != null) && (formula.getText().length() > 0));
        }
    }

    // CONSTRUCTOR

    public DiceFormula() { this(""); }
    public DiceFormula(String formula) { text = formula; }

    // FORMULA OPERATIONS AND RESOLUTION

    // Double the dice count of every dice term in a formula
    public static String doubleDiceCount(String formula)
    {
        StringBuilder result = new StringBuilder();

        for (String chunk : tokenize(formula))
        {
            // Double the number
            int chunkLength = chunk.length();
            int dPos = chunk.indexOf('d');

            // Only 'd' terms with a count before them are doubled, so "2d6+3" becomes "4d6+3".
            // 'n', 'w' and 'o' terms and plain numbers pass through. The count must be a plain
            // integer, or Integer.valueOf throws NumberFormatException.
            if ((dPos > 0) && (dPos < chunkLength))
            {
                int diceCount = Integer.valueOf(chunk.substring(0, dPos));
                chunk = Integer.valueOf(diceCount * 2).toString() + chunk.substring(dPos, chunkLength);
            }

            result.append(chunk);
        }

        return result.toString();
    }

    // Tokenize a formula string
    public static ArrayList<String> tokenize(String formula)
    {
        ArrayList<String> tokens = new ArrayList<>();

        // Identify chunks of the formula
        int formulaLength = formula.length();
        int startPos = 0;

        // Running one past the end feeds the '\0' sentinel, which flushes the last chunk like a
        // separator would.
        for (int index = 0; index <= formulaLength; index++)
        {
            // Determine if the character isn't part of a chunk
            char currentChar = ((index != formulaLength) ? formula.charAt(index) : '\0');

            if ((currentChar == '+') || (currentChar == '-')
                    || (currentChar == '/') || (currentChar == '*')
                    || (currentChar == '(') || (currentChar == ')') || (currentChar == '\0'))
            {
                // Get the chunk that preceded it.  If the current character is the
                // end of string character, there's nothing more to append to the string
                if (startPos < index)
                    tokens.add(formula.substring(startPos, index));
                if (currentChar != '\0')
                    tokens.add(Character.toString(currentChar));
                startPos = index+1;
            }
        }

        // If the formula string starts with a +, x, or /, disregard that value
        if (tokens.size() > 0) {
            char firstChar = tokens.get(0).charAt(0);
            if ((firstChar == '+') || (firstChar == '*')
                    || (firstChar == '/')) {
                tokens.remove(0);
            }
        }

        // If the formula string ends with an operator, disregard that
        if (tokens.size() > 1) {
            int endChunkIndex = tokens.size()-1;
            char lastChar = tokens.get(endChunkIndex).charAt(0);
            if ((lastChar == '+') || (lastChar == '-') || (lastChar == '*') || (lastChar == '/')) {
                tokens.remove(endChunkIndex);
            }
        }

        return tokens;
    }

    // Return a pretty-printed version of the formula
    public static String toDisplayString(String formula) { return formatDisplay(formula, null); }
    public static String formatDisplay(String formula, Monster stats) {
        // Order matters here. "n" becomes "d" first, and "%10" is replaced before "%1" so
        // half-level does not show as "STR0". Every inserted word is upper case, so the later
        // case-sensitive "w" and "o" replacements cannot hit it.
        String result = formula
                .replace("n", "d")
                .replace("+",  " + ")                               // Pluses and minuses with space around them
                .replace("-",  " - ")
                .replace("*", " \u00d7 ")                           // Times and div signs
                .replace("/", " \u00f7 ")
                .replace("T", " TEMP")                              // Temporary hit points bonus
                .replace("%10", "\u00bd LVL")                       // Half-level
                .replace("%0", "SPELL")                             // Spell save DC
                .replace("%1", "STR")                               // Abilities
                .replace("%2", "DEX")
                .replace("%3", "CON")
                .replace("%4", "INT")
                .replace("%5", "WIS")
                .replace("%6", "CHA")
                .replace("%7", "LVL")                               // Character level
                .replace("%8", "PROF")                              // Proficiency bonus
                .replace("w", "[W]")                                // Weapon damage die
                .replace("o", "[Wo]");                              // Offhand weapon damage die

        if (stats != null)
            result = result.replace("%9", Integer.toString(stats.hpCurrent));  // Current hp

        return result;
    }

    // Does this formula still contain dice or weapon dice?
    public static boolean containsVariable(String formula)
    {
        // '%' codes and 'T' do not count as variables here.
        return formula.matches(".*[dnwo].*");
    }

    // Get an arithmetic-only version of a formula
    public static String simplify(Request request) {
        // With rollDice false, dice stay as "NdS" text, weapon dice are written as "Nd4" and '%'
        // codes become numbers.
        Result result = resolve(request,false,false);

        // If we got any leftover evaluation equations
        if (result.expression.length() > 0) {
           result.expression = simplifyArithmetic(result.expression);
        }

        // Empty when resolve produced nothing; simplifyArithmetic itself returns "0" when nothing
        // survives.
        return result.expression;
    }

    // Evaluate a roll formula
    public static Result evaluateRoll(Request request) {
        // Evaluate the formula both ways
        Result result = resolve(request,false,true);
        // The max pass runs only if something was rolled; "2d6+3" gets an altValue of 15. Display
        // and expression come from the first pass.
        result.altValue = (result.rolled) ? resolve(request,true,true).rollValue : result.rollValue;

        return result;
    }

    // Evaluate a roll formula
    public static Result resolve(Request request, boolean maxDice, boolean rollDice)
    {
        // Create a place to save our result
        Result result = new Result();

        // This can throw up anywhere
        try {
            // If we have anything to parse
            if (request.hasText()) {
                // Break it up by any operators, and make sure there's nothing but numbers in what we're left with
                String formula = request.formula.normalizedText();    // Use 'd' instead of other markers
                // A request without stats counts as an enemy, so easy mode also applies to bare
                // formulas.
                boolean enemy = ((request.stats == null) || request.stats.enemy); // Easy mode only affects enemy rolls
                int startPos = 0;
                int dPos = 0;
                int wPos = 0;
                int percentPos = -1;
                int formulaLength = formula.length();
                String formulaResult = "";

                for (int index = 0; index <= formulaLength; index++) {
                    // Determine if the character isn't part of a chunk
                    char currentChar = ((index != formulaLength) ? formula.charAt(index) : '\0');

                    if ((currentChar == '+') || (currentChar == '-') ||
                            (currentChar == '/') || (currentChar == '*') ||
                            (currentChar == '(') || (currentChar == ')') || (currentChar == '\0')) {
                        // Get the chunk that preceded it.  If the current character is the
                        // end of string character, there's nothing more to append to the string
                        if (startPos < index) {
                            // Get the segment as a string
                            String chunk = "";

                            // Dice count string
                            if ((dPos > startPos) && (dPos < index)) {
                                // A 'd' with no die size after it, as in "2d", drops the term, but
                                // the operator that ended it is still kept.
                                if (dPos+1 >= index) {
                                    // No die size given
                                    chunk = "";
                                } else {
                                    // Roll this many dice
                                    result.rolled = true;
                                    // Reached only when a count precedes the 'd'; a chunk starting
                                    // with 'd' fails dPos > startPos and is kept as written.
                                    int diceCount = UiUtils.parseInt(formula.substring(startPos, dPos));
                                    int sidesPerDie = UiUtils.parseInt(formula.substring(dPos + 1, index));
                                    if (rollDice) {
                                        // Zero-sided dice add 0 but still set rolled, so
                                        // evaluateRoll still runs the max pass.
                                        if (sidesPerDie == 0) {
                                            // Zero-sided dice roll nothing
                                            chunk = "0";
                                        } else if (maxDice) {
                                            // Max value
                                            chunk = Integer.toString(diceCount * sidesPerDie);
                                        } else if (diceCount < 6) {
                                            // Actual individual roll
                                            chunk = "(";
                                            // Fewer than six dice are shown one by one, e.g. 3d6
                                            // as "(2+5+1)"; six or more are summed into one value,
                                            // e.g. "(21)". In easy mode an enemy's die is the
                                            // lower of two rolls.
                                            for (int idx = 0; idx < diceCount; idx++) {
                                                // Roll
                                                int roll = (enemy && AppManager.getOption(AppManager.Option.EASY_MODE))
                                                        ? Math.min(UiUtils.randomInRange(1, sidesPerDie), UiUtils.randomInRange(1, sidesPerDie))
                                                        : UiUtils.randomInRange(1, sidesPerDie);
                                                chunk += Integer.toString(roll);

                                                // Separate the rolls with a plus
                                                if (idx + 1 < diceCount) chunk += "+";
                                            }
                                            chunk += ")";
                                        } else {
                                            // Add up the rolls
                                            int diceSum = 0;
                                            for (int idx = 0; idx < diceCount; idx++) {
                                                // Same easy-mode rule: the lower of two rolls, only
                                                // for enemies.
                                                int roll = (enemy && AppManager.getOption(AppManager.Option.EASY_MODE))
                                                        ? Math.min(UiUtils.randomInRange(1, sidesPerDie), UiUtils.randomInRange(1, sidesPerDie))
                                                        : UiUtils.randomInRange(1, sidesPerDie);
                                                diceSum += roll;
                                            }

                                            chunk = "(" + Integer.toString(diceSum) + ")";
                                        }
                                    } else {
                                        // Reconstitute the expression
                                        chunk = Integer.toString(diceCount) + "d" + Integer.toString(sidesPerDie);
                                    }
                                }
                            }

                            // Weapon damage
                            else if ((wPos > startPos) && (wPos < index)) {
                                // Roll this many dice
                                result.rolled = true;
                                int diceCount = UiUtils.parseInt(formula.substring(startPos, wPos));
                                // Weapon and offhand dice always use four sides here, so "2w"
                                // rolls 2d4, maxes at 8 and, unrolled, is written back as "2d4".
                                int sidesPerDie = 4;

                                if (rollDice) {
                                    if (maxDice) {
                                        // Max value
                                        chunk = Integer.toString(diceCount * sidesPerDie);
                                    } else if (diceCount < 6) {
                                        // Individual rolls
                                        chunk = "(";
                                        for (int idx = 0; idx < diceCount; idx++) {
                                            // Roll
                                            int roll = (enemy && AppManager.getOption(AppManager.Option.EASY_MODE))
                                                    ? Math.min(UiUtils.randomInRange(1, sidesPerDie), UiUtils.randomInRange(1, sidesPerDie))
                                                    : UiUtils.randomInRange(1, sidesPerDie);
                                            chunk += Integer.toString(roll);

                                            // Separate the rolls with a plus
                                            if (idx + 1 < diceCount) chunk += "+";
                                        }
                                        chunk += ")";
                                    } else {
                                        // Add up the rolls
                                        int diceSum = 0;
                                        for (int idx = 0; idx < diceCount; idx++) {
                                            int roll = (enemy && AppManager.getOption(AppManager.Option.EASY_MODE))
                                                    ? Math.min(UiUtils.randomInRange(1, sidesPerDie), UiUtils.randomInRange(1, sidesPerDie))
                                                    : UiUtils.randomInRange(1, sidesPerDie);
                                            diceSum += roll;
                                        }

                                        chunk = "(" + Integer.toString(diceSum) + ")";
                                    }
                                } else {
                                    // Reconstitute the expression
                                    chunk = Integer.toString(diceCount) + "d" + Integer.toString(sidesPerDie);
                                }
                            }

                            // Bonus
                            else if ((percentPos >= startPos) && (percentPos < index)) {
                                // Get the bonus amount, rather than the variable
                                int bonus = 0;

                                // Get the bonus value
                                if (request.stats != null) {
                                    // Translate the bonus
                                    switch (UiUtils.parseInt(formula.substring(percentPos + 1, index))) {
                                        // Only codes 1 to 6 map to ability modifiers. Any other
                                        // code, such as %7, %9 or %10, and any request without
                                        // stats give a bonus of 0. The '%' may open the chunk,
                                        // which is why its test uses >= startPos.
                                        case 1:
                                            // Strength
                                            bonus = request.stats.abilityModifier(Monster.Ability.STRENGTH);
                                            break;
                                        case 2:
                                            // Dexterity
                                            bonus = request.stats.abilityModifier(Monster.Ability.DEXTERITY);
                                            break;
                                        case 3:
                                            // Constitution
                                            bonus = request.stats.abilityModifier(Monster.Ability.CONSTITUTION);
                                            break;
                                        case 4:
                                            // Intelligence
                                            bonus = request.stats.abilityModifier(Monster.Ability.INTELLIGENCE);
                                            break;
                                        case 5:
                                            // Wisdom
                                            bonus = request.stats.abilityModifier(Monster.Ability.WISDOM);
                                            break;
                                        case 6:
                                            // Charisma
                                            bonus = request.stats.abilityModifier(Monster.Ability.CHARISMA);
                                            break;
                                    }
                                }

                                // Append it
                                chunk = Integer.toString(bonus);
                            } else {
                                // Nothing to expand, just get the chunk
                                chunk = formula.substring(startPos, index);
                            }

                            // Got something?
                            if (chunk.length() > 0) {
                                if (currentChar != '\0')
                                    formulaResult += chunk + currentChar;
                                else
                                    formulaResult += chunk;
                            } else if (currentChar != '\0') {
                                formulaResult += currentChar;
                            }
                        } else if (currentChar != '\0') {
                            // No chunk before it, keep the operator
                            formulaResult += currentChar;
                        }

                        // And we're done
                        startPos = index+1;
                        // Only dPos needs resetting. Setting it to startPos fails the strict dPos
                        // > startPos test, and a stale wPos or percentPos from an earlier chunk
                        // always lies below the new startPos, so it fails its own test.
                        dPos = startPos;
                    } else if (currentChar == 'd') {
                        // Separates dice count and die size
                        dPos = index;
                    } else if ((currentChar == 'w') || (currentChar == 'o'))
                    {
                        // Weapon damage expression?
                        wPos = index;
                    } else if (currentChar == '%')
                    {
                        // Might be start of a bonus
                        percentPos = index;
                    }
                }

                // What's left?
                result.expression = formulaResult;
                result.display = toDisplayString(formulaResult);

                // If we rolled the dice, evaluate the result
                if (rollDice && !formulaResult.isEmpty()) {
                    // Eat any operators at the beginning and end of the formula string
                    char firstChar = formulaResult.charAt(0);
                    char lastChar = formulaResult.charAt(formulaResult.length()-1);

                    // Only one operator is trimmed at each end before evaluating, and a leading
                    // '-' stays as negation. The expression and display set above keep the
                    // untrimmed text.
                    if ((firstChar == '+') || (firstChar == '*') ||
                            (firstChar == '/'))
                        formulaResult = formulaResult.substring(1);
                    if ((lastChar == '+') || (lastChar == '-') ||
                            (lastChar == '*') ||
                            (lastChar == '/'))
                        formulaResult = formulaResult.substring(0, formulaResult.length() - 1);

                    if (!formulaResult.isEmpty()) {
                        try {
                            // The Evaluator result is truncated to int; on a formula error
                            // rollValue stays 0.
                            result.rollValue = (int) Evaluator.parse(formulaResult).evaluate();
                        } catch (FormulaException e) {
                            System.err.println(e.getDetail());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any Exception is only printed, and the caller gets the partly filled Result.
            e.printStackTrace();
        }

        // And it's done
        return result;
    }

    // Get an arithmetic-only version of a dice formula
    private static String simplifyArithmetic(String formula)
    {
        // Break the formula into tokens
        ArrayList<String> chunks = tokenize(formula);
        StringBuilder result = new StringBuilder();

        // Collect what goes into the result
        StringBuilder subEquation = new StringBuilder();
        int subGroupCount = 0;

        for (String term : chunks) {
            if (term.equals(")")) {
                if (subGroupCount > 0) {
                    subGroupCount--;

                    // Still have open parens?
                    if (subGroupCount != 0) {
                        subEquation.append(term);
                        continue;
                    } else {
                        // The outermost group is simplified on its own. If it still holds dice, it
                        // is kept in parentheses with "+" added inside unless it starts with "-",
                        // so the group opens with a sign like the top level. Otherwise its number
                        // falls through and is appended in place of the group.
                        term = simplifyArithmetic(subEquation.toString());
                        if (containsVariable(term)) {
                            boolean skipNegation = term.substring(0, 1).contains("-");
                            result.append((skipNegation) ? "(" : "(+");
                            result.append(term);
                            result.append(")");
                            continue;
                        }
                    }
                } else {
                    // Unmatched closing paren, skip it
                    continue;
                }
            } else {
                // In group?
                if (subGroupCount > 0)
                    subEquation.append(term);
                if (term.equals("(")) {
                    // Start collecting the expression and increase the group depth
                    if (subGroupCount == 0)
                        subEquation = new StringBuilder();
                    subGroupCount++;
                    continue;
                } else if (subGroupCount != 0) {
                    continue;
                }
            }

            result.append(term);
        }

        // If the beginning of the formula is a series of operators, eat them
        formula = result.toString();
        if (!formula.isEmpty()) {
            // Only '+', '/' and '*' are stripped from the front. A leading '-' is a negation and
            // stays unless it is all that is left.
            while (formula.substring(0, 1).matches(".*[+/*].*")) {
                formula = formula.substring(1);
            }

            // If it's just a leftover negation symbol, throw it out
            if (!formula.isEmpty()) {
                if (formula.equals("-"))
                    formula = "";
            }

            // If we have anything left
            if (!formula.isEmpty()) {
                // If the end of the formula is a series of operators, eat them
                while (formula.substring(formula.length() - 1, formula.length()).matches(".*[*+-/].*")) {
                    formula = formula.substring(0, formula.length() - 1);
                }

                // If we still have something
                if (!formula.isEmpty()) {
                    // No dice left, so evaluate it outright
                    if (!containsVariable(formula)) {
                        // With no dice left, the whole string is evaluated and truncated to int;
                        // an Evaluator error yields "0".
                        try {
                            return String.valueOf((int) Evaluator.parse(formula).evaluate());
                        } catch (FormulaException e) {
                            System.err.println(e.getDetail());
                            return "0";
                        }
                    }

                    // Otherwise collapse runs of plain numbers
                    chunks = tokenize(formula);

                    // Make sure the formula starts with a sign
                    if (chunks.size() > 0) {
                        if (!chunks.get(0).equals("-"))
                            chunks.add(0, "+");
                    }

                    // Start adding up the terms
                    int numCount = 0;
                    int lastOp = 0;
                    int total = 0;

                    // Operators and operands are assumed to alternate. At an operator, the next
                    // chunk is read as its operand and index is bumped past it, so the loop moves
                    // two chunks per step; any other chunk moves one. Numbers fold strictly left
                    // to right with no precedence: "1d6+2+3*4" folds to "1d6+20".
                    for (int index = 0; index < chunks.size(); index++) {
                        // Get a chunk and check if it's an operator
                        String chunk = chunks.get(index);

                        if (chunk.equals("+") || chunk.equals("-") || chunk.equals("/") || chunk.equals("*")) {
                            // If there's no more to this expression, collapse it
                            String nextTerm = chunks.get(index + 1);

                            if (containsVariable(nextTerm)) {
                                // Is this the last thing?
                                int itemsLeft = 0;

                                // With at most one number gathered, the run is left as written.
                                // Otherwise the run from lastOp up to this operator becomes a sign
                                // and its absolute total: "+1+2+1d6" becomes "+3+1d6", index moves
                                // back onto the operator before 1d6, and lastOp points past that
                                // dice term.
                                if (numCount <= 1) {
                                    // Keep searching
                                    lastOp = index+2;
                                } else {
                                    // Consolidate the sum and get rid of the old chunks
                                    String sign = (total < 0) ? "-" : "+";
                                    itemsLeft = lastOp+1;
                                    chunks.set(lastOp, sign);
                                    chunks.set(itemsLeft++, String.valueOf(Math.abs(total)));
                                    while (index > itemsLeft)
                                        chunks.remove(--index);
                                    index = itemsLeft;
                                    lastOp = index + 2;
                                }

                                // Reset for next term
                                total = 0;
                                numCount = 0;
                            } else if (nextTerm.equals("(") || nextTerm.equals(")")) {
                                // Is this the last thing?
                                int itemsLeft = 0;

                                // Same consolidation as above for a run that ends at a
                                // parenthesis, so a sum never crosses a group boundary.
                                if (numCount <= 1) {
                                    // Keep searching
                                    lastOp = index+2;
                                } else {
                                    // Consolidate the sum and get rid of the old chunks
                                    String sign = (total < 0) ? "-" : "+";
                                    itemsLeft = lastOp+1;
                                    chunks.set(lastOp, sign);
                                    chunks.set(itemsLeft++, String.valueOf(Math.abs(total)));
                                    while (index > itemsLeft)
                                        chunks.remove(--index);
                                    index = itemsLeft;
                                    lastOp = index + 2;
                                }

                                // Reset for next term
                                total = 0;
                                numCount = 0;
                            } else if ((chunk.equals("*") || chunk.equals("/")) && (numCount == 0)) {
                                // A factor of the dice term before it stays with that term
                                lastOp = index+2;
                            } else {
                            // Use the next term
                            int term = UiUtils.parseInt(nextTerm);

                            // Division by zero or by a negative number is skipped and not counted;
                            // any other division truncates as int division.
                            if (chunk.equals("/")) {
                                if (term > 0) {
                                    total /= term;
                                    numCount++;
                                }
                            } else {
                                // Add this to the sum if not dividing
                                total = (chunk.equals("*")) ? total * term :
                                        (chunk.equals("-")) ? total - term :
                                                total + term;
                                numCount++;
                            }
                        }

                            // Next
                            index++;
                        }
                    }

                    // If we have an incomplete term, set it to the total and drop the following chunks
                    if (numCount > 1) {
                        int itemsLeft = lastOp+1;
                        chunks.set(lastOp, (total >= 0) ? "+" : "-");
                        chunks.set(itemsLeft++, String.valueOf(Math.abs(total)));
                        while (chunks.size()-1 >= itemsLeft)
                            chunks.remove(chunks.size()-1);
                    }

                    // Sift through the results
                    if (chunks.size() > 0) {
                        // Build the plus/minus expression list
                        StringBuilder itemBuilder = new StringBuilder();
                        // lastOp is reused as a flag here: 1 means a "+" in this position is
                        // dropped, which happens at the start and right after "(".
                        lastOp = 1;

                        for (int index = 0; index < chunks.size(); index++) {
                            // Get the term and see if we keep it
                            String term = chunks.get(index);
                            boolean active = (lastOp != 0) ? (!term.equals("+")) : true;
                            lastOp = 0;

                            // Drop a plus that starts the formula or a group
                            if (active) {
                                itemBuilder.append(term);

                                // Start new terms after parenthesis groups
                                lastOp = (term.equals("(")) ? 1 : 0;
                            }
                        }

                        formula = itemBuilder.toString();
                    } else {
                        // Return 0
                        formula = "0";
                    }

                    // Result
                    return formula;
                }
            }
        }

        return "0";
    }

    // APPEND OPERATIONS

    // Remove the last character, or a trailing die size or bonus code with its marker
    public void trimTrailing()
    {
        if (text.length() > 0) {
            int chopPos = text.length()-1;

            // The scan stays within the last term. A 'd' or '%' cuts from the marker, taking the
            // die size or bonus code with it: "3+2d6" gives "3+2" and "1+%3" gives "1+". Otherwise
            // only the last character goes, so "3+12" gives "3+1". 'n' ends the scan, so "2n6"
            // only loses the 6.
            for (int index = chopPos; index >= 0; index--) {
                // Experiment to see what happens to the ending syntax
                char currentChar = text.charAt(index);

                // Cut from the dice marker or the special percent character
                if ((currentChar == 'd') || (currentChar == '%'))
                {
                    chopPos = index;
                    break;
                }

                // Reached the start of the term, so only the last character goes
                if ((currentChar == '+') || (currentChar == '-')
                        || (currentChar == '/') || (currentChar == '*')
                        || (currentChar == '(') || (currentChar == ')')
                    || (currentChar == 'n'))
                {
                    break;
                }
            }

            // Trim it
            text = text.substring(0, chopPos);
        }
    }

    // Get a command-ready formula string
    public String normalizedText()
    {
        // 'n' terms are rolled exactly like 'd' terms, so resolve never sees an 'n'.
        return text.replace("n", "d");
    }

    // Get a display string
    public String toDisplay(Monster stats) { return formatDisplay(text, stats); }

    public String getText() { return text; }

    public void append(String addText)
    {
        // Don't do anything if it's empty
        if (addText.length() == 0) return;

        // If the text is currently empty, make this the whole thing
        if (text.length() == 0)
        {
            // Just set it
            text = addText;
            // Empty text takes the insert verbatim, even a leading operator.
            return;
        }

        // Classify the text to insert
        char addChar = addText.charAt(0);
        InsertKind addKind = InsertKind.INS_NUM;

        // The first marker found in this order wins, so any text holding a 'd' is a dice insert
        // whatever else it holds. Only text with no marker is classified by its first character,
        // and anything unmatched counts as a number.
        if (addText.contains("d"))
            addKind = InsertKind.INS_D;
        else if (addText.contains("n"))
            addKind = InsertKind.INS_DX;
        else if (addText.contains("w"))
            addKind = InsertKind.INS_W;
        else if (addText.contains("o"))
            addKind = InsertKind.INS_O;
        else if (addText.contains("%"))
            addKind = InsertKind.INS_BONUS;
        else if (addText.contains("T"))
            addKind = InsertKind.INS_TEMP;
        else if ((addChar == '+') || (addChar == '-') || (addChar == '/') || (addChar == '*'))
            addKind = InsertKind.INS_OP;
        else if (addChar == '(')
            addKind = InsertKind.INS_P_O;
        else if (addChar == ')')
            addKind = InsertKind.INS_P_C;

        // Find the preceding text
        int preTextPos = text.length()-1;
        // text has at least one character here because of the early return above.
        char preTextChar = text.charAt(preTextPos);
        int preTermPos = preTextPos;
        String preTerm = text;
        InsertKind preTextKind = InsertKind.INS_NUM;

        // Nothing happening with the current position?
        if ((preTextChar == '+') || (preTextChar == '-') || (preTextChar == '/') || (preTextChar == '*'))
            preTextKind = InsertKind.INS_OP;
        else if (preTextChar == '(')
            preTextKind = InsertKind.INS_P_O;
        else if (preTextChar == ')')
            preTextKind = InsertKind.INS_P_C;
        else {
            // Look for the start of the term that precedes us
            int index;
            // Each marker found overwrites preTextKind, so the kind comes from the marker nearest
            // the start of the term. With no separator found, preTerm stays the whole text and
            // preTermPos becomes 0.
            for (index = preTextPos; index >= 0; index--) {
                // Experiment to see what happens to the ending syntax
                char currentChar = text.charAt(index);

                if (currentChar == 'd')
                    preTextKind = InsertKind.INS_D;
                else if (currentChar == 'n')
                    preTextKind = InsertKind.INS_DX;
                else if (currentChar == 'w')
                    preTextKind = InsertKind.INS_W;
                else if (currentChar == 'o')
                    preTextKind = InsertKind.INS_O;
                else if (currentChar == '%')
                    preTextKind = InsertKind.INS_BONUS;
                else if (currentChar == 'T')
                    preTextKind = InsertKind.INS_TEMP;
                else if ((currentChar == '+') || (currentChar == '-') || (currentChar == '/') ||
                        (currentChar == '*') || (currentChar == '(') || (currentChar == ')')) {
                    // Found previous term
                    preTerm = text.substring(index + 1);
                    break;
                }
            }

            // Start of the previous term
            preTermPos = index + 1;
        }

        // Move the insertion point as specified by the insertion type and preceding term
        String result = "";

        // Filter by the insertion text
        if ((addKind == InsertKind.INS_D) && (preTextKind == InsertKind.INS_D))
        {
            // Adding to an existing dice count
            int diceCountPos = preTerm.indexOf("d");
            String preSides = preTerm.substring(diceCountPos + 1);
            String postSides = addText.substring(addText.indexOf("d") + 1);
            // A missing die size reads as -1 on both sides, so "2d" plus "d" also merges. A
            // matching size raises the count by one whatever count the inserted text carries:
            // "1+2d6" plus "1d6" gives "1+3d6". A different size is joined with "+".
            int preSidesPerDie = !preSides.isEmpty() ? UiUtils.parseInt(preSides) : -1;
            int postSidesPerDie = !postSides.isEmpty() ? UiUtils.parseInt(postSides) : -1;

            // Same die size?
            if (postSidesPerDie == preSidesPerDie) {
                // Add to the die count
                int preDiceCount = Math.abs(UiUtils.parseInt(preTerm.substring(0, diceCountPos)));
                String newTerm = Integer.toString(preDiceCount + 1) + preTerm.substring(diceCountPos);
                result = text.substring(0, preTermPos) + newTerm;
            } else {
                // Different die sizes
                result = text + "+" + addText;
            }
        }
        else if ((addKind == InsertKind.INS_DX) && (preTextKind == InsertKind.INS_DX))
        {
            // Adding to an existing 'n' dice term
            int dxMarkerPos = preTerm.indexOf("n");
            String preSides = preTerm.substring(dxMarkerPos + 1);
            String postSides = addText.substring(addText.indexOf("n") + 1);
            int preSidesPerDie = !preSides.isEmpty() ? UiUtils.parseInt(preSides) : -1;
            int postSidesPerDie = !postSides.isEmpty() ? UiUtils.parseInt(postSides) : -1;

            // Same die size?
            if (postSidesPerDie == preSidesPerDie) {
                // Add to the die count
                int preDiceCount = Math.abs(UiUtils.parseInt(preTerm.substring(0, dxMarkerPos)));
                String newTerm = Integer.toString(preDiceCount + 1) + preTerm.substring(dxMarkerPos);
                result = text.substring(0, preTermPos) + newTerm;
            } else {
                // Different die sizes
                result = text + "+" + addText;
            }
        }
        else if ((addKind == InsertKind.INS_TEMP) && (preTextKind == InsertKind.INS_TEMP))
        {
            // Increase amount of temporary HP
            int tempBonusPos = preTerm.indexOf("T");
            // The count before 'T' goes up by one, so "2T" plus "1T" gives "3T".
            String tempBonus = Integer.toString(Math.abs(UiUtils.parseInt(preTerm.substring(0, tempBonusPos))) + 1) + preTerm.substring(tempBonusPos);
            result = text.substring(0, preTermPos) + tempBonus;
        }
        else if ((addKind == InsertKind.INS_TEMP) && (preTextKind == InsertKind.INS_OP))
        {
            // Replace the operator prior to the temp HP identifier
            result = text.substring(0, preTextPos) + "+" + addText;
        }
        else if ((addKind == InsertKind.INS_W) && (preTextKind == InsertKind.INS_W))
        {
            // Increase amount weapon damage die count
            int weaponDamagePos = preTerm.indexOf("w");
            // The weapon die count goes up by one, so "2w" plus "1w" gives "3w".
            String weaponDamage = Integer.toString(Math.abs(UiUtils.parseInt(preTerm.substring(0, weaponDamagePos))) + 1) + preTerm.substring(weaponDamagePos);
            result = text.substring(0, preTermPos) + weaponDamage;
        }
        else if ((addKind == InsertKind.INS_O) && (preTextKind == InsertKind.INS_O))
        {
            // Increase amount offhand weapon damage die count
            int oHandDamagePos = preTerm.indexOf("o");
            String oHandDamage = Integer.toString(Math.abs(UiUtils.parseInt(preTerm.substring(0, oHandDamagePos))) + 1) + preTerm.substring(oHandDamagePos);
            result = text.substring(0, preTermPos) + oHandDamage;
        }
        else if ((addKind == InsertKind.INS_OP) && (preTextKind == InsertKind.INS_OP))
        {
            // Replace the previous operator
            result = text.substring(0, preTextPos) + addText;
        }
        else if (addKind == InsertKind.INS_P_O)
        {
            // Only open a group after a value
            if ((preTextKind == InsertKind.INS_NUM) || (preTextKind == InsertKind.INS_D) || (preTextKind == InsertKind.INS_DX) ||
                    (preTextKind == InsertKind.INS_P_C)) {
                // Add x times the expression
                result = text + "*(";
            }
        }
        else if (addKind == InsertKind.INS_P_C)
        {
            // If there are any preceding open parens without matches...
            int containerDepth = 1;

            // The depth starts at 1 for the ')' being added. An unmatched '(' found while scanning
            // back brings it to 0, and the ')' is then simply appended. With no such '(', the
            // whole formula is wrapped and the typed ')' is dropped, so "1+2" becomes "(1+2)".
            for (int index = preTextPos; (index >= 0) && (containerDepth > 0); index--)
            {
                // Move backward and find the matching open paren
                char chr = text.charAt(index);
                if (chr == '(')
                    containerDepth--;
                else if (chr == ')')
                    containerDepth++;
            }

            // No opener anywhere, so wrap the whole formula
            if (containerDepth > 0)
            {
                result = "(" + text + ")";
            }
        }
        else if (preTextKind == InsertKind.INS_NUM)
        {
            // Use the number as the count for the new term
            if ((addKind == InsertKind.INS_D) || (addKind == InsertKind.INS_DX) || (addKind == InsertKind.INS_W)
                    || (addKind == InsertKind.INS_O) || (addKind == InsertKind.INS_TEMP))
            {
                // The first character of the inserted text, read as its count, is dropped so the
                // number already typed becomes the count: "3" plus "1d6" gives "3d6". This assumes
                // a one-character count.
                result = text + addText.substring(1);
            }
        }
        else if (preTextKind == InsertKind.INS_D)
        {
            // Anything but an operator starts a new term
            if (addKind != InsertKind.INS_OP)
                result = text + "+" + addText;
        }
        else if (preTextKind == InsertKind.INS_DX)
        {
            // Die size after the 'n', if any
            int dxMarkerPos = preTerm.indexOf("n");
            // The die size is 0 when nothing follows the 'n'.
            int dxSidesPerDie = (preTerm.length() == dxMarkerPos + 1) ? 0 : UiUtils.parseInt(preTerm.substring(dxMarkerPos + 1));

            // Append a new string
            if (addKind == InsertKind.INS_D)
            {
                // An 'n' term without a size takes the size of the inserted dice and keeps its own
                // count, so "2n" plus "1d8" gives "2d8".
                if (dxSidesPerDie == 0) {
                    // Use the new die size with the existing count
                    int sidesPerDie = UiUtils.parseInt(addText.substring(addText.indexOf("d") + 1));
                    int dxDiceCount = Math.abs(UiUtils.parseInt(preTerm.substring(0, dxMarkerPos)));
                    result = text.substring(0, preTermPos) +
                            Integer.toString(dxDiceCount) + "d" + Integer.toString(sidesPerDie);
                } else {
                    result = text + "+" + addText;
                }
            } else if (addKind == InsertKind.INS_OP) {
                if (dxSidesPerDie == 0) {
                    result = text + addText;
                }
            }
            else if (addKind == InsertKind.INS_NUM)
            {
                // Nothing to do here
            }
            else
            {
                result = text + "+" + addText;
            }
        }
        else if ((preTextKind == InsertKind.INS_W) || (preTextKind == InsertKind.INS_O) || (preTextKind == InsertKind.INS_BONUS)
                || (preTextKind == InsertKind.INS_TEMP))
        {
            // Check violation
            if (addKind != InsertKind.INS_OP)
            {
                // Append a new string
                result = text + "+" + addText;
            }
        }
        else if (preTextKind == InsertKind.INS_P_C)
        {
            // After a closing parenthesis, a number, dice term or new group multiplies the group,
            // so "(1+2)" plus "3" gives "(1+2)*3"; operators and other terms are appended as they
            // are.
            if ((addKind == InsertKind.INS_NUM) || (addKind == InsertKind.INS_D) || (addKind == InsertKind.INS_DX) || (addKind == InsertKind.INS_P_O))
            {
                // Add x times the expression
                result = text + "*" + addText;
            }
        }

        // Did something?
        if (result.length() == 0) result = text + addText;

        // A '(' after a number, dice term or ')' becomes "*(" regardless of the inserted text.
        // Branches that build nothing fall back to a plain append: "2+" plus "(" gives "2+(", and
        // "3" plus "5" gives "35".
        text = result;
    }

    public void setText(String value)
    {
        text = value;
    }

    // STRING OPERATIONS

    @Override
    public String toString()
    {
        return text;
    }

}

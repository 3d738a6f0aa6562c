/*
 * Recognises rule text of the form NAME(expression) and splits it into a rule type and its trimmed
 * expression. Each constant builds a case-insensitive pattern in its constructor.
 * parseTypeAndExpression tries the constants in declaration order and takes the first match.
 */
package com.evlarix.daldb;

import com.evlarix.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum ValidationRuleType {
    BOOLEX,
    REGEX,
    CHOICE_OTHER,   // request free-text for '.*'
    CHOICE,
    RANGE(),
    LERANGE(),
    RERANGE(),
    BERANGE(),
    ELAPSED_DAYS(),
    DATE(),
    TEXT,
    CALC(true);

    /**
     * A compile-time constant, so the enum constructors can read it while the constants are still
     * being built; it allows spaces before the parenthesis, e.g. "calc (a+b)".
     */
    public static final String CALC_PATTERN_STRING = "^CALC *\\((.*)\\)$";
    
    public final Pattern pattern;
    public final int expressionGroupIndex;
    
    private ValidationRuleType() {
        this(false);
    }
    
    private ValidationRuleType(boolean computed) {
        Pattern p;
        if (computed) {
            p = Pattern.compile(CALC_PATTERN_STRING, Pattern.CASE_INSENSITIVE);
            expressionGroupIndex = 1;
        } else {
            // Matches CHOICE text whose list ends in "|.*", e.g. "CHOICE(a|b|.*)"; because it is
            // declared before CHOICE, it wins that text in parseTypeAndExpression.
            if ("CHOICE_OTHER".equals(this.name())) {
                expressionGroupIndex = 1;
                p = Pattern.compile( "^" + Pattern.quote("CHOICE") + "\\((.*\\|\\.\\*)\\)$",
                        Pattern.CASE_INSENSITIVE);
            } else {
                expressionGroupIndex = 1;
                p = Pattern.compile( "^" + Pattern.quote(this.name()) + "\\((.*)\\)$",
                        Pattern.CASE_INSENSITIVE);
            }
        }
        pattern = p;
    }

    /**
     * Returns null for null or unmatched text. E.g. "range( 1..5 )" fails the earlier patterns,
     * then matches RANGE, and the captured " 1..5 " is trimmed to "1..5".
     */
    public static Pair<ValidationRuleType,String> parseTypeAndExpression(String ruleText) {
        Pair<ValidationRuleType,String> result = null;
        if (ruleText != null) {
            for (ValidationRuleType vrt : values()) {
                Matcher m = vrt.pattern.matcher(ruleText);
                if (m.matches()) {
                    String expression = m.group(vrt.expressionGroupIndex).trim();
                    result = new Pair<ValidationRuleType, String>(vrt, expression);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * ELAPSED_DAYS and DATE count as range types alongside the four RANGE variants.
     */
    public boolean isRange() {
        switch (this) {
        case ELAPSED_DAYS:
        case RANGE:
        case LERANGE:
        case RERANGE:
        case BERANGE: 
        case DATE:
            return true;
            
        default:
            return false;
        }
    }

}

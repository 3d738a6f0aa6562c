/*
 * Fills named tokens in a template string, written as ${name} or $name, with values from a map.
 * For SQL use, String values can optionally be passed through StringUtil.doubleUpSingleQuote.
 * Builder collects values and calls replaceTokens, which fails with the sorted names of all
 * missing values instead of leaving tokens in place. A callback variant streams the text split at
 * each token.
 */
package com.evlarix.kdsmart.util;

import com.evlarix.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections15.Closure;

public class StringTemplate {

    /**
     * Builders made with a forSQL flag set that flag on the template itself, so it also affects
     * other builders sharing that template.
     */
    static public class Builder {
        private final StringTemplate template;
        private final Map<String,Object>tokenValues = new HashMap<>();

        public Builder(String t, boolean forSQL) {
            template = new StringTemplate(t);
            template.setDoubleUpSingleQuotesForStrings(forSQL);
        }
        public Builder(StringTemplate st) {
            template = st;
        }
        public Builder(StringTemplate st, boolean forSQL) {
            template = st;
            template.setDoubleUpSingleQuotesForStrings(forSQL);
        }

        /**
         * Stores value.toString(), so the value counts as a String and gets quote handling in SQL
         * mode. A null value throws here.
         */
        public Builder replace(String token, Object value) {
            tokenValues.put(token,  value.toString());
            return this;
        }

		/**
		 * Values are stored as given, so non-String values are written with toString and skip
		 * quote handling.
		 */
		public Builder replace(Map<String, ?> map) {
			for (String token : map.keySet()) {
				tokenValues.put(token, map.get(token));
			}
			return this;
		}

		public String build() {
            return template.replaceTokens(tokenValues);
        }
    }

    static public Builder buildString(String template) {
        return new Builder(template, false);
    }
    static public Builder buildSql(String template) {
        return new Builder(template, true);
    }

    private boolean doubleUpSingleQuotesForStrings = false;

    private final String template;
    private final Pattern pattern;

    public StringTemplate(String template) {
        this.template = template;
        // Tokens are either ${name} or $name
        this.pattern = Pattern.compile("\\$\\{(\\w*)\\}|\\$([+a-z]\\w*)");
    }

    public Builder build() {
        return new Builder(this);
    }
    public Builder build(boolean forSQL) {
        return new Builder(this, forSQL);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + template;
    }

    /**
     * Each distinct name is returned once; the order is not kept.
     */
    public Set<String> getTokens() {
        Set<String> result = new HashSet<>();
        Matcher m = pattern.matcher(template);
        while (m.find()) {
            String p = m.group(1);
            if (p == null) {
                p = m.group(2);
            }
            result.add(p);
        }
        return result;
    }

    public void setDoubleUpSingleQuotesForStrings(boolean b) {
        doubleUpSingleQuotesForStrings = b;
    }

    public String replaceTokens(Map<String,?> tokenValues) {
        Set<String> missing=null;
        Matcher m = pattern.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String p = m.group(1);
            if (p == null) {
                p = m.group(2);
            }
            // For example, "Hi ${who}" with who=Bob gives "Hi Bob"; in SQL mode a String value is
            // first run through StringUtil.doubleUpSingleQuote.
            Object v = tokenValues.get(p);
            if (v==null) {
                if (missing==null) {
                    missing = new TreeSet<>();
                }
                missing.add(p);
            }
            else if (v instanceof String && doubleUpSingleQuotesForStrings) {
                m.appendReplacement(sb, Matcher.quoteReplacement(StringUtil.doubleUpSingleQuote(v.toString())));
            }
            else {
                // quoteReplacement stops '$' and '\' in values from being read as group references
                // by appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(v.toString()));
            }
        }
        // All missing names are gathered first, sorted by the TreeSet, and reported together
        // before any output is returned.
        if (missing!=null) {
            throw new RuntimeException("Missing value(s) for '" + StringUtil.join("','", missing)+ "'");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Builds a one-entry map, so any other token in the template makes replaceTokens throw.
     */
    public String replaceToken(final String token, final Object value) {
        Map<String,Object>tokenValues = new HashMap<>();
        tokenValues.put(token, value);
        return replaceTokens(tokenValues);
    }

    /**
     * Calls the writer with a pair of the text since the previous token and the token name. For
     * example, "a$x b" gives ("a","x") and then (" b", null). A template with no tokens gives one
     * call with the whole template.
     */
    public void replaceTokens(Closure<Pair<String,String>> tokenWriter) throws TokenWriteException {
        Matcher m = pattern.matcher(template);
        int startPos = 0;
        while (m.find()) {
            String token = m.group(1);
            if (token == null) {
                token = m.group(2);
            }
            String prefix = template.substring(startPos, m.start());
            tokenWriter.execute(new Pair<String , String>(prefix, token));
            startPos = m.end();
        }
        // The final call carries the remaining text with a null token
        tokenWriter.execute(new Pair<String,String>((startPos==0 ? template : template.substring(startPos)),null));
    }
}

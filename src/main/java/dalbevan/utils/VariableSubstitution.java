/*
 * Expands ${name} markers from a map in one left-to-right pass; replacement text is appended
 * without being scanned again.
 */
package dalbevan.utils;

import java.util.Map;

/**
 * Replaces variables written <code>${name}</code> in a value.
 */
public class VariableSubstitution {

    /**
     * Replaces each <code>${name}</code> in a value by the environment's value
     * for <code>name</code>. A name the environment lacks stays as written.
     *
     * @param environment the variables.
     * @param value the value to substitute.
     * @return the value with its variables replaced.
     */
    public String replaceVars (Map environment, String value) {
        StringBuffer result = new StringBuffer ();
        int from = 0;
        int start;

        while ((start = value.indexOf ("${", from)) >= 0) {
            int end = value.indexOf ('}', start + 2);
            // An opening ${ with no closing brace ends the scan, and the rest, marker included, is
            // copied unchanged: "a${x}b${y" with x=1 gives "a1b${y".
            if (end < 0)
                break;
            Object var = environment.get (value.substring (start + 2, end));
            result.append (value.substring (from, start));
            result.append (var != null ? var : value.substring (start, end + 1));
            from = end + 1;
        }
        result.append (value.substring (from));
        return result.toString();
    }
}

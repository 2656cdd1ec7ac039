/*
 * Checks VariableParser.resolve, which replaces each %{n} with the n-th of the given arguments.
 */
package com.zenlatix.ds.common.script.runner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VariableParserTest {

    private static final String[] ARGS = { "a", "b" };

    @Test
    public void replacesEachPlaceholder() {
        assertEquals("ab", VariableParser.resolve("%{0}%{1}", ARGS));
        assertEquals("a{1}", VariableParser.resolve("%{0}{1}", ARGS));
        assertEquals("run a, b.", VariableParser.resolve("run %{0}, %{1}.", ARGS));
        // An index past the end of the arguments resolves to empty text.
        assertEquals("x", VariableParser.resolve("x%{2}", ARGS));
    }

    @Test
    public void doubledPercentEscapesAPlaceholder() {
        // The %% before {1} yields a literal %{1} with no substitution.
        assertEquals("pa%{1}", VariableParser.resolve("p%{0}%%{1}", ARGS));
        assertEquals("%a", VariableParser.resolve("%%%{0}", ARGS));
        // A % that is not followed by { stays as it is.
        assertEquals("5% off", VariableParser.resolve("5% off", ARGS));
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyNameIsRejected() {
        VariableParser.resolve("a%{}", ARGS);
    }

}

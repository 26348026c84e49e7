/*
 * Tests Arguments parsing in-process: the constructor sorts the tokens into a stage, and
 * checkArguments validates that stage's options and throws ArgumentsException with a message
 * naming the option at fault.
 */
package com.amazon.dmt;

import com.amazon.dmt.exception.ArgumentsException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ArgumentsTest {

    @Test
    void importTakesItsKeyAndValue() throws ArgumentsException {
        // The key name agentName maps to KEY.AGENT_NAME.
        Arguments arguments = new Arguments("settings.properties", "-import", "-key", "agentName", "-value", "x");
        arguments.checkArguments();
        assertTrue(arguments.isImportStage());
        assertEquals("settings.properties", arguments.getSettingsFile());
        assertEquals(Arguments.KEY.AGENT_NAME, arguments.getParameterKey());
        assertEquals("x", arguments.getParameterValue());
    }

    @Test
    void importWithoutValueNamesTheValueOption() {
        Arguments arguments = new Arguments("settings.properties", "-import", "-key", "agentName");
        ArgumentsException ex = assertThrows(ArgumentsException.class, arguments::checkArguments);
        assertEquals("-value", ex.getMessage());
    }

    @Test
    void unknownImportKeyIsRefusedBeforeTheValue() {
        // The key is checked before the value; the message names both spellings, -key and
        // -parameter, that the import accepts.
        Arguments arguments = new Arguments("s.properties", "-import", "-key", "nope", "-value", "x");
        ArgumentsException ex = assertThrows(ArgumentsException.class, arguments::checkArguments);
        assertEquals("-key | -parameter", ex.getMessage());
    }

    @Test
    void showParameterWithoutNameAndStrayTokens() {
        // A missing parameter name is caught only by checkArguments, while a stray token or -help
        // already sets the stage in the constructor, and -help needs no settings file.
        assertThrows(ArgumentsException.class, () -> new Arguments("s.properties", "-showparameter").checkArguments());
        assertTrue(new Arguments("s.properties", "stray").isErrorStage());
        assertTrue(new Arguments("-help").isHelpStage());
    }
}

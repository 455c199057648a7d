/*
 * Checks the exit codes of Main.run: usage for no arguments or an unknown option, OK for
 * --version.
 */
package io.lorlato.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MainTest {
    @Test
    void exitCodes() {
        assertEquals(Main.USAGE, Main.run());
        assertEquals(Main.USAGE, Main.run("--no-such-option"));
        assertEquals(Main.OK, Main.run("--version"));
    }
}

/*
 * Checks that ProcessExecutor.dump raises its flag for output lines matching an error pattern,
 * unless they also match an ignore pattern.
 */
package com.zoho.postgres.process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessExecutorTest {

    private static final Logger LOGGER = Logger.getLogger(ProcessExecutorTest.class.getName());

    @Test
    void flagsErrorLinesThatAreNotIgnored() throws Exception {
        // The only error line here carries already exists, so the flag must stay false.
        assertFalse(errorFlag("echo", "\"ERROR:  role postgres already exists\"", "|", "cat"));
        //An element with white space reaches the shell as one word
        assertTrue(errorFlag("echo", "\"ERROR:  role postgres already exists\"", "|", "cat", ";", "sh", "-c", "echo pg_dump: error: connection refused >&2"));
    }

    /**
     * Runs the command with its output, errors and process events logged to one logger. It scans
     * the output for error: and fatal: while ignoring already exists, and expects exit status 0.
     */
    private static boolean errorFlag(String... command) throws Exception {
        AtomicBoolean errorFlag = new AtomicBoolean();
        try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(new ArrayList<>(Arrays.asList(command)))
                .setInputStreamLogger(LOGGER).setErrorStreamLogger(LOGGER).setProcessLogger(LOGGER).build()) {
            Process process = processExecutor.execute();
            processExecutor.dump(Arrays.asList("error:", "fatal:"), Arrays.asList("already exists"), errorFlag);
            assertEquals(0, process.waitFor());
        }
        return errorFlag.get();
    }
}

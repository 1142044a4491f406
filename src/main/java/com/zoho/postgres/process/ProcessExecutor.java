/*
 * Built through Builder and then used in order: execute starts the process, dump drains its
 * output, close kills it if still alive and deletes any temporary script. execute joins the
 * arguments into a single line, quoting those that contain whitespace, and hands it to cmd /c or
 * sh either inline or through a temporary script file. dump reads stdout on the calling thread and
 * stderr on a second thread, logging every line and setting a shared flag when a line matches an
 * error phrase and none of the ignore phrases.
 */
package com.zoho.postgres.process;

import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

// Runs a command list as one command line of the platform's shell, so that pipes, chains and quotes in it work
public class ProcessExecutor implements AutoCloseable {

    /**
     * Arguments are joined in the order given; a value already wrapped in matching double or
     * single quotes is passed as is.
     */
    private final List<String> command;
    private final Properties environmentProps;
    private final Logger inputStreamLogger;
    private final Logger errorStreamLogger;
    private final Logger processLogger;
    private final boolean writeToFile;
    /**
     * Set only when execute runs in file mode; close deletes it.
     */
    private Path scriptFile;
    /**
     * Null until execute runs; calling dump before execute throws NullPointerException.
     */
    private Process process;

    private ProcessExecutor(Builder builder) {
        this.command = builder.command;
        this.environmentProps = builder.environmentProps;
        this.inputStreamLogger = builder.inputStreamLogger;
        this.errorStreamLogger = builder.errorStreamLogger;
        this.processLogger = builder.processLogger;
        this.writeToFile = builder.writeToFile;
    }

    public Process execute() throws IOException {
        StringJoiner commandLine = new StringJoiner(" ");
        for (String value : command) {
            // A value counts as quoted only if it is longer than one character and starts and ends
            // with the same kind of quote; (?s) lets .* run across line breaks so whitespace
            // anywhere in a multi-line value is found.
            boolean quoted = value.length() > 1 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"));
            if (quoted || !value.matches("(?s).*\\s.*")) {
                commandLine.add(value);
            } else if (OSCheckUtil.isWindows()) {
                commandLine.add("\"" + value + "\"");
            } else {
                // For sh, single quotes keep everything literal and each inner quote becomes '\''
                // (close, escaped quote, reopen): my file's becomes 'my file'\''s'.
                commandLine.add("'" + value.replace("'", "'\\''") + "'");
            }
        }
        processLogger.log(Level.INFO, "Executing command :: {0}", commandLine);
        List<String> shellCommand;
        // File mode writes the line into a temporary .sh or .bat and runs that script, and the
        // file stays until close.
        if (writeToFile) {
            scriptFile = Files.createTempFile("pgupgrade", OSCheckUtil.isWindows() ? ".bat" : ".sh");
            Files.write(scriptFile, commandLine.toString().getBytes(StandardCharsets.UTF_8));
            shellCommand = OSCheckUtil.isWindows() ? Arrays.asList("cmd", "/c", scriptFile.toString()) : Arrays.asList("sh", scriptFile.toString());
        } else {
            // -f turns off sh filename globbing, so * or ? in arguments reach the program
            // literally.
            shellCommand = OSCheckUtil.isWindows() ? Arrays.asList("cmd", "/c", commandLine.toString()) : Arrays.asList("sh", "-f", "-c", commandLine.toString());
        }
        ProcessBuilder processBuilder = new ProcessBuilder(shellCommand);
        // Entries are added on top of the environment the child inherits from the JVM, replacing
        // variables of the same name.
        environmentProps.stringPropertyNames().forEach(key -> processBuilder.environment().put(key, environmentProps.getProperty(key)));
        process = processBuilder.start();
        return process;
    }

    public void dump(List<String> errMsg, List<String> ignoreMsg, AtomicBoolean errorFlag) throws IOException, InterruptedException {
        // The one-element array carries an IOException out of the lambda, which can neither throw
        // it nor assign a local variable.
        IOException[] errorStreamFailure = new IOException[1];
        // stderr is read on its own thread while stdout is read here, so neither pipe can fill and
        // block the child; join waits for stderr to end before any failure from it is rethrown.
        Thread errorStreamReader = new Thread(() -> {
            try {
                readLines(process.getErrorStream(), errorStreamLogger, errMsg, ignoreMsg, errorFlag);
            } catch (IOException ex) {
                errorStreamFailure[0] = ex;
            }
        });
        errorStreamReader.start();
        readLines(process.getInputStream(), inputStreamLogger, errMsg, ignoreMsg, errorFlag);
        errorStreamReader.join();
        if (errorStreamFailure[0] != null) {
            throw errorStreamFailure[0];
        }
    }

    /**
     * Each line is logged, then lowercased and compared with both lists: the flag is set when the
     * line contains some errMsg phrase and no ignoreMsg phrase, so with errMsg error and ignoreMsg
     * already exists, ERROR: relation x already exists leaves it alone while ERROR: out of memory
     * sets it; the flag is never cleared and both reader threads share it.
     */
    private static void readLines(InputStream stream, Logger logger, List<String> errMsg, List<String> ignoreMsg, AtomicBoolean errorFlag) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.log(Level.INFO, line);
                String lowerCaseLine = line.toLowerCase(Locale.ENGLISH);
                if (errMsg.stream().anyMatch(msg -> lowerCaseLine.contains(msg.toLowerCase(Locale.ENGLISH)))
                        && ignoreMsg.stream().noneMatch(msg -> lowerCaseLine.contains(msg.toLowerCase(Locale.ENGLISH)))) {
                    errorFlag.set(true);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Only a child that is still running is killed; a finished one is left alone.
        if (process != null && process.isAlive()) {
            process.destroyForcibly();
        }
        if (scriptFile != null) {
            Files.deleteIfExists(scriptFile);
        }
    }

    /**
     * Only the command is required, and the environment defaults to empty; the three loggers have
     * no default and execute and dump call them, so each must be set before use.
     */
    public static class Builder {

        private final List<String> command;
        private Properties environmentProps = new Properties();
        private Logger inputStreamLogger;
        private Logger errorStreamLogger;
        private Logger processLogger;
        private boolean writeToFile;

        public Builder(List<String> command) {
            this.command = command;
        }

        public Builder setEnvironmentProps(Properties environmentProps) {
            this.environmentProps = environmentProps;
            return this;
        }

        public Builder setInputStreamLogger(Logger inputStreamLogger) {
            this.inputStreamLogger = inputStreamLogger;
            return this;
        }

        public Builder setErrorStreamLogger(Logger errorStreamLogger) {
            this.errorStreamLogger = errorStreamLogger;
            return this;
        }

        public Builder setProcessLogger(Logger processLogger) {
            this.processLogger = processLogger;
            return this;
        }

        /**
         * Makes execute run the command line from a temporary script file instead of passing it
         * inline.
         */
        public Builder writeToFile() {
            this.writeToFile = true;
            return this;
        }

        public ProcessExecutor build() {
            return new ProcessExecutor(this);
        }
    }
}

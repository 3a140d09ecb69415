/*
 * One shared instance sends plain lines to slf4j and appends them to eua.log, while logToFile
 * overwrites a named file in the same logs folder. Errors given with a code are also stored as
 * messages, which hasErrors and getMessages read. The instance lock guards file writes, the
 * message list and the write flag. Any write failure is logged at debug level and swallowed, so
 * logging never throws to the caller.
 */
package lorlerix.analysis.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.MessagesEntry;
import unnamed.MetadataJsonWriter;

/**
 * The analysis log. Lines go to eua.log in a logs folder of their own under the lorlerix folder
 * (java.io.tmpdir/lorlerix), beside the files that logToFile writes; errors with a code are kept
 * as messages for the run's result.
 */
public final class ViaLogger {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final ViaLogger INSTANCE = new ViaLogger();

    private static final Logger logger = LoggerFactory.getLogger(ViaLogger.class);
    private static final MetadataJsonWriter jsonWriter = new MetadataJsonWriter();

    /**
     * Resolved once, from java.io.tmpdir as it stands when the class loads.
     */
    private final Path lorlerixPath = Paths.get(System.getProperty("java.io.tmpdir"), "lorlerix");
    private final Path filename = lorlerixPath.resolve("logs").resolve("eua.log");
    private final List<MessagesEntry> messages = new ArrayList<>();
    /**
     * Only logToFile reads this flag; the log, warn and error methods append to eua.log
     * regardless.
     */
    private boolean shouldWriteToFile = true;

    private ViaLogger() {
    }

    public static ViaLogger getInstance() {
        return INSTANCE;
    }

    public Path getLorlerixPath() {
        return lorlerixPath;
    }

    public Path getFilename() {
        return filename;
    }

    public synchronized void setShouldWriteToFile(boolean shouldWriteToFile) {
        this.shouldWriteToFile = shouldWriteToFile;
    }

    public void log(String message) {
        logger.debug(message);
        // Passing eua.log's own name sends each line through the same write path as named files,
        // with a line separator added.
        log(message + System.lineSeparator(), filename.getFileName().toString());
    }

    /**
     * Appends the text to the named file in the logs folder.
     */
    public synchronized void log(String message, String fileName) {
        // APPEND together with CREATE in write makes the file on first use and then lets it grow.
        write(fileName, message, StandardOpenOption.APPEND);
    }

    public void debug(String message) {
        log("[debug] " + message);
    }

    public void warn(String message) {
        logger.warn(message);
        log("[warn] " + message);
    }

    public void error(String message) {
        logger.error(message);
        log("[error] " + message);
    }

    public void error(String message, Throwable throwable) {
        // The stack trace follows the message on a new line, all as one error entry.
        error(message + System.lineSeparator() + ExceptionUtils.getStackTrace(throwable));
    }

    /**
     * Reports an error under its code; the message and details make the reported text.
     */
    public void error(MessageCode code, String message, Object... details) {
        // Details are turned to text with String.valueOf, so a null shows as "null"; for example
        // "Bad jar" with details "a.jar" and null gives "Bad jar a.jar null", and with no details
        // the trailing space is trimmed.
        String text = (message + " " + String.join(" ", Arrays.stream(details).map(String::valueOf).toArray(String[]::new))).trim();
        // The lock covers only the list update; the error call after it takes the lock again
        // inside log.
        synchronized (this) {
            messages.add(new MessagesEntry(code, text, true));
        }
        error("[" + code + "] " + text);
    }

    public void safeLogInfo(Object object, String prefix) {
        String text;
        try {
            // An object's toString may throw; the exception's own text then stands in, wrapped in
            // angle brackets.
            text = String.valueOf(object);
        } catch (RuntimeException e) {
            text = "<" + e + ">";
        }
        log(prefix + text);
    }

    public void logToFile(Object object, String fileName) {
        logToFile(object, fileName, jsonWriter);
    }

    /**
     * Writes the object, through the writer, to the named file in the logs folder; strings are
     * written as they are.
     */
    public synchronized void logToFile(Object object, String fileName, MetadataJsonWriter writer) {
        // When disabled, nothing is written and nothing is logged about it.
        if (!shouldWriteToFile) {
            return;
        }
        try {
            // TRUNCATE_EXISTING replaces any earlier content; an exception from the JSON writer is
            // caught and logged at debug level.
            write(fileName, object instanceof String ? (String) object : writer.write(object), StandardOpenOption.TRUNCATE_EXISTING);
        } catch (RuntimeException e) {
            logger.debug("Could not write {}: {}", fileName, e.toString());
        }
    }

    public synchronized boolean hasErrors() {
        // Only coded errors add messages; plain error(String) calls leave this unchanged.
        return messages.stream().anyMatch(MessagesEntry::isError);
    }

    public synchronized Collection<MessagesEntry> getMessages() {
        // A copy, so callers can iterate while other threads keep adding.
        return new ArrayList<>(messages);
    }

    private void write(String fileName, String text, StandardOpenOption mode) {
        // resolveSibling places the named file in the logs folder beside eua.log.
        Path file = filename.resolveSibling(fileName);
        try {
            // Runs on every write, so a logs folder that has been deleted is made again.
            Files.createDirectories(file.getParent());
            Files.write(file, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
        } catch (IOException e) {
            logger.debug("Could not write {}: {}", file, e.toString());
        }
    }
}

/*
 * Adapts plexus unarchiver logging to the shared ViaLogger. Every level-specific method formats
 * the message the same way through logMessage, and the result is written to "unarchiver.log".
 * Child loggers are this same instance, so all unarchiver output goes to one file.
 */
package unnamed;

import org.codehaus.plexus.logging.AbstractLogger;
import org.codehaus.plexus.logging.Logger;

final class UnarchiverLogger extends AbstractLogger {
	public UnarchiverLogger() {
		// At the debug threshold, messages of every level pass.
		super(Logger.LEVEL_DEBUG, "unarchiver-logger");
	}

	public void debug(String message, Throwable throwable) {
		logMessage("debug", message, throwable);
	}

	private static void logMessage(String level, String message, Throwable throwable) {
		StringBuilder sb = new StringBuilder();
		// The level is prefixed with no space, and any throwable is appended as its string form,
		// e.g. "[warn]bad entryjava.io.IOException: x" followed by a newline.
		sb.append("[").append(level).append("]");
		sb.append(message);
		if (throwable != null) {
			sb.append(throwable);
		}

		sb.append("\n");
		ArchiveUtils.logger.log(sb.toString(), "unarchiver.log");
	}

	public void info(String message, Throwable throwable) {
		logMessage("info", message, throwable);
	}

	public void warn(String message, Throwable throwable) {
		logMessage("warn", message, throwable);
	}

	public void error(String message, Throwable throwable) {
		logMessage("error", message, throwable);
	}

	public void fatalError(String message, Throwable throwable) {
		logMessage("fatalError", message, throwable);
	}

	/**
	 * No separate child is created; the same instance serves every name.
	 */
	public Logger getChildLogger(String name) {
		return this;
	}
}

/*
 * Wraps java.util.logging: each instance writes debug lines to the logger named after a class, and
 * the static syslogInfo writes to the shared "syslog" logger. Both prefix the log code and format
 * the message only when the level is enabled.
 */
package de.vw.exam.server.shared.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jdt.annotation.NonNull;

public class ExamLogger {

	private static final Logger SYSLOG = Logger.getLogger("syslog");

	private final Logger logger;

	private ExamLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Creates a new wrapper on each call; Logger.getLogger hands back the same underlying logger
	 * for the same name.
	 */
	public static @NonNull ExamLogger getLogger(Class<?> clazz) {
		return new ExamLogger(Logger.getLogger(clazz.getName()));
	}

	public void debug(ILogCode code, String format, Object... args) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(code + ": " + String.format(format, args));
		}
	}

	public static void syslogInfo(ILogCode code, String format, Object... args) {
		if (SYSLOG.isLoggable(Level.INFO)) {
			SYSLOG.info(code + ": " + String.format(format, args));
		}
	}
}

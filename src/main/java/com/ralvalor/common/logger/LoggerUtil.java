package com.ralvalor.common.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static logging front for the library; formats take slf4j's {} placeholders and a trailing
 * exception is logged with its stack trace.
 */
public class LoggerUtil {

    private static final Logger logger = LoggerFactory.getLogger("com.ralvalor.mcm");

    public static void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public static void info(String format, Object... args) {
        logger.info(format, args);
    }

    public static void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public static void error(String format, Object... args) {
        logger.error(format, args);
    }
}

/*
 * Wraps an SLF4J logger named after one class and passes each message and argument array straight
 * through to the info or error level.
 */
package com.renvenor.common;

import org.slf4j.LoggerFactory;

/**
 * Logs through SLF4J; messages take {} placeholders, filled from the arguments in order.
 */
public class Logger {

    private final org.slf4j.Logger delegate;

    public Logger(Class<?> type) {
        delegate = LoggerFactory.getLogger(type);
    }

    public void info(String message, Object[] arguments) {
        delegate.info(message, arguments);
    }

    public void error(String message, Object[] arguments) {
        delegate.error(message, arguments);
    }
}

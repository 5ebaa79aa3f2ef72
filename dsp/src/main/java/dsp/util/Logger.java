/*
 * Sends all library messages to one java.util.logging logger named dsp, with each entry point
 * fixing a level from FINE up to SEVERE; handlers and filtering come from the logging
 * configuration.
 */
package dsp.util;

import java.util.logging.Level;

/**
 * The library's log, over java.util.logging. There is no GUI, so the GUI warnings are logged as
 * warnings.
 */
public final class Logger {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("dsp");

    private Logger() {
    }

    public static void log(String message) {
        LOG.info(message);
    }

    public static void log(Throwable t) {
        // String.valueOf turns a null message into the text "null", and passing the throwable
        // keeps its stack trace in the record.
        LOG.log(Level.INFO, String.valueOf(t.getMessage()), t);
    }

    public static void logDebug(String message) {
        // FINE is below the default INFO threshold, so these messages appear only when the logging
        // level is lowered.
        LOG.fine(message);
    }

    public static void logSevere(String message) {
        LOG.severe(message);
    }

    public static void logSevere(Throwable t) {
        LOG.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
    }

    public static void logToGuiWarn(String message) {
        LOG.warning(message);
    }

    public static void logToGuiWarn(Throwable t) {
        LOG.log(Level.WARNING, String.valueOf(t.getMessage()), t);
    }
}

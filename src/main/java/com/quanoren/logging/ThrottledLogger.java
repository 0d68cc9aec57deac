package com.quanoren.logging;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger that throttles repeated stack traces of throwables logged at the WARNING and SEVERE levels.
 */
public class ThrottledLogger extends Logger {

    /**
     * Time after which throttling data is dropped from the cache.
     */
    private static final int CACHE_EXPIRE_TIME_SECONDS = 30;
    /**
     * Entries are keyed by a class-and-stack hash, expire 30 seconds after write, and are capped
     * at 1000 keys. Unknown keys are loaded with a -1 entry meaning never logged.
     */
    private static final LoadingCache<Integer, ThrottleEntry> throttleCache = CacheBuilder.newBuilder().expireAfterWrite(CACHE_EXPIRE_TIME_SECONDS, TimeUnit.SECONDS).maximumSize(1000L).build(new CacheLoader<Integer, ThrottleEntry>() {
        @Override
        public ThrottleEntry load(Integer key) {
            return new ThrottleEntry(-1);
        }
    });

    /**
     * Helper method to get a logger for the calling class, named after that class.
     *
     * @return A logger for the calling class.
     */
    public static ThrottledLogger forCallingClass() {
        synchronized (Logger.class) {
            // Index 1 of the new stack is the method that called forCallingClass. The cast fails
            // if a plain Logger is already registered under that name.
            return (ThrottledLogger) getOrCreate(new Exception().getStackTrace()[1].getClassName());
        }
    }

    /**
     * Creates a new logger with the given name. If a logger with that name already exists, this method will return the existing logger instance and its
     * configuration.
     *
     * @param name a name for the logger. This should be a fully qualified class name, or a hierarchical dot-separated name.
     * @return a logger.
     */
    public static Logger getOrCreate(String name) {

        // Lookup and add are done under the Logger class lock so that two threads cannot both
        // create a logger for the same name.
        synchronized (Logger.class) {
            LogManager manager = LogManager.getLogManager();
            Logger log = manager.getLogger(name);
            if (log == null) {
                manager.addLogger(new ThrottledLogger(name));

                // The logger is read back from the manager because addLogger returns false when
                // another logger already won, and the registered instance is the one to return.
                return manager.getLogger(name);
            }
            return log;
        }
    }

    /**
     * Create a new logger with the given name.
     *
     * @param name Name for the logger
     */
    public ThrottledLogger(String name) {
        super(name, null);
    }

    /**
     * Log a message without explicit source class and method.
     *
     * @param e Throwable to attach, or null
     * @param message Message to be logged
     * @param msgArgs Message parameters, or null
     * @param level Logging level
     */
    private void logAt(Throwable e, String message, Object[] msgArgs, Level level) {
        doLog(e, message, msgArgs, null, null, level);
    }

    /**
     * Check to see if we should print this throwable or not. At the WARNING and SEVERE levels, a throwable with the same class and stack that was seen
     * less than a second ago is dropped, and a later repeat has its stack trace replaced by a short marker.
     *
     * @param t Throwable to be logged
     * @param level Logging level
     * @param rec Record the throwable is attached to
     * @return True if the record should be logged.
     */
    private boolean shouldLogThrowable(Throwable t, Level level, LogRecord rec) {
        boolean ok = true;

        if (level == Level.WARNING || level == Level.SEVERE) {
            StackTraceElement[] stack = t.getStackTrace();
            // Equal class names and equal stacks give the same key. Hash collisions between
            // different throwables also share one throttle entry.
            int hash = t.getClass().getName().hashCode() * 31 + Arrays.hashCode(stack);

            ThrottleEntry throttle = throttleCache.getUnchecked(hash);

            // The read-check-write on one entry is done under its lock so that concurrent loggers
            // of the same throwable do not both pass the one-second window.
            synchronized (throttle) {
                long lastLogged = throttle.getLastLogged();
                long cur = System.currentTimeMillis();
                // A fresh entry is stamped and its full trace is logged. Timing uses the wall
                // clock, so a backwards clock jump keeps cur - lastLogged under 1000 and
                // suppresses logging.
                if (throttle.getLastLogged() < 0) { // has not been logged for this before
                    throttle.setLastLogged(cur);
                } else if (cur - lastLogged < 1000L) {
                    // Repeats within one second of the last emitted copy are dropped entirely and
                    // do not refresh the timestamp.
                    ok = false;
                } else {
                    // Replace the repeated stack trace with a short marker.
                    t.setStackTrace(new StackTraceElement[] { new StackTraceElement("",
                            "TRACE SUPPRESSED! Printed above < " + CACHE_EXPIRE_TIME_SECONDS + " secs ago.", null, 0) });
                    throttle.setLastLogged(cur);
                }
            }
        }
        // The throwable is attached only when the record will be emitted.
        if (ok) {
            rec.setThrown(t);
        }
        return ok;
    }

    /**
     * Override of logging method. Ignores the request if the level is not loggable.
     */
    @Override
    public void log(Level level, String message) {
        if (!isLoggable(level)) {
            return;
        }
        logAt(null, message, null, level);
    }

    /**
     * Every record built here is a SourceLogRecord, so the source is inferred lazily unless given
     * explicitly.
     */
    public LogRecord newRecord(Level level, String msg) {
        return new SourceLogRecord(level, msg);
    }

    /**
     * Override of logging method. Ignores the request if the level is not loggable.
     */
    @Override
    public void log(Level level, String message, Object param) {
        if (!isLoggable(level)) {
            return;
        }
        logAt(null, message, new Object[] { param }, level);
    }

    /**
     * Override of logging method. Ignores the request if the level is not loggable.
     */
    @Override
    public void log(Level level, String message, Object[] msgArgs) {
        if (!isLoggable(level)) {
            return;
        }
        logAt(null, message, msgArgs, level);
    }

    @Override
    public void log(java.util.logging.Level level, String msg, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }
        logAt(thrown, msg, null, level);
    }

    @Override
    public void logp(Level level, String sourceClass, String sourceMethod, String msg) {
        if (!isLoggable(level)) {
            return;
        }
        doLog(null, msg, null, sourceClass, sourceMethod, level);
    }

    @Override
    public void logp(Level level, String sourceClass, String sourceMethod, String msg, Object param) {
        if (!isLoggable(level)) {
            return;
        }
        doLog(null, msg, new Object[] { param }, sourceClass, sourceMethod, level);
    }

    @Override
    public void logp(Level level, String sourceClass, String sourceMethod, String msg, Object[] msgArgs) {
        if (!isLoggable(level)) {
            return;
        }
        doLog(null, msg, msgArgs, sourceClass, sourceMethod, level);
    }

    @Override
    public void logp(Level level, String sourceClass, String sourceMethod, String msg, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }
        doLog(thrown, msg, null, sourceClass, sourceMethod, level);

    }

    /**
     * Sets this logger's name on the record and logs it.
     */
    protected void emit(LogRecord record) {
        emit(record, null);
    }

    /**
     * Sets this logger's name on the record and logs it. The resource bundle name is ignored.
     */
    protected void emit(LogRecord record, String resourceBundleName) {
        record.setLoggerName(this.getName());
        try {
            // The record is dispatched to handlers through Logger.log(LogRecord), which applies
            // the level and filter checks again.
            log(record);
        } catch (NullPointerException e) {
            // Fall back to stderr when logging the record fails.
            System.err.println("Attempt to log message failed: level=" + record.getLevel() + "; msg=" + record.getMessage() + " parameters:"
                    + Arrays.toString(record.getParameters()));
        }
    }

    /**
     * Actually perform a log of the message, throttling repeated throwables.
     *
     * @param e Throwable to attach, or null
     * @param msgFmt Format String for message string
     * @param msgArgs Arguments to the format string
     * @param sourceClass Name of class associated with this message. If null, it is inferred from the stack.
     * @param sourceMethod Name of method associated with this message. If null, it is inferred from the stack.
     * @param level Logging level as defined by java.util.logging.Level
     */
    private void doLog(Throwable e, String msgFmt, Object[] msgArgs, String sourceClass, String sourceMethod, Level level) {

        LogRecord record = newRecord(level, msgFmt);
        if (msgArgs != null) {
            record.setParameters(msgArgs);
        }
        // Null source names are left unset so that SourceLogRecord can infer them from the stack.
        if (sourceClass != null) {
            record.setSourceClassName(sourceClass);
        }
        if (sourceMethod != null) {
            record.setSourceMethodName(sourceMethod);
        }
        // Only records carrying a throwable go through throttling; plain messages are always
        // emitted.
        if (e != null) {
            if (shouldLogThrowable(e, level, record)) {
                emit(record);
            }
        } else {
            emit(record);
        }

    }

    /**
     * Override of logging method. Calls {@link #emit(LogRecord, String)} after checking to see if the request should be ignored.
     */
    @Override
    public void logrb(Level level, String sourceClass, String sourceMethod, String resourceBundleName, String msg) {
        if (!isLoggable(level)) {
            return;
        }

        LogRecord record = newRecord(level, msg);
        // Unlike doLog, null names are set here as well. The setters store the null but do not
        // clear the pending inference.
        record.setSourceClassName(sourceClass);
        record.setSourceMethodName(sourceMethod);
        emit(record, resourceBundleName);
    }

    /**
     * Override of logging method. Calls {@link #emit(LogRecord, String)} after checking to see if the request should be ignored.
     */
    @Override
    public void logrb(Level level, String sourceClass, String sourceMethod, String resourceBundleName, String msg, Object param) {
        if (!isLoggable(level)) {
            return;
        }

        LogRecord record = newRecord(level, msg);
        record.setSourceClassName(sourceClass);
        record.setSourceMethodName(sourceMethod);
        record.setParameters(new Object[] { param });
        emit(record, resourceBundleName);
    }

    /**
     * Override of logging method. Calls {@link #emit(LogRecord, String)} after checking to see if the request should be ignored.
     */
    @Override
    public void logrb(Level level, String sourceClass, String sourceMethod, String resourceBundleName, String msg, Object[] msgArgs) {
        if (!isLoggable(level)) {
            return;
        }

        LogRecord record = newRecord(level, msg);
        record.setSourceClassName(sourceClass);
        record.setSourceMethodName(sourceMethod);
        record.setParameters(msgArgs);
        emit(record, resourceBundleName);
    }

    /**
     * Override of logging method. Calls {@link #doLog(Throwable, String, Object[], String, String, Level)} after checking to see if the request should be
     * ignored.
     */
    @Override
    public void logrb(Level level, String sourceClass, String sourceMethod, String resourceBundleName, String msg, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }

        doLog(thrown, msg, null, sourceClass, sourceMethod, level);
    }

    /**
     * Simple class to track throttling info. Methods are synchronized for concurrency.
     */
    private static class ThrottleEntry {
        /**
         * The initial 0 is always replaced by the constructor; the cache loader passes -1.
         */
        private long lastLoggedMillis = 0;

        /**
         * Create a new instance with the given last log time (milliseconds since "epoch")
         *
         * @param lastLogged Value in milliseconds since the "epoch", negative if never logged
         */
        public ThrottleEntry(long lastLogged) {
            this.lastLoggedMillis = lastLogged;
        }

        /**
         * Set the last-logged value.
         *
         * @param lastLogged Value in milliseconds since the "epoch"
         */
        public synchronized void setLastLogged(long lastLogged) {
            lastLoggedMillis = lastLogged;
        }

        /**
         * Get the last-logged value.
         *
         * @return Value in milliseconds since the "epoch"
         */
        public synchronized long getLastLogged() {
            return lastLoggedMillis;
        }
    }

}

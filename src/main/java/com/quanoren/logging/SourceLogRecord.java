package com.quanoren.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Class for tracking source of the log message.
 */
public class SourceLogRecord extends LogRecord {

    /**
     * These fields shadow the LogRecord ones, so the source getters and setters here must stay
     * overridden together or the two copies will diverge.
     */
    protected String sourceClassName;
    protected String sourceMethodName;
    protected String sourceFileName;
    protected int lineNumber;
    protected boolean needsInference;

    /**
     * Construct a SourceLogRecord with the given level and message values. The source of the log call is inferred from the stack the first time it is
     * requested.
     *
     * @param level The logging message level, for example Level.SEVERE.
     * @param msg The raw message string (before localization or formatting).
     */
    public SourceLogRecord(Level level, String msg) {
        super(level, msg);
        // Inference is deferred until a source getter is first called, so records whose source is
        // never read skip the stack walk.
        needsInference = true;
    }

    /**
     * Set the name of the file in which the logging was called.
     *
     * @param fileName Name of the file in which the logging was called
     */
    public void setSourceFileName(String fileName) {
        this.sourceFileName = fileName;
    }

    /**
     * Set the line number at which the logging was called.
     *
     * @param line Line number of the logging call
     */
    public void setSourceLineNumber(int line) {
        this.lineNumber = line;
    }

    /**
     * Get the name of the class that (allegedly) invoked the logging method. If this information has not been set, this method will try to make a best
     * effort inference of the source class anyhow (eg by examining the current stack). If the information cannot be inferred, this method will return null.
     *
     * @return The source class name of the log message
     */
    @Override
    public String getSourceClassName() {
        inferSource();
        return sourceClassName;
    }

    /**
     * Set the name of the class that (allegedly) invoked the logging method. This should be the last "real" frame of the caller; other utility frames will be
     * ignored.
     *
     * @param clazz The source class name to be associated with the log message
     */
    @Override
    public void setSourceClassName(String clazz) {
        sourceClassName = clazz;
    }

    /**
     * Get the name of the method that (allegedly) invoked the logging method. If this information has not been set, this method will try to make a best
     * effort inference of the source method anyhow (eg by examining the current stack). If the information cannot be inferred, this method will return null.
     *
     * @return The source method name associated with the log message
     */
    @Override
    public String getSourceMethodName() {
        inferSource();
        return sourceMethodName;
    }

    /**
     * Set the method name which was invoked to initiate the logging action. This should be the last "real" frame of the caller; other utility frames will be
     * ignored.
     *
     * @param method The source method name to associate with this log message
     */
    @Override
    public void setSourceMethodName(String method) {
        sourceMethodName = method;
    }

    /**
     * Set sourceClassName/sourceMethodName/sourceFileName/lineNumber from the caller frame on the stack, once.
     */
    protected void inferSource() {
        // Inference runs at most once per record, and values set explicitly before the first get
        // are overwritten if a logger frame is found.
        if (!needsInference) {
            return;
        }
        // The flag is cleared before the walk, so a record with no logger frame on the stack is
        // not walked again and keeps null sources.
        needsInference = false;
        StackTraceElement caller = findCallerFrame();
        if (caller != null) {
            setSourceClassName(caller.getClassName());
            setSourceMethodName(caller.getMethodName());
            setSourceFileName(caller.getFileName());
            setSourceLineNumber(caller.getLineNumber());
        }
    }

    /**
     * Retrieves the stack frame of the code that called the logger.
     *
     * @return The caller's stack frame, or null if no logger frame is on the stack.
     */
    protected static StackTraceElement findCallerFrame() {
        // The stack is taken when the getter runs, not when the record was built, so the caller is
        // only found if the getter runs while the logging call is still on the stack.
        StackTraceElement[] elts = new Throwable().getStackTrace();
        // Walk from the outermost frame inwards to the first logger frame.
        for (int ii = elts.length - 1; ii >= 0; ii--) {
            String className = elts[ii].getClassName();
            // The non-short-circuit | still evaluates all three equals calls, with the same result
            // as ||.
            if (className.equals("com.quanoren.logging.ThrottledLogger")| className.equals("java.util.logging.Logger") | className.equals("org.mortbay.log.Log")) {
                // Class of interest is one in front of this one.
                return elts[ii + 1];
            }
        }
        return null;
    }

}

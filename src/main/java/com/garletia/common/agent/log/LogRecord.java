/*
 * A plain serializable bean holding one log record as simple values, sent to the console in the
 * records list of LogService.Result. The level is kept twice, as a number and as a label, and each
 * is set on its own. The attached exception travels as text, so reading a record needs no
 * exception classes on the console side.
 */
package com.garletia.common.agent.log;

import java.io.Serializable;

/**
 * One log record of a managed server, as the agent keeps it.
 */
public class LogRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;
    /**
     * Set apart from levelLabel; nothing here checks that the number and the label agree.
     */
    private int level;
    private String levelLabel;
    /**
     * Each String field stays null until its setter runs, so readers should expect null for any of
     * them.
     */
    private String logger;
    private String methodName;
    private String className;
    private String message;
    /**
     * A String rather than a Throwable, so deserializing a record never has to load the
     * exception's class.
     */
    private String throwable;

    public LogRecord() {
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLevelLabel() {
        return levelLabel;
    }

    public void setLevelLabel(String levelLabel) {
        this.levelLabel = levelLabel;
    }

    public String getLogger() {
        return logger;
    }

    public void setLogger(String logger) {
        this.logger = logger;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The stack trace of the attached throwable as text, or null.
     */
    public String getThrowable() {
        return throwable;
    }

    public void setThrowable(String throwable) {
        this.throwable = throwable;
    }
}

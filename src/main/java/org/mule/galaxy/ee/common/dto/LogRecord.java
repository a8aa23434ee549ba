/*
 * Plain value holder for one server log record, carried to the client inside a LogEvent; GWT RPC
 * rebuilds it through the public no-argument constructor and the setters. The setters store values
 * unchecked, so any String field may be null and the numeric fields read 0 until set.
 */
package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One log record of a server, as it is pushed to the log viewer. level is the numeric level and
 * levelLabel its name; throwable is the stack trace as text, or null.
 */
public class LogRecord implements IsSerializable {

    private long timestamp;
    private int level;
    private String levelLabel;
    private String logger;
    private String className;
    private String methodName;
    private String message;
    /**
     * Stored as text rather than as an exception object, which keeps the whole record made of
     * plain strings and numbers for serialization.
     */
    private String throwable;

    /**
     * Required by GWT serialization; leaves timestamp and level at 0 and every string null.
     */
    public LogRecord() {
    }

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

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getThrowable() {
        return throwable;
    }

    public void setThrowable(String throwable) {
        this.throwable = throwable;
    }
}

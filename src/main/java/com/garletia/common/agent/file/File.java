/*
 * A plain serializable bean carrying one file-system entry from the agent to the console, as
 * returned by FileService.list and getFile. Nothing here is computed: every field holds exactly
 * what its setter was given, so the byte size and its display text are set separately and nothing
 * keeps them in step.
 */
package com.garletia.common.agent.file;

import java.io.Serializable;

/**
 * A file or directory on a managed server, as the agent describes it.
 */
public class File implements Serializable {

    private static final long serialVersionUID = 1L;

    private String absolutePath;
    private boolean directory;
    /**
     * Null until set; the agent may leave it unset, for example on directories.
     */
    private String encoding;
    private String friendlySize;
    /**
     * The last part of the path alone; absolutePath holds the full location.
     */
    private String name;
    /**
     * Bytes as a long, so sizes beyond 2 GB fit; friendlySize is only text for display and is
     * never parsed back.
     */
    private long size;
    /**
     * Like the other flags, false until the setter runs, so an unset flag reads as no permission.
     */
    private boolean userCanExecute;
    private boolean userCanRead;
    private boolean userCanWrite;
    private long lastModified;

    public File() {
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * The size for display, e.g. "1.5 MB".
     */
    public String getFriendlySize() {
        return friendlySize;
    }

    public void setFriendlySize(String friendlySize) {
        this.friendlySize = friendlySize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isUserCanExecute() {
        return userCanExecute;
    }

    public void setUserCanExecute(boolean userCanExecute) {
        this.userCanExecute = userCanExecute;
    }

    public boolean isUserCanRead() {
        return userCanRead;
    }

    public void setUserCanRead(boolean userCanRead) {
        this.userCanRead = userCanRead;
    }

    public boolean isUserCanWrite() {
        return userCanWrite;
    }

    public void setUserCanWrite(boolean userCanWrite) {
        this.userCanWrite = userCanWrite;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}

/*
 * Plain mutable record of one file-system entry, filled through its setters and carried over GWT
 * RPC; it touches no disk itself, so its values are whatever was set. Its simple name matches
 * java.io.File, so code that uses both must qualify one of them.
 */
package org.mule.galaxy.ee.common.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A file or directory on a server, as the file browser shows it. binary tells whether its
 * contents can be shown as text.
 */
public class File implements IsSerializable {

    private String absolutePath;
    private String name;
    private boolean directory;
    private String encoding;
    /**
     * friendlySize is a ready-made display text kept beside size; setting one never updates the
     * other.
     */
    private String friendlySize;
    private long size;
    /**
     * lastModified is a bare long with no unit fixed here and reads 0 until set.
     */
    private long lastModified;
    /**
     * The permission flags and binary all default to false, so an entry whose flags were never set
     * reads as not readable, writable or executable.
     */
    private boolean userCanExecute;
    private boolean userCanRead;
    private boolean userCanWrite;
    private boolean binary;

    /**
     * Leaves every field at its default; GWT RPC needs this constructor.
     */
    public File() {
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getFriendlySize() {
        return friendlySize;
    }

    public void setFriendlySize(String friendlySize) {
        this.friendlySize = friendlySize;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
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

    public boolean isBinary() {
        return binary;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }
}

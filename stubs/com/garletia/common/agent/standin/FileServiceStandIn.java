/*
 * Stand-in for the agent's file service: every managed server's files are this machine's files.
 */
package com.garletia.common.agent.standin;

import com.garletia.common.agent.file.File;
import com.garletia.common.agent.file.FileService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Lists, reads, deletes and makes files and directories on the local file system, for a server
 * that is up.
 */
public class FileServiceStandIn implements FileService {

    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    private AgentStandIn agent;

    public InputStream download(String path) {
        agent.assertUp();
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public File[] list(String path) {
        agent.assertUp();
        java.io.File[] entries = new java.io.File(path).listFiles();
        if (entries == null) {
            return null;
        }
        File[] files = new File[entries.length];
        for (int i = 0; i < entries.length; i++) {
            files[i] = toFile(entries[i]);
        }
        return files;
    }

    public File getFile(String path) throws FileNotFoundException {
        agent.assertUp();
        java.io.File file = new java.io.File(path);
        if (!file.exists()) {
            throw new FileNotFoundException("No such file: " + path);
        }
        return toFile(file);
    }

    /**
     * Deletes a file or an empty directory.
     */
    public void delete(String path) throws IOException {
        agent.assertUp();
        Files.delete(Paths.get(path));
    }

    public void mkdir(String path) throws IOException {
        agent.assertUp();
        Files.createDirectory(Paths.get(path));
    }

    private File toFile(java.io.File local) {
        File file = new File();
        file.setAbsolutePath(local.getAbsolutePath());
        file.setName(local.getName());
        file.setDirectory(local.isDirectory());
        file.setEncoding(Charset.defaultCharset().name());
        file.setSize(local.length());
        file.setFriendlySize(friendlySize(local.length()));
        file.setUserCanExecute(local.canExecute());
        file.setUserCanRead(local.canRead());
        file.setUserCanWrite(local.canWrite());
        file.setLastModified(local.lastModified());
        return file;
    }

    /**
     * The size in the largest unit that keeps it at 1 or more, e.g. "1.5 MB" or "12 bytes".
     */
    private String friendlySize(long size) {
        if (size < 1024) {
            return size + " bytes";
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, UNITS[unit]);
    }

    public void setAgent(AgentStandIn agent) {
        this.agent = agent;
    }
}

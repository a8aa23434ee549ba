package com.garletia.common.agent.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The agent's access to the file system of the server chosen by RemoteContext.
 */
public interface FileService {

    /**
     * Returns the contents of the file, or null when there is nothing to read.
     */
    InputStream download(String path);

    /**
     * Lists the entries of a directory, or returns null when path is not one.
     */
    File[] list(String path);

    File getFile(String path) throws FileNotFoundException;

    void delete(String path) throws IOException;

    void mkdir(String path) throws IOException;
}

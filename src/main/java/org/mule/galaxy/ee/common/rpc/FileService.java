package org.mule.galaxy.ee.common.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;

import org.mule.galaxy.ee.common.dto.BinaryFileException;
import org.mule.galaxy.ee.common.dto.File;
import org.mule.galaxy.web.client.RPCException;

/**
 * Browses and changes the files of a server.
 */
public interface FileService extends RemoteService {

    /**
     * Returns the file's contents as text, cut at the configured maximum size. Unless
     * suppressBinaryExceptions is set, a file that looks binary gives a BinaryFileException.
     */
    String getFileContents(String serverId, String path, boolean suppressBinaryExceptions)
        throws RPCException, BinaryFileException;

    List<File> listFiles(String serverId, String path, int start, int count);

    File getFile(String serverId, String path) throws RPCException;

    void deleteFile(String serverId, String path) throws RPCException;

    void deleteFiles(String serverId, List<String> paths) throws RPCException;

    void mkdir(String serverId, String path) throws RPCException;
}

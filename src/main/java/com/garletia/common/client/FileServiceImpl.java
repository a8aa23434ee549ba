/*
 * Relays file browsing requests for a chosen server to an agent-side file service and converts
 * agent files into DTOs flagged as binary or text. Each server-scoped method first stores the
 * server ID in RemoteContext, then calls the agent. Binary detection combines extension-based MIME
 * lookup with a configurable list of text extensions, and file reads stop at maxFileContentsSize
 * bytes. Listing, reading, deleting and directory creation are recorded as activity for the
 * current user, and the activity manager is looked up lazily from the Spring context when none was
 * injected.
 */
package com.garletia.common.client;

import com.garletia.common.remoting.RemoteContext;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.ee.common.dto.BinaryFileException;
import org.mule.galaxy.ee.common.dto.File;
import org.mule.galaxy.ee.common.rpc.FileService;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class FileServiceImpl implements FileService, ApplicationContextAware {
    private final Log log = LogFactory.getLog(getClass());

    private com.garletia.common.agent.file.FileService fileService;
    private ActivityManager activityManager;
    private ApplicationContext applicationContext;
    /**
     * Byte cap for getFileContents, 102400 by default; the setter overrides it.
     */
    private int maxFileContentsSize = 102400;
    /**
     * Extra extensions treated as text when MIME detection reports no text type; they are compared
     * case-insensitively.
     */
    private List<String> textFileExtensions = new ArrayList<String>();

    public FileServiceImpl() {
        // Registers extension-based MIME detection, so isBinary judges a file by its name, not its
        // content.
        MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
    }

    public List<String> getTextFileExtensions() {
        return textFileExtensions;
    }

    public void setTextFileExtensions(List<String> textFileExtensions) {
        this.textFileExtensions = textFileExtensions;
    }

    @SuppressWarnings("unchecked")
    protected boolean isBinary(String path) {
        Collection mimeTypes = MimeUtil.getMimeTypes(path);
        if (mimeTypes == null) {
            return true;
        }

        for (Object o : mimeTypes) {
            MimeType mt = (MimeType) o;
            if (mt.getMediaType().equals("text")) {
                return false;
            }
        }

        path = path.toLowerCase();

        for (String extension : textFileExtensions) {
            extension = extension.toLowerCase();
            if (path.endsWith(extension) || (extension.endsWith(".") && extension.startsWith(".") && path.contains(extension))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies at most maxSize bytes. The buffer is 8096 bytes unless the stream reports more bytes
     * available, capped at 262144. When a read would reach maxSize, only the bytes up to the cap
     * are written and copying stops. With maxSize 102400 and every read filling the 8096-byte
     * buffer, twelve reads write 97152 bytes and the thirteenth writes only 5248.
     */
    public static int copy(InputStream input, OutputStream output, int maxSize)
            throws IOException {

        int bufferSize = 8096;
        int avail = input.available();

        if (avail > 4096 * 64) {
            avail = 4096 * 64;
        }
        if (avail > bufferSize) {
            bufferSize = avail;
        }
        byte buffer[] = new byte[bufferSize];

        int n = input.read(buffer);

        int total = 0;
        while (-1 != n) {
            if (total + n >= maxSize) {
                n = maxSize - total;
                output.write(buffer, 0, n);
                break;
            } else {
                total += n;
                output.write(buffer, 0, n);
            }

            n = input.read(buffer);
        }

        return total;
    }

    protected File toFile(com.garletia.common.agent.file.File agentFile) {
        File file = new File();
        file.setAbsolutePath(agentFile.getAbsolutePath());
        file.setDirectory(agentFile.isDirectory());
        file.setEncoding(agentFile.getEncoding());
        file.setFriendlySize(agentFile.getFriendlySize());
        file.setName(agentFile.getName());
        file.setSize(agentFile.getSize());
        file.setUserCanExecute(agentFile.isUserCanExecute());
        file.setUserCanRead(agentFile.isUserCanRead());
        file.setUserCanWrite(agentFile.isUserCanWrite());
        file.setLastModified(agentFile.getLastModified());

        // The binary flag is judged from the absolute path, not from the file's content.
        file.setBinary(isBinary(file.getAbsolutePath()));

        return file;
    }

    /**
     * Unless suppressed, binary paths are rejected before any download. A null stream returns an
     * empty string; otherwise at most maxFileContentsSize bytes are read and decoded with the
     * platform default charset.
     */
    public String getFileContents(String serverId, String path, boolean suppressBinaryExceptions) throws RPCException, BinaryFileException {
        RemoteContext.setServerId(serverId);

        if (!suppressBinaryExceptions && isBinary(path)) {
            throw new BinaryFileException();
        }
        InputStream stream = fileService.download(path);
        if (stream == null) {
            return "";
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            copy(stream, output, maxFileContentsSize);
        } catch (IOException e) {
            // This call always throws, so no string is returned after a failed copy; the finally
            // block still closes the stream.
            handleAgentIOException(serverId, path, e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // A failed close is only logged, so contents already copied are still returned.
                log.error("Could not close file " + path + " on server " + serverId);
            }
        }

        return new String(output.toByteArray());
    }

    /**
     * A null array from the agent gives an empty list, and each listing is recorded as activity.
     */
    public List<File> listFiles(String serverId, String path, int start, int count) {
        RemoteContext.setServerId(serverId);
        com.garletia.common.agent.file.File[] agentFiles = fileService.list(path);
        List<File> fileList = new ArrayList<File>();
        if (agentFiles != null) {
            for (com.garletia.common.agent.file.File agentFile : agentFiles) {
                fileList.add(toFile(agentFile));
            }
        }

        logActivity(" listed files at path " + path + " on server ID " + serverId, ActivityManager.EventType.INFO);

        return fileList;
    }

    public File getFile(String serverId, String path) throws RPCException {
        RemoteContext.setServerId(serverId);
        com.garletia.common.agent.file.File file = null;
        try {
            // A missing file becomes an RPCException carrying the agent's message.
            file = fileService.getFile(path);
        } catch (FileNotFoundException e) {
            throw new RPCException(e.getMessage());
        }
        logActivity(" read file " + path + " on server ID " + serverId, ActivityManager.EventType.INFO);

        return toFile(file);
    }

    public void deleteFile(String serverId, String path) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            fileService.delete(path);
        } catch (IOException e) {
            // handleAgentIOException always throws, so the activity is recorded only after a
            // successful delete.
            handleAgentIOException(serverId, path, e);
        }

        logActivity(" deleted file " + path + " on server ID " + serverId, ActivityManager.EventType.INFO);
    }

    /**
     * Deletes in list order. The first failure throws and stops the loop, and no activity is
     * recorded, although earlier paths are already deleted. The logged message lists each deleted
     * path after a space.
     */
    public void deleteFiles(String serverId, List<String> paths) throws RPCException {
        RemoteContext.setServerId(serverId);

        StringBuilder delPaths = new StringBuilder();
        for (String path : paths) {
            try {
                fileService.delete(path);
                delPaths.append(' ');
                delPaths.append(path);
            } catch (IOException e) {
                handleAgentIOException(serverId, path, e);
            }
        }

        logActivity(" deleted paths " + delPaths.toString() + " on server ID " + serverId, ActivityManager.EventType.INFO);
    }

    public void mkdir(String serverId, String path) throws RPCException {
        RemoteContext.setServerId(serverId);

        try {
            fileService.mkdir(path);
        } catch (IOException e) {
            handleAgentIOException(serverId, path, e);
        }

        logActivity(" created directory " + path + " on server ID " + serverId, ActivityManager.EventType.INFO);
    }

    /**
     * Falls back to the "activityManager" bean when none was injected and caches it in the field.
     * The message is appended straight after "User " and the username, which is why callers begin
     * their messages with a space.
     */
    private void logActivity(String message, ActivityManager.EventType eventType) {
        if (activityManager == null) {
            activityManager = (ActivityManager) applicationContext.getBean("activityManager");
        }

        User currentUser = SecurityUtils.getCurrentUser();
        activityManager.logActivity("User " + currentUser.getUsername()
                                    + message,
                eventType, currentUser, null);
    }

    /**
     * Logs the path, server and cause, then always throws a generic RPCException, so callers never
     * continue past it.
     */
    protected void handleAgentIOException(String serverId, String path, IOException e) throws RPCException {
        log.error("Could not access " + path + " on server " + serverId, e);
        throw new RPCException("Could not access remote file. See server logs for more details.");
    }

    public void setFileService(com.garletia.common.agent.file.FileService fileService) {
        this.fileService = fileService;
    }

    public void setMaxFileContentsSize(int maxFileContentsSize) {
        this.maxFileContentsSize = maxFileContentsSize;
    }

    public ActivityManager getActivityManager() {
        return activityManager;
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}

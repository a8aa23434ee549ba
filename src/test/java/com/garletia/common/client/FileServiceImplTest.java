/*
 * Drives the file service bean of a console started by TestConsole against a server registered at
 * localhost:18051, inside a temporary directory made once for the class and deleted after it. The
 * first test lists, reads and deletes files, then reads the agent log from a saved index to check
 * which actions the admin user was recorded doing and in what order. The second test covers binary
 * detection, the length limit on returned text and the errors raised for a path that does not
 * exist.
 */
package com.garletia.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.common.agent.log.LogRecord;
import com.garletia.common.agent.log.LogService;
import com.garletia.common.server.ServerManager;
import com.garletia.console.TestConsole;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.galaxy.ee.common.dto.BinaryFileException;
import org.mule.galaxy.ee.common.rpc.FileService;
import org.mule.galaxy.web.client.RPCException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class FileServiceImplTest {

    private static ClassPathXmlApplicationContext context;
    private static FileService files;
    private static String server;
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        context = TestConsole.start();
        files = (FileService) context.getBean("fileService");
        ServerManager<?> servers = (ServerManager<?>) context.getBean("serverManager");
        server = servers.register("localhost:18051", "/agent", null).getId();
        // The System.nanoTime suffix gives every run its own directory, so files left by an
        // earlier run cannot show up in the listings asserted below.
        dir = new File(FileUtils.getTempDirectory(), "files-" + System.nanoTime());
        dir.mkdirs();
    }

    @AfterClass
    public static void stop() throws Exception {
        context.close();
        FileUtils.deleteDirectory(dir);
    }

    @Test
    public void browsesReadsAndChangesFilesAsTheCurrentUser() throws Exception {
        LogService log = (LogService) context.getBean("agentLogService");
        // Remembers the log's last index before the test acts, so the later query at
        // getLastLogRecords(from) returns only records this test caused and not those of console
        // startup or the other test.
        int from = log.getLastLogRecords(0).getLastIndex();
        String path = dir.getAbsolutePath() + "/browse";
        files.mkdir(server, path);
        // These files are written directly to disk rather than through the service, so only the
        // two mkdir calls produce "created directory" entries in the expected activity list.
        FileUtils.writeStringToFile(new File(path, "a.txt"), "hello", "UTF-8");
        FileUtils.writeStringToFile(new File(path, "b.txt"), "b", "UTF-8");
        files.mkdir(server, path + "/sub");
        List<String> names = new ArrayList<String>();
        for (org.mule.galaxy.ee.common.dto.File file : files.listFiles(server, path, 0, 10)) {
            names.add(file.getName() + (file.isDirectory() ? "/" : ""));
        }
        // Sorting with a null comparator uses natural String order, so the assertion does not
        // depend on the order listFiles returns entries in.
        names.sort(null);
        assertEquals(Arrays.asList("a.txt", "b.txt", "sub/"), names);

        org.mule.galaxy.ee.common.dto.File a = files.getFile(server, path + "/a.txt");
        assertEquals(5, a.getSize());
        assertFalse(a.isBinary());
        assertEquals("hello", files.getFileContents(server, a.getAbsolutePath(), false));

        files.deleteFile(server, path + "/a.txt");
        files.deleteFiles(server, Arrays.asList(path + "/b.txt", path + "/sub"));
        // a.txt is deleted singly and b.txt and sub together, so the directory must now list as
        // empty.
        assertEquals(0, files.listFiles(server, path, 0, 10).size());

        List<String> activities = new ArrayList<String>();
        for (LogRecord record : log.getLastLogRecords(from).getRecords()) {
            if (record.getMessage().contains("User admin ")) {
                // Keeps the two words after "User admin", so a message such as "User admin listed
                // files in /tmp/x" becomes "listed files".
                activities.add(record.getMessage().replaceAll(".*User admin (\\S+ \\S+).*", "$1"));
            }
        }
        // getFile at the earlier step adds no entry of its own here; "read file" comes from
        // getFileContents, and the final "listed files" from the emptiness check after the
        // deletions.
        assertEquals(Arrays.asList("created directory", "created directory", "listed files", "read file",
            "deleted file", "deleted paths", "listed files"), activities);
    }

    @Test
    public void contentsAreTextCutAtTheLimitAndMissingFilesFail() throws Exception {
        File image = new File(dir, "image.png");
        // The bytes written are plain text, yet the service must treat the file as binary, so the
        // test relies on the .png name rather than the content.
        FileUtils.writeStringToFile(image, "PNG?", "UTF-8");
        try {
            files.getFileContents(server, image.getPath(), false);
            fail();
        } catch (BinaryFileException expected) {
        }
        // Passing true reads the file even though it is reported binary, and the four characters
        // come back unchanged.
        assertEquals("PNG?", files.getFileContents(server, image.getPath(), true));
        assertTrue(files.getFile(server, image.getPath()).isBinary());

        // The name ends in a numeric suffix like a rotated log, and the file must still count as
        // text.
        File rotated = new File(dir, "server.log.1");
        // 102400 plus 10 characters, one byte each in UTF-8, so the check below sees the returned
        // text cut to exactly 102400 characters.
        char[] big = new char[102400 + 10];
        Arrays.fill(big, 'x');
        FileUtils.writeStringToFile(rotated, new String(big), "UTF-8");
        assertFalse(files.getFile(server, rotated.getPath()).isBinary());
        assertEquals(102400, files.getFileContents(server, rotated.getPath(), false).length());

        // Never created, so both the lookup and the delete below must raise RPCException.
        String missing = dir.getPath() + "/missing.txt";
        try {
            files.getFile(server, missing);
            fail();
        } catch (RPCException expected) {
        }
        try {
            files.deleteFile(server, missing);
            fail();
        } catch (RPCException expected) {
        }
    }
}

package com.garletia.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garletia.console.TestConsole;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.galaxy.ee.common.dto.CommandProfile;
import org.mule.galaxy.ee.common.dto.SecureShellDetails;
import org.mule.galaxy.ee.common.rpc.SecureShellService;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SecureShellServiceTest {

    private static ClassPathXmlApplicationContext context;
    private static SecureShellService service;
    private static SshServer sshd;
    private static String keyText;

    @BeforeClass
    public static void start() throws Exception {
        context = TestConsole.start();
        service = (SecureShellService) context.getBean("secureShellService");

        KeyPair keyPair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The private key is encrypted with "phrase", which is the passphrase details() sets
        // whenever a key is supplied.
        keyPair.writePrivateKey(out, "phrase".getBytes());
        keyText = out.toString("US-ASCII");
        // Empties the buffer so the same stream can then hold the public key line.
        out.reset();
        keyPair.writePublicKey(out, "test");
        // Parses the OpenSSH public key line written above into a PublicKey the authenticator can
        // compare with what a client presents.
        final PublicKey publicKey = AuthorizedKeyEntry.parseAuthorizedKeyEntry(out.toString("US-ASCII"))
            .resolvePublicKey(null, Collections.<String, String>emptyMap(), PublicKeyEntryResolver.FAILING);

        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; every details() call reads the real one from
        // sshd.getPort() after start.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only this exact user and password pair passes, which badDetailsFailToConnect relies on
        // when it sends "wrong".
        sshd.setPasswordAuthenticator((user, password, session) -> "pw".equals(user) && "secret".equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> "keyed".equals(user) && KeyUtils.compareKeys(publicKey, key));
        // Commands run as processes on the local machine, so the execute test needs sh, head and
        // /dev/zero to be present.
        sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        sshd.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        sshd.stop(true);
        context.close();
    }

    private static SecureShellDetails details(String user, String password, String key, int port) {
        SecureShellDetails details = new SecureShellDetails();
        details.setHost("127.0.0.1");
        details.setPort(port);
        details.setUserName(user);
        details.setPassword(password);
        details.setKey(key);
        details.setPassphrase(key != null ? "phrase" : null);
        return details;
    }

    private static SecureShellDetails passwordDetails() {
        return details("pw", "secret", null, sshd.getPort());
    }

    private static SecureShellDetails keyDetails() {
        return details("keyed", null, keyText, sshd.getPort());
    }

    @Test
    public void detailsAreKeptPerUserAndServer() throws Exception {
        // Two saves under "s1": the key details replace the first ones, which is why the read
        // below shows user "keyed" and no password.
        service.saveDetails("s1", details("first", "one", null, 22));
        service.saveDetails("s1", keyDetails());
        SecureShellDetails read = service.getDetails("s1");
        assertEquals(Arrays.asList("127.0.0.1", sshd.getPort(), "keyed", null, "phrase", keyText),
            Arrays.<Object>asList(read.getHost(), read.getPort(), read.getUserName(), read.getPassword(),
                                  read.getPassphrase(), read.getKey()));
        // A server id with nothing saved reads as null.
        assertNull(service.getDetails("s2"));

        User other = new User();
        other.setUsername("other");
        ((UserManager) context.getBean("userManager")).save(other);
        // Details are kept per user, so a different user sees nothing under "s1"; the finally
        // block signs the admin back in so the other tests keep running as admin.
        SecurityUtils.setCurrentUser(other);
        try {
            assertNull(service.getDetails("s1"));
        } finally {
            TestConsole.signInAdmin(context);
        }
    }

    @Test
    public void validateConnectsWithPasswordAndKey() throws Exception {
        service.validate(passwordDetails());
        service.validate(keyDetails());
    }

    @Test
    public void executeReturnsExitCodeAndOutputLines() throws Exception {
        // Prints two standard output lines and one error line, then exits with 3; the result keeps
        // the two streams apart as lists of lines.
        String command = "sh -c 'echo out1; echo out2; echo err >&2; exit 3'";
        service.saveDetails("pw-server", passwordDetails());
        assertResult(service.execute("pw-server", command), 3, Arrays.asList("out1", "out2"), Arrays.asList("err"));
        // much error output before the standard output
        SecureShellService.Result loud = service.execute("pw-server", "sh -c 'head -c 1000000 /dev/zero >&2; echo done'");
        // Zero bytes contain no newline, so the whole million bytes of error output come back as a
        // single line of length 1000000, while standard output still holds "done".
        assertEquals(Arrays.asList(0, Arrays.asList("done"), 1000000),
            Arrays.asList(loud.getExit(), loud.getOut(), loud.getErr().get(0).length()));
        service.saveDetails("key-server", keyDetails());
        // The key-based server prints the login name "keyed" and nothing on standard error.
        assertResult(service.execute("key-server", "echo $USER"), 0, Arrays.asList("keyed"), Collections.<String>emptyList());
    }

    private static void assertResult(SecureShellService.Result result, int exit, Object out, Object err) {
        // Compares exit code, output and error as one list so a mismatch reports all three at
        // once.
        assertEquals(Arrays.asList(exit, out, err), Arrays.asList(result.getExit(), result.getOut(), result.getErr()));
    }

    @Test
    public void badDetailsFailToConnect() throws Exception {
        int closedPort;
        // The socket is closed when the block ends, leaving a port that nothing in this test
        // listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // One case has the wrong password and the other the closed port; validate must throw
        // IOException for each.
        for (SecureShellDetails bad : Arrays.asList(details("pw", "wrong", null, sshd.getPort()),
                                                    details("pw", "secret", null, closedPort))) {
            try {
                service.validate(bad);
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void commandProfilesAndAssignment() throws Exception {
        service.saveProfile(new CommandProfile("app", "start0", "stop0", "restart0"));
        // Same name "app" as the previous save, so it replaces it, as the start1/stop1/restart1
        // check shows.
        service.saveProfile(new CommandProfile("app", "start1", "stop1", "restart1"));
        service.saveProfile(new CommandProfile("db", "dbstart", "dbstop", "dbrestart"));
        CommandProfile app = service.getProfile("app");
        assertEquals(Arrays.asList("start1", "stop1", "restart1"),
            Arrays.asList(app.getStartCommand(), app.getStopCommand(), app.getRestartCommand()));
        // Three saves leave two profiles because the second "app" overwrote the first.
        assertEquals(2, service.getProfiles().size());
        service.deleteProfile("db");
        assertNull(service.getProfile("db"));
        // After "db" is deleted the only profile left is "app".
        assertEquals("app", service.getProfiles().get(0).getName());
        assertEquals(1, service.getProfiles().size());

        // No profile assigned yet reads as null; of the two assignments below, the later one wins.
        assertNull(service.getAssignedProfile("s1"));
        service.setAssignedProfile("s1", "db");
        service.setAssignedProfile("s1", "app");
        assertEquals("app", service.getAssignedProfile("s1"));
    }
}

/*
 * Starts the example daemon in this JVM on port 8022 and drives it with an Apache MINA SSHD
 * client. The tests cover logins, the shell, the users command, authorized keys, legacy
 * algorithms, SFTP, SCP and forwarding. startDaemon runs once before all tests: it captures
 * standard output while main starts, polls until the port accepts, then builds one shared client.
 * That client's key verifier records the first host key and its user interaction records the
 * banner. The tests share this client, the daemon and the working directory, so files they write,
 * such as authorized_keys and scp/, stay between tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.auth.password.PasswordIdentityProvider;
import org.apache.sshd.client.channel.ChannelDirectTcpip;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.scp.client.ScpClient;
import org.apache.sshd.scp.client.ScpClientCreator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the daemon as its main starts it, in target/, and uses it with MINA's client. */
public class ExampleSSHDTest {
    /**
     * Bound on every blocking wait: daemon start-up, connects, authentication, channel opens and
     * socket reads.
     */
    static final Duration WAIT = Duration.ofSeconds(15);
    /**
     * Holds whatever main prints while System.out is redirected; the version test reads it.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Set only by the verifier's compareAndSet, so it keeps the key of the first handshake of the
     * run; later handshakes, even with a DSA key, leave it unchanged.
     */
    static final AtomicReference<PublicKey> hostKey = new AtomicReference<>();
    /**
     * Overwritten by every login that receives a banner, so it holds the most recent one.
     */
    static final AtomicReference<String> banner = new AtomicReference<>();
    static SshClient client;

    @BeforeClass
    public static void startDaemon() throws Exception {
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        // main runs on a separate thread so this method can go on polling for the port whether or
        // not main returns.
        Executors.newSingleThreadExecutor().submit(() -> {
            ExampleSSHD.main(new String[0]);
            return null;
        });
        // Retries every 200 ms. A refused connect is swallowed until WAIT has passed, then
        // rethrown, which fails the whole class. The first connect that succeeds ends the loop.
        for (long end = System.currentTimeMillis() + WAIT.toMillis(); ; Thread.sleep(200)) {
            try (Socket socket = new Socket("localhost", 8022)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        // Restored once the port is open: only what main printed before then lands in printed.
        System.setOut(stdout);
        client = SshClient.setUpDefaultClient();
        // compareAndSet records only the first key, and the || true accepts every key whether or
        // not it was recorded.
        client.setServerKeyVerifier((session, address, key) -> hostKey.compareAndSet(null, key) || true);
        client.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        client.setUserInteraction(new UserInteraction() {
            public void welcome(ClientSession session, String text, String lang) {
                banner.set(text);
            }

            public String[] interactive(ClientSession session, String name, String instruction, String lang,
                            String[] prompt, boolean[] echo) {
                return null;
            }

            public String getUpdatedPassword(ClientSession session, String prompt, String lang) {
                return null;
            }
        });
        client.start();
    }

    @AfterClass
    public static void stopClient() throws Exception {
        client.stop();
    }

    /**
     * Connects and authenticates by password only. verify throws if either step fails or takes
     * longer than WAIT, so a returned session is authenticated. The caller must close it.
     */
    static ClientSession login(String user, String password) throws Exception {
        ClientSession session = client.connect(user, "localhost", 8022).verify(WAIT).getSession();
        session.setPasswordIdentityProvider(PasswordIdentityProvider.wrapPasswords(password));
        session.auth().verify(WAIT);
        return session;
    }

    @Test
    public void startPrintsVersionAndServesTheHostKeyOfItsFile() throws Exception {
        // The captured output must begin with the served version string, so main has to print it
        // before the port opens.
        assertTrue(printed.toString(), printed.toString().startsWith(ExampleSSHD.getVersion()));
        // A login forces a handshake, so hostKey is set even if this test runs first.
        login("guest", "x").close();
        // The key in ssh_host_rsa_key in the working directory must equal the first key recorded,
        // so the first handshake of the run must have chosen RSA.
        FileKeyPairProvider file = new FileKeyPairProvider(Paths.get("ssh_host_rsa_key"));
        assertTrue(KeyUtils.compareKeys(file.loadKeys(null).iterator().next().getPublic(), hostKey.get()));
        // The cast throws ClassCastException if the first handshake recorded a key of another
        // type.
        assertEquals(2048, ((RSAPublicKey) hostKey.get()).getModulus().bitLength());
        // Only the file's existence is checked here; the old-client test negotiates ssh-dss.
        assertTrue(Paths.get("ssh_host_dsa_key").toFile().isFile());
    }

    @Test
    public void guestLogsInWithAnyPasswordAfterTheBanner() throws Exception {
        // The empty string shows that even a blank password is accepted for guest.
        for (String password : new String[] { "anything", "" }) {
            try (ClientSession session = login("guest", password)) {
                assertTrue(session.isAuthenticated());
            }
        }
        // The banner may come from the last login of any test; trim drops the whitespace around
        // the text.
        assertEquals("Use the username 'guest' to login with any password.", banner.get().trim());
    }

    @Test
    public void anotherUserIsRefused() throws Exception {
        try (ClientSession session = client.connect("bob", "localhost", 8022).verify(WAIT).getSession()) {
            session.addPasswordIdentity("anything");
            // await gives false on timeout, and the && treats a finished but failed authentication
            // the same way, so either kind of refusal passes.
            assertFalse(session.auth().await(WAIT) && session.isAuthenticated());
        }
    }

    @Test
    public void shellGreetsEchoesAndExitsWithZero() throws Exception {
        try (ClientSession session = login("guest", "x");
                        ChannelShell shell = session.createShellChannel()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Requests a pty of type xterm; the greeting must name that terminal and the output
            // must include the echoed keys.
            shell.setPtyType("xterm");
            // The whole input is sent at once and then ends. CR ends each line, and exit makes the
            // shell return 0 before the input runs out.
            shell.setIn(new ByteArrayInputStream("hello\rexit\r".getBytes()));
            shell.setOut(out);
            shell.open().verify(WAIT);
            shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), WAIT);
            assertEquals(Integer.valueOf(0), shell.getExitStatus());
            // Trace for hello\r: the keys echo "hello", the pty adds \r\n, then the line comes
            // back as "hello\r\n". Then "exit" is echoed and the shell returns, and nothing after
            // that is checked.
            assertTrue(out.toString().startsWith("Welcome to " + ExampleSSHD.getInstance().getVersionInformation()
                            + "\r\nYou are logged in as guest with terminal xterm\r\nhello\r\nhello\r\nexit"));
        }
    }

    @Test
    public void usersListsTheOpenConnectionsAndAnUnknownCommandIsRefused() throws Exception {
        // Both sessions stay open, so users must list at least two guests; (?s) lets .* also span
        // lines from any other connection still open.
        try (ClientSession first = login("guest", "x"); ClientSession second = login("guest", "y")) {
            assertTrue(second.executeRemoteCommand("users").matches("(?s)guest\nguest\n.*"));
            // executeRemoteCommand must turn the failed command into an IOException whose message
            // carries the server's "command not found" text.
            IOException refused = assertThrows(IOException.class, () -> second.executeRemoteCommand("nosuch"));
            assertTrue(refused.getMessage().contains("nosuch: command not found"));
        }
    }

    @Test
    public void aKeyListedInAuthorizedKeysLogsInAndAnotherIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair listed = generator.generateKeyPair();
        // Overwrites authorized_keys in the working directory with just this key in OpenSSH text
        // form; the file is left in place afterwards.
        Files.write(Paths.get("authorized_keys"), PublicKeyEntry.toString(listed.getPublic()).getBytes());
        // The first pair is listed and must log in; the freshly generated second pair is not
        // listed and must be refused.
        for (KeyPair key : new KeyPair[] { listed, generator.generateKeyPair() }) {
            try (ClientSession session = client.connect("guest", "localhost", 8022).verify(WAIT).getSession()) {
                session.addPublicKeyIdentity(key);
                // key == listed compares references, so it is true only on the first pass.
                assertEquals(key == listed, session.auth().await(WAIT) && session.isAuthenticated());
            }
        }
    }

    @Test
    public void anOldClientGetsItsAlgorithmsAndTheVersionComments() throws Exception {
        // A separate client limited to one legacy choice per category, so its handshake succeeds
        // only if the daemon still offers each of them.
        SshClient old = SshClient.setUpDefaultClient();
        old.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        old.setKeyExchangeFactories(List.of(ClientBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1)));
        old.setCipherFactories(List.of(BuiltinCiphers.aes128cbc));
        old.setMacFactories(List.of(BuiltinMacs.hmacmd5));
        old.setSignatureFactories(List.of(BuiltinSignatures.dsa));
        old.start();
        try (ClientSession session = old.connect("guest", "localhost", 8022).verify(WAIT).getSession()) {
            session.addPasswordIdentity("x");
            session.auth().verify(WAIT);
            // With one choice per category, the directions not asserted cannot have negotiated
            // anything else.
            assertEquals("diffie-hellman-group1-sha1", session.getNegotiatedKexParameter(KexProposalOption.ALGORITHMS));
            assertEquals("ssh-dss", session.getNegotiatedKexParameter(KexProposalOption.SERVERKEYS));
            assertEquals("aes128-cbc", session.getNegotiatedKexParameter(KexProposalOption.S2CENC));
            assertEquals("hmac-md5", session.getNegotiatedKexParameter(KexProposalOption.C2SMAC));
            // The server's identification line must end with a space and the daemon's comment
            // text.
            assertTrue(session.getServerVersion().endsWith(" ExampleSSHD_1.2.3_Comments"));
        } finally {
            // Stopped in finally so a failed assertion does not leave this extra client running.
            old.stop();
        }
    }

    @Test
    public void sftpStartsAtHomeAndMovesFilesWhole() throws Exception {
        // The random content lets a byte-for-byte comparison catch dropped or misplaced blocks,
        // and the odd length means the data ends part-way through a block.
        byte[] data = new byte[100003];
        new Random().nextBytes(data);
        try (ClientSession session = login("guest", "x");
                        SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
            // The server must resolve "." to the guest's home directory.
            assertEquals("/home/guest", sftp.canonicalPath("."));
            try (OutputStream out = sftp.write("/home/guest/odd.bin")) {
                out.write(data);
            }
            sftp.mkdir("/home/guest/dir");
            sftp.rename("/home/guest/odd.bin", "/home/guest/dir/moved.bin");
            // The size is taken from the first entry the listing returns, which must be the moved
            // file, so rename must have kept the whole content.
            assertEquals(data.length, sftp.readDir("/home/guest/dir").iterator().next().getAttributes().getSize());
            try (InputStream in = sftp.read("/home/guest/dir/moved.bin")) {
                assertArrayEquals(data, in.readAllBytes());
            }
            sftp.remove("/home/guest/dir/moved.bin");
            sftp.rmdir("/home/guest/dir");
            assertFalse(Files.exists(Paths.get("C:\\/home/guest/dir")));
        }
    }

    @Test
    public void sftpRefusesWhatTheFileSystemChecks() throws Exception {
        try (ClientSession session = login("guest", "x");
                        SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
            // Two files make the directory non-empty and give rename a target that already exists.
            sftp.mkdir("/home/guest/full");
            sftp.write("/home/guest/full/a").close();
            sftp.write("/home/guest/full/b").close();
            // rmdir of a non-empty directory and rename onto an existing file must each fail with
            // a message naming the cause.
            assertTrue(assertThrows(SftpException.class, () -> sftp.rmdir("/home/guest/full")).getMessage().contains("not an empty"));
            assertTrue(assertThrows(SftpException.class, () -> sftp.rename("/home/guest/full/a", "/home/guest/full/b")).getMessage().contains("already exists"));
            // A rename into a directory that does not exist only has to fail; its message is not
            // checked.
            assertThrows(SftpException.class, () -> sftp.rename("/home/guest/full/a", "/home/guest/nosuch/a"));
            // A path that climbs above the root must be refused with exactly this message rather
            // than resolved to /x.
            assertEquals("Permission denied", assertThrows(SftpException.class, () -> sftp.stat("/../x")).getMessage());
            // Symbolic links must be refused with the virtual file system's own message.
            assertEquals("Symbolic links are not supported by the Virtual File System",
                            assertThrows(SftpException.class, () -> sftp.symLink("/home/guest/l", "/home/guest/full/a")).getMessage());
            // The cleanup runs only if every assertion above passed; otherwise full, a and b
            // remain in the guest's home.
            sftp.remove("/home/guest/full/a");
            sftp.remove("/home/guest/full/b");
            sftp.rmdir("/home/guest/full");
        }
    }

    @Test
    public void scpCopiesFilesAndFoldersBothWaysAndReportsAMissingSource() throws Exception {
        // Local folders under the working directory; createDirectories also succeeds when they are
        // left over from an earlier run.
        Path up = Files.createDirectories(Paths.get("scp/up"));
        Path down = Files.createDirectories(Paths.get("scp/down"));
        byte[] data = new byte[70001];
        new Random().nextBytes(data);
        Files.write(up.resolve("a.bin"), data);
        try (ClientSession session = login("guest", "x")) {
            ScpClient scp = ScpClientCreator.instance().createScpClient(session);
            // Uploads go to a.bin relative to the remote start directory and to up/ under
            // /home/guest/. Both are then downloaded back, so each direction is compared with the
            // same random data.
            scp.upload(up.resolve("a.bin"), "a.bin");
            scp.upload(up, "/home/guest/", ScpClient.Option.Recursive);
            scp.download("a.bin", down.resolve("a.bin"));
            // Recursive with TargetIsDirectory puts the remote up folder inside down, which gives
            // down/up/a.bin.
            scp.download("up", down, ScpClient.Option.Recursive, ScpClient.Option.TargetIsDirectory);
            assertArrayEquals(data, Files.readAllBytes(down.resolve("a.bin")));
            assertArrayEquals(data, Files.readAllBytes(down.resolve("up/a.bin")));
            // Runs scp in source mode directly, to read the raw error for a file that does not
            // exist.
            try (ChannelExec missing = session.createExecChannel("scp -f nosuch")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The single zero byte is the SCP acknowledgement that tells the source to start
                // sending.
                missing.setIn(new ByteArrayInputStream(new byte[1]));
                missing.setOut(out);
                missing.open().verify(WAIT);
                missing.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), WAIT);
                assertEquals(Integer.valueOf(1), missing.getExitStatus());
                // In SCP, byte 1 opens a warning or error line; the message must name the path
                // resolved under /home/guest.
                assertTrue(out.toString().matches("\\x01scp: .*/home/guest/nosuch doesn't exist\n"));
            }
        }
    }

    @Test
    public void forwardingWorksOnLoopbackOnlyAndACancelledRemoteForwardClosesItsTunnels() throws Exception {
        // An echo server on a free port chosen by the system. Each accepted socket copies its
        // input back to its output on its own thread until the peer closes.
        ServerSocket echo = new ServerSocket(0);
        Executors.newCachedThreadPool().submit(() -> {
            while (true) {
                Socket socket = echo.accept();
                Executors.newSingleThreadExecutor().submit(() -> socket.getInputStream().transferTo(socket.getOutputStream()));
            }
        });
        // A loopback target, which ExampleAccessManager allows in both directions.
        SshdSocketAddress target = new SshdSocketAddress("127.0.0.1", echo.getLocalPort());
        try (ClientSession session = login("guest", "x")) {
            // Port 0 lets the client pick a free local port, and the returned address carries the
            // port it bound.
            SshdSocketAddress local = session.startLocalPortForwarding(new SshdSocketAddress("localhost", 0), target);
            try (Socket tunnel = new Socket("localhost", local.getPort())) {
                assertEquals('L', echoed(tunnel, 'L'));
            }
            SshdSocketAddress remote = session.startRemotePortForwarding(new SshdSocketAddress("127.0.0.1", 0), target);
            try (Socket tunnel = new Socket("127.0.0.1", remote.getPort())) {
                assertEquals('R', echoed(tunnel, 'R'));
                // Cancelling the remote forward must also close tunnels already open through it,
                // so the next read sees end of stream instead of waiting for the timeout.
                session.stopRemotePortForwarding(remote);
                assertEquals(-1, tunnel.getInputStream().read());
            }
            // The machine's host name, which matches none of the loopback spellings, so the daemon
            // must refuse a channel to it even though the echo port is the same.
            String other = InetAddress.getLocalHost().getHostName();
            try (ChannelDirectTcpip channel = session.createDirectTcpipChannel(local, new SshdSocketAddress(other, echo.getLocalPort()))) {
                // Any exception from opening the channel counts as refusal.
                assertThrows(Exception.class, () -> channel.open().verify(WAIT));
            }
        }
    }

    /**
     * Sends the low byte of c and returns the first byte read back, or -1 at end of stream. A read
     * that waits longer than WAIT throws SocketTimeoutException.
     */
    static int echoed(Socket socket, char c) throws IOException {
        socket.setSoTimeout((int) WAIT.toMillis());
        socket.getOutputStream().write(c);
        return socket.getInputStream().read();
    }
}

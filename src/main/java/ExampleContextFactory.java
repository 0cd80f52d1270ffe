/*
 * Builds the SshContext that each incoming connection uses. The daemon hands this factory to its
 * listener, and createContext receives the remote and local addresses. It returns a context with
 * preferred algorithms, an authorized-keys store, host keys, the authentication provider, the
 * session channel, commands, a file system factory, and socket and timeout settings. Setters that
 * throw SshException are rethrown as IOException, except host-key loading, whose failures do not
 * stop the context from being returned.
 */
import com.maverick.nio.ProtocolContext;
import com.maverick.nio.ProtocolContextFactory;
import com.maverick.ssh.SshException;
import com.maverick.sshd.AuthorizedKeysStoreImpl;
import com.maverick.sshd.Connection;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.platform.FileSystem;
import com.maverick.sshd.platform.FileSystemFactory;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.scp.ScpCommand;
import com.sshtools.publickey.InvalidPassphraseException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

public class ExampleContextFactory implements ProtocolContextFactory {

	public ProtocolContext createContext(InetAddress remoteAddress,

			InetAddress localAddress) throws IOException {

		SshContext sshContext = new SshContext();

		try {
			sshContext.setPreferredKeyExchange("diffie-hellman-group1-sha1");
		} catch (SshException e1) {
			throw new IOException("Could not set preferred key exchange");
		}

		try {
			sshContext.setPreferredCipherCS("aes128-cbc");
			sshContext.setPreferredCipherSC("aes128-cbc");
		} catch (SshException e1) {
			throw new IOException("Could not set preferred cipher");
		}

		try {
			sshContext.setPreferredMacCS("hmac-md5");
			sshContext.setPreferredMacSC("hmac-md5");
		} catch (SshException e1) {
			throw new IOException("Could not set preferred hmac");
		}

		sshContext.setPublicKeyStore(new AuthorizedKeysStoreImpl(
				"authorized_keys"));

		sshContext.setChannelLimit(1000);

		try {
			try {
				// The arguments give the key file, algorithm name and bit size. An SshException
				// from the first call skips the second and is only printed.
				// InvalidPassphraseException is dropped silently, so createContext still returns.
				sshContext.loadOrGenerateHostKey(new File("ssh_host_rsa_key"),
						"ssh-rsa", 2048);
				sshContext.loadOrGenerateHostKey(new File("ssh_host_dsa_key"),
						"ssh-dss", 1024);
			} catch (SshException e) {
				e.printStackTrace();
			}
		} catch (InvalidPassphraseException e) {
		}
		sshContext
				.setBannerMessage("Use the username 'guest' to login with any password.");

		sshContext.setAuthenticationProvider(new ExampleAuthenticationProvider());

		sshContext.supportedChannels().add("session", ExampleSession.class);

		sshContext.setDefaultTerminal("vt100");

		sshContext.setSessionTimeout(300);

		// Each createInstance call returns a new ExampleFileSystem, so no file system instance is
		// shared between calls.
		sshContext.setFileSystemFactory(new FileSystemFactory() {

			public FileSystem createInstance(Connection con,
					String protocolInUse) throws PermissionDeniedException,
					IOException {
				return new ExampleFileSystem();
			}
		});

		sshContext.setAsynchronousFileOperations(false);

		sshContext.setRemoteForwardingCancelKillsTunnels(true);

		// Sets a JVM-wide property that ExampleFileSystem.init reads as its root folder. It is set
		// again on every createContext call, so the last value set applies to every file system
		// created afterwards.
		System.setProperty("ExampleSSHD.filesystem.root", "C:\\");

		sshContext.setAccessManager(new ExampleAccessManager());

		sshContext.supportedCommands().add("scp", ScpCommand.class);
		sshContext.supportedCommands().add("users", ExampleCommand.class);

		sshContext.setSoftwareVersionComments("ExampleSSHD_1.2.3_Comments");

		sshContext.setSocketOptionKeepAlive(true);
		sshContext.setSocketOptionTcpNoDelay(true);
		sshContext.setSocketOptionReuseAddress(true);

		sshContext.setAllowDeniedKEX(true);
		sshContext.setIdleConnectionTimeoutSeconds(60);
		return sshContext;
	}
}

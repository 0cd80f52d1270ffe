/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd;

import com.maverick.nio.ProtocolContext;
import com.maverick.ssh.SshException;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.FileSystemFactory;
import com.sshtools.publickey.InvalidPassphraseException;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.apache.sshd.common.BaseBuilder;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.forward.PortForwardingEventListener;
import org.apache.sshd.common.forward.TcpipClientChannel;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.helpers.AbstractConnectionService;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.ForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.SubsystemFactory;

/** Keeps what the project sets, and applies it to the MINA server of one listening interface. */
public class SshContext extends ProtocolContext {

    /** The classes registered under a name: channels and commands. */
    public static class Registry extends LinkedHashMap<String, Class<?>> {
        public void add(String name, Class<?> cls) {
            put(name, cls);
        }
    }

    private final Registry channels = new Registry();
    private final Registry commands = new Registry();
    private final List<KeyPair> hostKeys = new ArrayList<>();
    private BuiltinDHFactories keyExchange;
    private BuiltinCiphers cipherCS, cipherSC;
    private BuiltinMacs macCS, macSC;
    private AuthorizedKeysStoreImpl publicKeyStore;
    private AuthenticationProvider authenticationProvider;
    private FileSystemFactory fileSystemFactory;
    private AccessManager accessManager;
    private String bannerMessage, defaultTerminal, softwareVersionComments;
    private int channelLimit, idleConnectionTimeoutSeconds;
    private boolean keepAlive, tcpNoDelay, reuseAddress, allowDeniedKEX;
    private boolean remoteForwardingCancelKillsTunnels;
    // MINA has no setting for these: they keep their values.
    private int sessionTimeout;
    private boolean asynchronousFileOperations;
    SshServer server;

    public void setPreferredKeyExchange(String name) throws SshException {
        keyExchange = supported(BuiltinDHFactories.fromFactoryName(name), name);
    }

    public void setPreferredCipherCS(String name) throws SshException {
        cipherCS = supported(BuiltinCiphers.fromFactoryName(name), name);
    }

    public void setPreferredCipherSC(String name) throws SshException {
        cipherSC = supported(BuiltinCiphers.fromFactoryName(name), name);
    }

    public void setPreferredMacCS(String name) throws SshException {
        macCS = supported(BuiltinMacs.fromFactoryName(name), name);
    }

    public void setPreferredMacSC(String name) throws SshException {
        macSC = supported(BuiltinMacs.fromFactoryName(name), name);
    }

    private static <T> T supported(T factory, String name) throws SshException {
        if (factory == null) {
            throw new SshException(name + " is not supported");
        }
        return factory;
    }

    public void setPublicKeyStore(AuthorizedKeysStoreImpl publicKeyStore) {
        this.publicKeyStore = publicKeyStore;
    }

    public void setChannelLimit(int channelLimit) {
        this.channelLimit = channelLimit;
    }

    public void loadOrGenerateHostKey(File file, String type, int bits)
            throws IOException, SshException, InvalidPassphraseException {
        SimpleGeneratorHostKeyProvider provider = new SimpleGeneratorHostKeyProvider(file.toPath());
        // Only RSA and DSA host keys can be loaded or generated; any other type name throws
        // SshException.
        if ("ssh-rsa".equals(type)) {
            provider.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        } else if ("ssh-dss".equals(type)) {
            provider.setAlgorithm(KeyUtils.DSS_ALGORITHM);
        } else {
            throw new SshException(type + " is not a supported host key type");
        }
        provider.setKeySize(bits);
        provider.loadKeys(null).forEach(hostKeys::add);
    }

    public void setBannerMessage(String bannerMessage) {
        this.bannerMessage = bannerMessage;
    }

    public void setAuthenticationProvider(AuthenticationProvider authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }

    public AuthenticationProvider getAuthenticationProvider() {
        return authenticationProvider;
    }

    public Registry supportedChannels() {
        return channels;
    }

    public Registry supportedCommands() {
        return commands;
    }

    public void setDefaultTerminal(String defaultTerminal) {
        this.defaultTerminal = defaultTerminal;
    }

    public String getDefaultTerminal() {
        return defaultTerminal;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void setFileSystemFactory(FileSystemFactory fileSystemFactory) {
        this.fileSystemFactory = fileSystemFactory;
    }

    public FileSystemFactory getFileSystemFactory() {
        return fileSystemFactory;
    }

    public void setAsynchronousFileOperations(boolean asynchronousFileOperations) {
        this.asynchronousFileOperations = asynchronousFileOperations;
    }

    public void setRemoteForwardingCancelKillsTunnels(boolean remoteForwardingCancelKillsTunnels) {
        this.remoteForwardingCancelKillsTunnels = remoteForwardingCancelKillsTunnels;
    }

    public void setAccessManager(AccessManager accessManager) {
        this.accessManager = accessManager;
    }

    public void setSoftwareVersionComments(String softwareVersionComments) {
        this.softwareVersionComments = softwareVersionComments;
    }

    public void setSocketOptionKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setSocketOptionTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public void setSocketOptionReuseAddress(boolean reuseAddress) {
        this.reuseAddress = reuseAddress;
    }

    public void setAllowDeniedKEX(boolean allowDeniedKEX) {
        this.allowDeniedKEX = allowDeniedKEX;
    }

    public void setIdleConnectionTimeoutSeconds(int idleConnectionTimeoutSeconds) {
        this.idleConnectionTimeoutSeconds = idleConnectionTimeoutSeconds;
    }

    void apply(SshServer server) {
        this.server = server;
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKeys));
        // DSA signatures are always moved to the front of the list, whatever host keys were
        // loaded.
        server.setSignatureFactories(first(server.getSignatureFactories(), BuiltinSignatures.dsa));
        // The preferred key exchange is moved to the front only if it is in MINA's default
        // preference list or allowDeniedKEX is set; otherwise the setting has no effect.
        if (keyExchange != null && (allowDeniedKEX || BaseBuilder.DEFAULT_KEX_PREFERENCE.contains(keyExchange))) {
            server.setKeyExchangeFactories(first(server.getKeyExchangeFactories(), ServerBuilder.DH2KEX.apply(keyExchange)));
        }
        // MINA keeps one cipher list and one MAC list for both directions, so the CS choice ends
        // up first, the SC choice second, and the two are not kept apart.
        server.setCipherFactories(first(first(server.getCipherFactories(), cipherSC), cipherCS));
        server.setMacFactories(first(first(server.getMacFactories(), macSC), macCS));
        CoreModuleProperties.SERVER_IDENTIFICATION.set(server, server.getVersion() + " " + softwareVersionComments);
        CoreModuleProperties.IDLE_TIMEOUT.set(server, Duration.ofSeconds(idleConnectionTimeoutSeconds));
        CoreModuleProperties.MAX_CONCURRENT_CHANNELS.set(server, channelLimit);
        CoreModuleProperties.SOCKET_KEEPALIVE.set(server, keepAlive);
        CoreModuleProperties.TCP_NODELAY.set(server, tcpNoDelay);
        CoreModuleProperties.SOCKET_REUSEADDR.set(server, reuseAddress);
        server.setPublickeyAuthenticator(publicKeyStore);
        // Agent and X11 forwarding are always refused; only TCP forwarding is put to the
        // AccessManager.
        server.setForwardingFilter(new ForwardingFilter() {
            public boolean canForwardAgent(Session session, String requestType) {
                return false;
            }

            public boolean canForwardX11(Session session, String requestType) {
                return false;
            }

            public boolean canListen(SshdSocketAddress address, Session session) {
                return accessManager.canListen(new Connection((ServerSession) session, SshContext.this),
                        address.getHostName(), address.getPort());
            }

            public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
                return accessManager.canConnect(new Connection((ServerSession) session, SshContext.this),
                        address.getHostName(), address.getPort());
            }
        });
        if (remoteForwardingCancelKillsTunnels) { // MINA leaves the tunnels of a cancelled remote forward open
            server.addPortForwardingEventListener(new PortForwardingEventListener() {
                public void tornDownExplicitTunnel(Session session, SshdSocketAddress address, boolean localForwarding,
                        SshdSocketAddress remoteAddress, Throwable reason) {
                    for (Channel channel : ((AbstractConnectionService) session.getService(ConnectionService.class)).getChannels()) {
                        if (channel instanceof TcpipClientChannel
                                && ((TcpipClientChannel) channel).getTunnelExit().getPort() == address.getPort()) {
                            channel.close(false);
                        }
                    }
                }
            });
        }
        // sftp is the only subsystem registered; a request for any other subsystem finds no
        // factory.
        server.setSubsystemFactories(List.of(new SubsystemFactory() {
            public String getName() {
                return "sftp";
            }

            public Command createSubsystem(ChannelSession channel) throws IOException {
                return create(SftpSubsystem.class, channel, null);
            }
        }));
        CoreModuleProperties.WELCOME_BANNER.set(server, bannerMessage + "\r\n");
        server.setPasswordAuthenticator((username, password, session) ->
                authenticationProvider.verifyPassword(new Connection(session, this), username, password));
        // A shell request creates the class registered as "session" in supportedChannels.
        server.setShellFactory(channel -> create(channels.get("session"), channel, null));
        // The command is looked up by its first space-separated word; an unregistered name gives a
        // channel that writes "name: command not found" and exits with status 1.
        server.setCommandFactory((channel, command) -> create(commands.get(command.split(" ")[0]), channel, command));
    }

    /** The list with the item moved, or added, to its front. */
    private static <T extends NamedResource> List<T> first(List<T> list, T item) {
        List<T> result = new ArrayList<>(list);
        if (item != null) {
            result.removeIf(factory -> factory.getName().equals(item.getName()));
            result.add(0, item);
        }
        return result;
    }

    private SessionChannel create(Class<?> cls, ChannelSession channel, String command) throws IOException {
        try {
            // The registered class must have an accessible no-argument constructor; a reflection
            // failure is rethrown as IOException.
            SessionChannel process = cls != null ? (SessionChannel) cls.getDeclaredConstructor().newInstance()
                    : new SessionChannel() {
                        protected int execute() throws IOException {
                            throw new IOException(command.split(" ")[0] + ": command not found");
                        }
                    };
            process.connection = new Connection(channel.getServerSession(), this);
            process.command = command;
            return process;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}

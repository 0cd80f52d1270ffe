/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd;

import com.maverick.nio.DaemonContext;
import com.maverick.nio.ProtocolContextFactory;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.sshd.common.config.VersionProperties;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.session.ServerSession;

/** Starts a MINA server for each listening interface that configure adds. */
public abstract class AbstractSshDaemon {
    private final List<SshContext> contexts = new ArrayList<>();

    protected abstract void configure(DaemonContext context) throws IOException;

    public void startup() throws IOException {
        DaemonContext daemonContext = new DaemonContext();
        configure(daemonContext);
        for (Map.Entry<InetSocketAddress, ProtocolContextFactory> listener : daemonContext.listeningInterfaces.entrySet()) {
            InetSocketAddress address = listener.getKey();
            SshContext context = (SshContext) listener.getValue().createContext(null, address.getAddress());
            SshServer server = SshServer.setUpDefaultServer();
            server.setHost(address.getHostString());
            server.setPort(address.getPort());
            context.apply(server);
            server.start();
            contexts.add(context);
        }
    }

    /** The authenticated connections open on the daemon. */
    public List<Connection> getActiveConnections() {
        List<Connection> connections = new ArrayList<>();
        for (SshContext context : contexts) {
            for (Session session : context.server.getActiveSessions()) {
                if (session.isAuthenticated()) {
                    connections.add(new Connection((ServerSession) session, context));
                }
            }
        }
        return connections;
    }

    public static String getVersion() {
        return VersionProperties.getVersionProperties().get("sshd-version");
    }

    /** The build date of the served SSH package: the time of its version file in its jar. */
    public static Date getReleaseDate() {
        try {
            return new Date(((JarURLConnection) VersionProperties.class
                    .getResource("/org/apache/sshd/sshd-version.properties").openConnection()).getJarEntry().getTime());
        } catch (IOException e) {
            return null;
        }
    }
}

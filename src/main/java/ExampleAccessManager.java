/*
 * Allows port forwarding only when the host given names this machine's loopback. canConnect and
 * canListen both ignore the connection and the port and pass the host to one text check, so a
 * tunnel and a listener follow the same rule.
 */
import com.maverick.sshd.AccessManager;
import com.maverick.sshd.Connection;

/**
 * <p>This class provides an example access manager: port forwarding is only
 * allowed to, and on, this machine's loopback.</p>
 * 
 */
public class ExampleAccessManager implements AccessManager {

    public boolean canConnect(final Connection con, final String host, final int port) {
        return isLoopback(host);
    }

    public boolean canListen(final Connection con, final String host, final int port) {
        return isLoopback(host);
    }

    private boolean isLoopback(final String host) {
        return host.equalsIgnoreCase("localhost") || host.equals("::1")
                        || host.equals("0:0:0:0:0:0:0:1")
                        || host.matches("127(\\.\\d{1,3}){3}");
    }

}

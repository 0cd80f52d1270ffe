import com.maverick.sshd.AccessManager;
import com.maverick.sshd.Connection;

/**
 * <p>This class provides an example access manager: port forwarding is only
 * allowed to, and on, this machine's loopback.</p>
 * 
 */
public class ExampleAccessManager implements AccessManager {

    public boolean canConnect(final Connection con, final String host, final int port) {
        return false;
    }

    public boolean canListen(final Connection con, final String host, final int port) {
        return false;
    }

}

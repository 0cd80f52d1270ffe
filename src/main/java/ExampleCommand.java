/*
 * Writes one line per connection that the daemon reports as active, the caller's own included,
 * then exits with status zero.
 */
import com.maverick.sshd.Connection;
import com.maverick.sshd.SessionChannel;

import java.io.IOException;

/**
 * <p>This class provides an example command: it prints the user names of the
 * connections open on the daemon.</p>
 * 
 */
public class ExampleCommand extends SessionChannel {

    protected int execute() throws IOException {
        for (final Connection con : ExampleSSHD.getInstance().getActiveConnections()) {
            // Each name is encoded with the platform's default charset and ends in a bare LF, not
            // CR LF.
            out.write((con.getUsername() + "\n").getBytes());
        }
        return 0;
    }

}

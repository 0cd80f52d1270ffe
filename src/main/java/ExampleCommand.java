import com.maverick.sshd.SessionChannel;

import java.io.IOException;

/**
 * <p>This class provides an example command: it prints the user names of the
 * connections open on the daemon.</p>
 * 
 */
public class ExampleCommand extends SessionChannel {

    protected int execute() throws IOException {
        return 0;
    }

}

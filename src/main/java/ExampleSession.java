import com.maverick.sshd.SessionChannel;

import java.io.IOException;

/**
 * <p>This class provides an example shell: it greets the user and echoes each
 * line typed until the user types <em>exit</em>.</p>
 * 
 */
public class ExampleSession extends SessionChannel {

    protected int execute() throws IOException {
        return 0;
    }

}

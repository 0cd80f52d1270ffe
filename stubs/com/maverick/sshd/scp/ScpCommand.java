/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd.scp;

import com.maverick.sshd.SessionChannel;
import java.io.IOException;

public class ScpCommand extends SessionChannel {
    protected int execute() throws IOException {
        throw new IOException("scp is not available");
    }
}

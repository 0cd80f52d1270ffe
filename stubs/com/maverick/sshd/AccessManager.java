/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd;

public interface AccessManager {
    boolean canConnect(Connection con, String host, int port);

    boolean canListen(Connection con, String host, int port);
}

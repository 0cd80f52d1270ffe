/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd.platform;

import com.maverick.sshd.Connection;

public interface AuthenticationProvider {
    boolean verifyPassword(Connection con, String username, String password);

    String getGroup(Connection con);
}

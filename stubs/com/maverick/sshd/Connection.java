/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd;

import org.apache.sshd.server.session.ServerSession;

public class Connection {
    private final ServerSession session;
    private final SshContext context;

    Connection(ServerSession session, SshContext context) {
        this.session = session;
        this.context = context;
    }

    public String getUsername() {
        return session.getUsername();
    }

    public SshContext getContext() {
        return context;
    }
}

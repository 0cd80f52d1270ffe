/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.nio;

import java.io.IOException;
import java.net.InetAddress;

public interface ProtocolContextFactory {
    ProtocolContext createContext(InetAddress remoteAddress, InetAddress localAddress) throws IOException;
}

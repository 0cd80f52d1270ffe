/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.nio;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class DaemonContext {
    public final Map<InetSocketAddress, ProtocolContextFactory> listeningInterfaces = new LinkedHashMap<>();

    public void addListeningInterface(String address, int port, ProtocolContextFactory factory) {
        listeningInterfaces.put(new InetSocketAddress(address, port), factory);
    }
}

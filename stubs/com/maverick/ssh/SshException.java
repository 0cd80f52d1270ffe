/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.ssh;

public class SshException extends Exception {
    public SshException(String message) {
        super(message);
    }
}

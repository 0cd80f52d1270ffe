/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd.platform;

public class InvalidHandleException extends Exception {
    public InvalidHandleException(String message) {
        super(message);
    }
}

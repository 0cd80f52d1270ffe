/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd.platform;

public class UnsupportedFileOperationException extends Exception {
    public UnsupportedFileOperationException(String message) {
        super(message);
    }
}

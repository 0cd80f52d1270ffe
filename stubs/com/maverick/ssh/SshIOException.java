/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.ssh;

import java.io.IOException;

public class SshIOException extends IOException {
}

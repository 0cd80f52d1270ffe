/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.sshtools.publickey;

public class InvalidPassphraseException extends Exception {
}

/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd;

import java.nio.file.Paths;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;

public class AuthorizedKeysStoreImpl extends AuthorizedKeysAuthenticator {
    public AuthorizedKeysStoreImpl(String file) {
        super(Paths.get(file));
    }
}

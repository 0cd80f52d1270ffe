/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd.platform;

import com.maverick.sshd.Connection;
import java.io.IOException;

public interface FileSystemFactory {
    FileSystem createInstance(Connection con, String protocolInUse) throws PermissionDeniedException, IOException;
}

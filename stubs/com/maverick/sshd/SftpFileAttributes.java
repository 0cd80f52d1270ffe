/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd;

import static org.apache.sshd.sftp.common.SftpConstants.S_IFDIR;

import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

public class SftpFileAttributes {
    /**
     * Only the size, the permissions and the two times are kept; the owner, group and extended
     * attributes of SFTP attributes are not kept.
     */
    UnsignedInteger64 size;
    UnsignedInteger32 permissions, accessedTime, modifiedTime;

    public void setSize(UnsignedInteger64 size) {
        this.size = size;
    }

    public void setPermissions(UnsignedInteger32 permissions) {
        this.permissions = permissions;
    }

    public void setTimes(UnsignedInteger32 accessedTime, UnsignedInteger32 modifiedTime) {
        this.accessedTime = accessedTime;
        this.modifiedTime = modifiedTime;
    }

    public UnsignedInteger32 getModifiedTime() {
        return modifiedTime;
    }

    public UnsignedInteger64 getSize() {
        return size;
    }

    public boolean isDirectory() {
        return permissions != null && (permissions.longValue() & S_IFDIR) != 0;
    }
}

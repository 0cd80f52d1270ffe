/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd;

public class SftpFile {
    final String filename;
    final SftpFileAttributes attributes;

    public SftpFile(String filename, SftpFileAttributes attributes) {
        this.filename = filename;
        this.attributes = attributes;
    }

    public String getFilename() {
        return filename;
    }
}

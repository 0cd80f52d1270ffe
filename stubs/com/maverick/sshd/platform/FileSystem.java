/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd.platform;

import com.maverick.sshd.Connection;
import com.maverick.sshd.SftpFile;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** The virtual file system behind SFTP and SCP. */
public interface FileSystem {
    void init(Connection con, String protocolInUse) throws IOException;

    void closeFilesystem();

    boolean makeDirectory(String path) throws PermissionDeniedException, FileNotFoundException, IOException;

    SftpFileAttributes getFileAttributes(byte[] handle) throws IOException, InvalidHandleException;

    SftpFileAttributes getFileAttributes(String path) throws IOException, FileNotFoundException, PermissionDeniedException;

    byte[] openDirectory(String path) throws PermissionDeniedException, FileNotFoundException, IOException;

    /**
     * SftpSubsystem answers SSH_FX_EOF when this throws EOFException, which is how a finished
     * listing is reported.
     */
    SftpFile[] readDirectory(byte[] handle) throws InvalidHandleException, EOFException, IOException, PermissionDeniedException;

    InputStream getInputStream(String path) throws FileNotFoundException, PermissionDeniedException, IOException;

    byte[] openFile(String path, UnsignedInteger32 flags, SftpFileAttributes attrs)
            throws PermissionDeniedException, FileNotFoundException, IOException;

    int readFile(byte[] handle, UnsignedInteger64 offset, byte[] buf, int start, int numBytesToRead)
            throws InvalidHandleException, EOFException, IOException;

    void writeFile(byte[] handle, UnsignedInteger64 offset, byte[] data, int off, int len)
            throws InvalidHandleException, IOException;

    void closeFile(byte[] handle) throws InvalidHandleException, IOException;

    void removeFile(String path) throws PermissionDeniedException, IOException, FileNotFoundException;

    void renameFile(String oldpath, String newpath) throws PermissionDeniedException, FileNotFoundException, IOException;

    String getDefaultPath();

    void removeDirectory(String path) throws PermissionDeniedException, FileNotFoundException, IOException;

    void setFileAttributes(String path, SftpFileAttributes attrs) throws PermissionDeniedException, IOException, FileNotFoundException;

    void setFileAttributes(byte[] handle, SftpFileAttributes attrs) throws PermissionDeniedException, IOException, InvalidHandleException;

    SftpFile readSymbolicLink(String path)
            throws UnsupportedFileOperationException, FileNotFoundException, IOException, PermissionDeniedException;

    void createSymbolicLink(String link, String target)
            throws UnsupportedFileOperationException, FileNotFoundException, IOException, PermissionDeniedException;

    String getRealPath(String path) throws IOException, FileNotFoundException;
}

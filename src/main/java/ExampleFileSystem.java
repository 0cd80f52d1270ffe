/*
 * Serves file-system requests from SSH clients out of a folder on the local disk, rooted at a
 * folder chosen in init from a system property. Every path-based method passes the client's path
 * through translateVFSPath, which resolves it under that root and refuses anything whose canonical
 * form lies outside it. Opening a file or directory stores an OpenFile or OpenDirectory in
 * openFiles under a random UUID string and returns that string's bytes as the handle. The read,
 * write, attribute and close methods look the handle up again in that map. init must run before
 * any other call because it alone sets root and the home folder, and each open file keeps a
 * RandomAccessFile open until closeFile or closeFilesystem closes it.
 */
import com.maverick.ssh.SshIOException;
import com.maverick.sshd.Connection;
import com.maverick.sshd.SftpFile;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.FileSystem;
import com.maverick.sshd.platform.InvalidHandleException;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.platform.UnsupportedFileOperationException;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * <p>This class provides an example Virtual File System implementation.</p>
 * 
 */
public class ExampleFileSystem implements FileSystem {
    /**
     * Static, so it is shared by every instance. Each debug message below is built only when debug
     * logging is enabled for the logger named FS.
     */
    static Logger log = Logger.getLogger("FS");

    /**
     * State behind one open-file handle: the local File, the RandomAccessFile kept open until
     * closeFile, the open flag bits that readFile and writeFile test on every call, and the
     * client's path used by setFileAttributes and getPathForHandle.
     */
    class OpenFile {
        File f;
        RandomAccessFile raf;
        UnsignedInteger32 flags;
        String path;

        public OpenFile(final File f, final RandomAccessFile raf,
                        final UnsignedInteger32 flags, final String path) {
            this.f = f;
            this.raf = raf;
            this.flags = flags;
            this.path = path;
        }

        public File getFile() {
            return f;
        }

        public RandomAccessFile getRandomAccessFile() {
            return raf;
        }

        public UnsignedInteger32 getFlags() {
            return flags;
        }

        public String getPath() {
            return path;
        }

    }

    /**
     * State behind one open-directory handle. The child list is taken once, when the handle is
     * opened, so files added or removed later are not seen by readDirectory; readpos is the index
     * of the next child to return.
     */
    class OpenDirectory {
        File f;
        File[] children;
        int readpos = 0;
        String path; // The virtual path
        String realPath; // The real path

        public OpenDirectory(final String realPath, final String path,
                        final File f) throws IOException {
            this.path = path;
            this.realPath = realPath;
            this.f = f;
            // listFiles gives null when the directory cannot be listed; the open still succeeds
            // and readDirectory raises the IOException on the first read.
            this.children = f.listFiles();
        }

        public File getFile() {
            return f;
        }

        public String getPath() {
            return path;
        }

        public File[] getChildren() {
            return children;
        }

        public int getPosition() {
            return readpos;
        }

        public void setPosition(final int readpos) {
            this.readpos = readpos;
        }

    }

    /**
     * Maps the handle string (the UUID text) to an OpenFile or OpenDirectory, and each method
     * tells them apart with instanceof. closeFilesystem removes entries through this map's key-set
     * iterator.
     */
    private Map openFiles = new ConcurrentHashMap();
    SshContext context;
    Connection con;
    AuthenticationProvider authentication;
    String username;
    String group;
    /**
     * Local folder that every client path is resolved against; set only in init.
     */
    File root;
    /**
     * root/home/<username>, created in init and reported to clients by getDefaultPath.
     */
    private File homeFolder;

    public File getRoot() {
        return root;
    }

    public File getHome() {
        return homeFolder;
    }

    public void init(final Connection con, final String protocolInUse)
                    throws IOException {

        if (log.isDebugEnabled()) {
            log.debug("Started File System Initialization");
        }

        context = con.getContext();
        this.con = con;
        authentication = context.getAuthenticationProvider();
        username = con.getUsername();
        group = authentication.getGroup(con);

        if (log.isDebugEnabled()) {
            log.debug("Completed File System Initialization");
        }

        // The root comes from the system property ExampleSSHD.filesystem.root, which
        // ExampleContextFactory sets whenever it builds a context. Only when that property is
        // absent does it fall back to an ExampleSSHD_FileSystem folder under user.home.
        root = new File(
                        System
                                        .getProperty(
                                                        "ExampleSSHD.filesystem.root",
                                                        (System.getProperty(
                                                                        "user.home",
                                                                        "")
                                                                        + File.separator + "ExampleSSHD_FileSystem")));

        // mkdirs also creates root itself when it does not exist yet, so a fresh root always has
        // at least home/<username> in it.
        homeFolder = new File(root, "home/" + con.getUsername());
        homeFolder.mkdirs();
    }

    public void closeFilesystem() {
        // Runs when the session ends to release every handle still open. closeFile(...,false)
        // closes an OpenFile's RandomAccessFile but leaves the map entry and returns true, so the
        // removal is done here through the iterator. An exception from one handle is swallowed so
        // the remaining handles are still closed.
        for (final Iterator it = openFiles.keySet().iterator(); it.hasNext();) {
            final Object obj = it.next();
            try {
                if (closeFile(((String) obj).getBytes(), false)) {
                    it.remove();
                }
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Converts a client path to a local File: backslashes become forward slashes, and the result
     * is resolved as a child of root, whose canonical form must stay inside root. Example with
     * root /srv/fs: "/home/bob/a.txt" gives /srv/fs/home/bob/a.txt, while "/home/../../etc"
     * canonicalizes to /srv/etc and throws "Permission denied".
     */
    public File translateVFSPath(String vfspath) throws IOException {
        vfspath = vfspath.replace('\\', '/');
        final File f = new File(root, vfspath);
        if (!isWithinRoot(f)) {
            throw new IOException("Permission denied");
        }
        return f;
    }

    /**
     * Compares canonical paths so that ".." segments are resolved before the test. The separator
     * is appended before the prefix check so that a sibling such as /srv/fs2 does not pass for
     * root /srv/fs; root itself matches through the equality test.
     */
    private boolean isWithinRoot(final File f) throws IOException {
        final String base = root.getCanonicalPath();
        final String target = f.getCanonicalPath();
        final String prefix = base.endsWith(File.separator) ? base : base
                        + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Inverse of translateVFSPath for files under root: it drops as many leading characters as
     * root's absolute path has. Example: with root /srv/fs, /srv/fs/home/bob becomes /home/bob.
     */
    public String translateNFSPath(final File nfspath) {
        return nfspath.getAbsolutePath().substring(
                        (root.getAbsolutePath().length()));
    }

    /**
     * <p>
     * Create a directory and any parent directories.
     * 
     * @param path
     *                is the path to create.
     * @throws PermissionDeniedException
     *                 if permission is denied
     * @throws FileNotFoundException
     *                 if a parent directory does not exist, and isn't created
     *                 by the implementation.
     * @throws IOException
     */
    public boolean makeDirectory(final String path)
                    throws PermissionDeniedException, FileNotFoundException,
                    IOException {
        final File f = translateVFSPath(path);

        if (log.isDebugEnabled()) {
            log.debug("Creating directory(s) " + f);
        }

        // An existing path, whether file or directory, gives false. Otherwise mkdirs creates any
        // missing parents, and the result is whether the path exists afterwards.
        if (f.exists()) {
            return false;
        } else {
            f.mkdirs();
        }

        return f.exists();

    }

    /**
     * <p>
     * Retrieve the attributes of an open file, or directory
     * 
     * @param handle
     *                is the handle of the file to get attributes for.
     * @return <code>SftpFileAttributes</code> the attributes of the file.
     * @throws IOException
     * @throws InvalidHandleException
     */

    public SftpFileAttributes getFileAttributes(final byte[] handle)
                    throws IOException, InvalidHandleException {
        // The handle bytes are decoded as US-ASCII to rebuild the map key; a key not in the map
        // ends in InvalidHandleException at the bottom.
        final String shandle = getHandle(handle);
        File f;

        if (openFiles.containsKey(shandle)) {
            final Object obj = openFiles.get(shandle);
            if (obj instanceof OpenFile) {
                f = ((OpenFile) obj).getFile();
            } else if (obj instanceof OpenDirectory) {
                f = ((OpenDirectory) obj).getFile();
            } else {
                throw new IOException("Unexpected open file handle");
            }

            final SftpFileAttributes attrs = new SftpFileAttributes();
            // Size is the length for regular files and 0 for directories. The permission is one
            // fixed octal mode for directories and another for everything else, not read from the
            // disk.
            attrs.setSize(new UnsignedInteger64(f.isFile() ? f.length() : 0));
            attrs.setPermissions(new UnsignedInteger32(f.isDirectory() ? 040755 : 0100644));
            // Directories report time 0. File.lastModified is in milliseconds, so it is divided by
            // 1000 and then clamped into the unsigned 32-bit range of UnsignedInteger32: a
            // negative value becomes 0, and anything above 4294967295 (2^32 − 1) becomes that
            // maximum.
            final long lastModifiedTime = f.isFile() ? f.lastModified() : 0;

            long modifiedInSecs = lastModifiedTime / 1000;
            if (modifiedInSecs < 0) {

                if (log.isDebugEnabled()) {
                    log.debug("Last modified value for file " + f.getName()
                                    + " is invalid for SFTP protocol ["
                                    + lastModifiedTime + "]");
                }

                modifiedInSecs = 0;
            } else if (modifiedInSecs > 4294967295L) {

                if (log.isDebugEnabled()) {
                    log.debug("Last modified value for file " + f.getName()
                                    + " is invalid for SFTP protocol ["
                                    + lastModifiedTime + "]");
                }

                modifiedInSecs = 4294967295L;
            }

            // The same seconds value is passed as both times to setTimes.
            attrs.setTimes(new UnsignedInteger32(modifiedInSecs),
                            new UnsignedInteger32(modifiedInSecs));

            return attrs;
        } else {
            throw new InvalidHandleException("The handle is invalid");
        }
    }

    /**
     * <p>
     * Retrieve file/directory attributes
     * 
     * @param path
     *                is the path of the file to get attribute for.
     * @return <code>SftpFileAttributes</code> the attributes of the file.
     * @throws IOException
     * @throws PermissionDeniedException
     * @throws FileNotFoundException
     */

    public SftpFileAttributes getFileAttributes(final String path)
                    throws IOException, FileNotFoundException,
                    PermissionDeniedException {
        if (log.isDebugEnabled()) {
            log.debug("Getting file attributes for " + path);
        }

        // Same attribute rules as the handle overload, but looked up by path. A missing path
        // raises FileNotFoundException, which also aborts a readDirectory batch that calls this
        // for each child.
        final File f = translateVFSPath(path);

        if (!f.exists()) {
            throw new FileNotFoundException(translateVFSPath(path)
                            + " doesn't exist");
        }
        final SftpFileAttributes attrs = new SftpFileAttributes();
        attrs.setSize(new UnsignedInteger64(f.isFile() ? f.length() : 0));
        attrs.setPermissions(new UnsignedInteger32(f.isDirectory() ? 040755 : 0100644));

        final long lastModifiedTime = f.isFile() ? f.lastModified() : 0;

        long modifiedInSecs = lastModifiedTime / 1000;
        if (modifiedInSecs < 0) {

            if (log.isDebugEnabled()) {
                log.debug("Last modified value for file " + f.getName()
                                + " is invalid for SFTP protocol ["
                                + modifiedInSecs + "/" + lastModifiedTime + "]");
            }

            modifiedInSecs = 0;
        } else if (modifiedInSecs > 4294967295L) {

            if (log.isDebugEnabled()) {
                log.debug("Last modified value for file " + f.getName()
                                + " is invalid for SFTP protocol ["
                                + modifiedInSecs + "/" + lastModifiedTime + "]");
            }

            modifiedInSecs = 4294967295L;
        }

        attrs.setTimes(new UnsignedInteger32(modifiedInSecs),
                        new UnsignedInteger32(modifiedInSecs));

        return attrs;
    }

    /**
     * <p>
     * Open a directory, and return a byte array handle.
     * 
     * @param path
     *                is the path of a directory to open.
     * @return byte[]
     * @throws PermissionDeniedException
     * @throws FileNotFoundException
     * @throws IOException
     */

    public byte[] openDirectory(final String path)
                    throws PermissionDeniedException, FileNotFoundException,
                    IOException {
        final File f = translateVFSPath(path);

        // Only an existing directory gets a handle. A regular file raises IOException, and a
        // missing path raises FileNotFoundException.
        if (f.exists()) {
            if (f.isDirectory()) {
                final byte[] handle = getHandle();
                // The client path is stored in both path fields because readDirectory builds child
                // paths from it and sends them back through translateVFSPath.
                openFiles.put(getHandle(handle), new OpenDirectory(path, path,
                                f));

                return handle;
            } else {
                throw new IOException(translateVFSPath(path)
                                + " is not a directory");
            }
        } else {
            throw new FileNotFoundException(translateVFSPath(path)
                            + " does not exist");
        }
    }

    /**
     * A handle is the 36-character text form of a random UUID as bytes. It is pure ASCII, so the
     * US-ASCII decoding in getHandle(byte[]) gives back exactly the string used as the map key.
     */
    private byte[] getHandle() throws UnsupportedEncodingException,
                    IOException, SshIOException {
        return UUID.randomUUID().toString().getBytes();
    }

    /**
     * Rebuilds the openFiles key from handle bytes sent back by the client.
     */
    private String getHandle(final byte[] b) throws UnsupportedEncodingException {
        return new String(b, "US-ASCII");
    }

    /**
     * <p>
     * Read from a directory
     * 
     * @param handle
     *                is the handle of the directory.
     * @return <code>SftpFile[]</code>
     * @throws UnsupportedEncodingException
     * 
     * @throws InvalidHandleException
     * @throws EOFException
     * @throws IOException
     * @throws PermissionDeniedException
     */
    public SftpFile[] readDirectory(final byte[] handle)
                    throws InvalidHandleException, EOFException, IOException,
                    PermissionDeniedException {
        final String shandle = getHandle(handle);
        if (openFiles.containsKey(shandle)) {
            final Object obj = openFiles.get(shandle);
            if (obj instanceof OpenDirectory) {
                final OpenDirectory dir = (OpenDirectory) obj;

                final int pos = dir.getPosition();
                final File[] children = dir.getChildren();

                if (children == null) {
                    throw new IOException("Permission denined.");
                }

                // Returns at most 100 entries per call, counted from readpos. Example with 250
                // children: successive calls return 100, 100 and 50 entries; the fourth finds
                // count 0 and throws EOFException, which marks the end of the listing.
                final int count = ((children.length - pos) < 100) ? (children.length - pos)
                                : 100;

                if (count > 0) {

                    final Vector files = new Vector();

                    for (int i = 0; i < count; i++) {
                        final File f = children[pos + i];

                        // Children that are neither a regular file nor a directory are left out of
                        // the result but still count toward the batch, so a batch can hold fewer
                        // than 100 entries without being the last.
                        if ((children[pos + i].isFile())
                                        || children[pos + i].isDirectory()) {
                            // The child path is the stored client path plus one slash and the
                            // name; getFileAttributes(String) resolves it under root again.
                            final String absolutePath = dir.realPath
                                            + (dir.realPath.endsWith("/") ? ""
                                                            : "/")
                                            + f.getName();
                            final SftpFile sftpfile = new SftpFile(f.getName(),
                                            getFileAttributes(absolutePath));
                            files.add(sftpfile);
                        }
                    }

                    // readpos advances by count, not by the number of entries returned, so skipped
                    // children are never revisited.
                    dir.readpos = pos + count;

                    final SftpFile[] sf = new SftpFile[files.size()];
                    files.copyInto(sf);

                    return sf;
                } else {
                    throw new EOFException("There are no more files");
                }
            } else {
                throw new InvalidHandleException(
                                "Handle is not an open directory");
            }
        }
        throw new InvalidHandleException("The handle is invalid");

    }

    /**
     * <p>
     * Open a file and return an input stream for reading the file contents.
     * 
     * @param path
     *                is the path of the file.
     * @return
     * @throws FileNotFoundException
     * @throws PermissionDeniedException
     * @throws IOException
     */

    public InputStream getInputStream(final String path)
                    throws FileNotFoundException, PermissionDeniedException,
                    IOException {
        // Opens a plain stream on the translated path without creating a handle, so the stream is
        // not tracked in openFiles and only the caller can close it.
        final File f = translateVFSPath(path);
        return new FileInputStream(f);
    }

    /**
     * <p>
     * Open a file, and return a byte array handle.
     * 
     * @param path
     *                is the path of the file to open.
     * @param flags
     *                will contain OpenFlags.SSH_FXF_*
     * @param attrs
     *                containing file attributes for creation (if required)
     * @return byte[] is an opaque file handle that can be used in subsequent
     *         operations.
     * @throws UnsupportedEncodingException
     * @throws PermissionDeniedException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public byte[] openFile(final String path, final UnsignedInteger32 flags,
                    final SftpFileAttributes attrs)
                    throws PermissionDeniedException, FileNotFoundException,
                    IOException {
        final File f = translateVFSPath(path);

        // Bit 8 of flags allows a missing file to be created; without it a missing path raises
        // FileNotFoundException. Bits 8 and 32 together make an existing file an error.
        if (!f.exists()) {
            if ((flags.longValue() & 8) == 8) {
                // Create if does not exist
                f.createNewFile();
            } else {
                throw new FileNotFoundException(translateVFSPath(path)
                                + " does not exist");
            }
        } else if (((flags.longValue() & 8) == 8)
                        && ((flags.longValue() & 32) == 32)) {
            throw new IOException(translateVFSPath(path) + " already exists");
        }

        // Bit 2 selects mode "rw"; otherwise "r". Opening does not need bit 1, but readFile
        // refuses handles without it, so a handle opened with bit 2 alone can be written but not
        // read.
        final String mode = "r"
                        + (((flags.longValue() & 2) == 2) ? "w" : "");

        // Truncation (bit 16) happens only when bit 8 is also set. It deletes and re-creates the
        // file before the RandomAccessFile is opened.
        if ((flags.longValue() & 8) == 8) {
            if ((flags.longValue() & 16) == 16) {
                // Truncate the file if it already exists
                f.delete();
                f.createNewFile();
            }
        }

        // Opened after any create or truncate step, so it sees the final file; an "r" open of a
        // missing path would fail with FileNotFoundException.
        final RandomAccessFile raf = new RandomAccessFile(f, mode);

        final byte[] handle = getHandle();

        // The flags are kept with the handle because readFile and writeFile check them on every
        // call.
        openFiles.put(getHandle(handle), new OpenFile(f, raf, flags, path));

        return handle;
    }

    /**
     * <p>
     * Read from a file opened for reading.
     * 
     * @param handle
     *                is the file handle.
     * @param offset
     *                is the offset in bytes where the read should commence.
     * @param buf
     *                the output buffer for the data.
     * @param start
     *                the offset within the buffer
     * @param numBytesToRead
     *                the number of bytes to read
     * @return int the number of bytes read
     * @throws UnsupportedEncodingException
     * 
     * @throws InvalidHandleException
     * @throws EOFException
     * @throws IOException
     */
    public int readFile(final byte[] handle, final UnsignedInteger64 offset,
                    final byte[] buf, final int start, final int numBytesToRead)
                    throws InvalidHandleException, EOFException, IOException {
        final String shandle = getHandle(handle);

        if (openFiles.containsKey(shandle)) {
            final Object obj = openFiles.get(shandle);
            if (obj instanceof OpenFile) {
                final OpenFile file = (OpenFile) obj;
                // Bit 1 of the open flags must be set. The pointer is moved only when it differs
                // from the requested offset, so sequential reads need no seek: after 4096 bytes
                // read at offset 0 the pointer is 4096, and a request at 4096 reads on directly.
                if ((file.getFlags().longValue() & 1) == 1) {
                    if (file.getRandomAccessFile().getFilePointer() != offset
                                    .longValue()) {
                        file.getRandomAccessFile().seek(offset.longValue());
                    }

                    // Can return fewer bytes than requested. RandomAccessFile.read gives -1 only
                    // at end of file, and that case is reported as EOFException rather than as a
                    // count.
                    final int read = file.getRandomAccessFile().read(buf,
                                    start, numBytesToRead);
                    if (read < 0) {
                        throw new EOFException("End of file");
                    }
                    return read;

                }
                throw new InvalidHandleException(
                                "The file handle was not opened for reading");
            }
            throw new InvalidHandleException("Handle is not an open file");
        }
        throw new InvalidHandleException("The handle is invalid");
    }

    /**
     * <p>
     * Write to a file opened for writing.
     * 
     * @param handle
     *                is the file handle.
     * @param offset
     *                is the offset in bytes where the write should commence.
     * @param data
     *                the input buffer for the data.
     * @param off
     *                the offset within the buffer
     * @param len
     *                the number of bytes to write
     * 
     * @throws UnsupportedEncodingException
     * 
     * @throws InvalidHandleException
     * @throws EOFException
     * @throws IOException
     */

    public void writeFile(final byte[] handle, final UnsignedInteger64 offset,
                    final byte data[], final int off, final int len)
                    throws InvalidHandleException, IOException {
        final String shandle = getHandle(handle);
        if (openFiles.containsKey(shandle)) {
            final Object obj = openFiles.get(shandle);
            if (obj instanceof OpenFile) {
                final OpenFile file = (OpenFile) obj;
                // Writes need bit 2 of the open flags. With bit 4 also set, every write goes to
                // the current end of the file and the client's offset is ignored; otherwise the
                // pointer is moved to the offset only when it differs.
                if ((file.getFlags().longValue() & 2) == 2) { // Take account of
                                                                // O_APPEND
                    if ((file.getFlags().longValue() & 4) == 4) {
                        // seek to end of file
                        file.getRandomAccessFile().seek(
                                        file.getRandomAccessFile().length());
                    } else {
                        if (file.getRandomAccessFile().getFilePointer() != offset
                                        .longValue()) {
                            file.getRandomAccessFile()
                                            .seek(offset.longValue());
                        }
                    }
                    // A write after seeking past the current length extends the file.
                    file.getRandomAccessFile().write(data, off, len);
                } else {
                    throw new InvalidHandleException(
                                    "The file was not opened for writing");
                }
            } else {
                throw new InvalidHandleException("Handle is not an open file");
            }
        } else {
            throw new InvalidHandleException("The handle is invalid");
        }
    }

    /**
     * <p>
     * Close a fle or directory.
     * 
     * @param handle
     *                is the file or directory handle.
     * @throws UnsupportedEncodingException
     * 
     * @throws InvalidHandleException
     * @throws IOException
     */
    public void closeFile(final byte[] handle) throws InvalidHandleException,
                    IOException {
        // Closes the file and removes its map entry in one step; VirtualInputStream.close goes
        // through here.
        closeFile(handle, true);
    }

    /**
     * <p>
     * Close a fle or directory.
     * 
     * @param handle
     *                is the file or directory handle.
     * @throws UnsupportedEncodingException
     * 
     * @throws InvalidHandleException
     * @throws IOException
     */
    public boolean closeFile(final byte[] handle, final boolean remove)
                    throws InvalidHandleException, IOException {
        final String shandle = getHandle(handle);
        // With remove false the entry stays in openFiles and true is returned, so the caller
        // (closeFilesystem) removes it. With remove true the entry is removed here and false is
        // returned. An OpenFile's RandomAccessFile is closed in both cases, while an OpenDirectory
        // has nothing to close. Because the entry is gone after the first close, a second close of
        // the same handle throws InvalidHandleException.
        if (openFiles.containsKey(shandle)) {
            final Object obj = openFiles.get(shandle);
            if (obj instanceof OpenDirectory) {
                if (!remove) {
                    return true;
                }

                openFiles.remove(shandle);
            } else if (obj instanceof OpenFile) {
                ((OpenFile) obj).getRandomAccessFile().close();
                if (!remove) {
                    return true;
                }

                openFiles.remove(shandle);
            } else {

                throw new InvalidHandleException("Internal server error");
            }
        } else {
            throw new InvalidHandleException("The handle is invalid");
        }
        return false;
    }

    /**
     * <p>
     * Remove a file
     * 
     * @param path
     *                is the path of the file to remove.
     * @throws PermissionDeniedException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public void removeFile(final String path) throws PermissionDeniedException,
                    IOException, FileNotFoundException {

        final File f = translateVFSPath(path);

        // Only regular files are deleted here; a directory gives an IOException pointing to the
        // remove-directory command. A SecurityException becomes PermissionDeniedException, while a
        // false result from delete becomes a plain IOException.
        if (f.exists()) {
            try {
                if (!f.isFile()) {
                    throw new IOException(
                                    translateVFSPath(path)
                                                    + " is a directory, use remove directory command to remove");
                } else {
                    if (!f.delete()) {
                        throw new IOException("Failed to delete "
                                        + translateVFSPath(path));
                    }
                }
            } catch (final SecurityException se) {
                throw new PermissionDeniedException("Permission denied");
            }
        } else {
            throw new FileNotFoundException(translateVFSPath(path)
                            + " does not exist");
        }
    }

    /**
     * <p>
     * Rename a file or directory.
     * 
     * @param oldpath
     * @param newpath
     * @throws PermissionDeniedException
     * @throws FileNotFoundException
     * @throws IOException
     */

    public void renameFile(final String oldpath, final String newpath)
                    throws PermissionDeniedException, FileNotFoundException,
                    IOException {

        final File f = translateVFSPath(oldpath);

        if (f.exists()) {
            // Both paths must resolve inside root. An existing target is never overwritten; it
            // raises IOException before renameTo is tried, and a false result from renameTo also
            // becomes IOException.
            final File f2 = translateVFSPath(newpath);
            if (!f2.exists()) {
                if (!f.renameTo(f2)) {
                    throw new IOException(f + " could not be renamed to " + f2);
                }
            } else {
                throw new IOException(translateVFSPath(newpath)
                                + " already exists");
            }
        } else {
            throw new FileNotFoundException(translateVFSPath(oldpath)
                            + " does not exist");
        }
    }

    /**
     * <p>
     * Get the default path for the user's session.
     * 
     * @return String
     */
    public String getDefaultPath() {
        // Reports the home folder as a client path; for example, root /srv/fs and user bob give
        // /home/bob.
        return translateNFSPath(homeFolder);
    }

    /**
     * <p>
     * Remove a directory from the filesystem.
     * 
     * @param path
     *                is the path of the directory to remove.
     * @throws PermissionDeniedException
     * @throws FileNotFoundException
     * @throws IOException
     */

    public void removeDirectory(final String path)
                    throws PermissionDeniedException, FileNotFoundException,
                    IOException {

        final File f = translateVFSPath(path);

        // Only an empty directory is removed. A null result from listFiles, which means the
        // listing failed, is treated like an empty directory, and the delete is attempted.
        if (f.isDirectory()) {
            if (f.exists()) {
                final File[] d = f.listFiles();

                if ((d != null) && (d.length != 0)) {
                    throw new IOException(translateVFSPath(path)
                                    + " is not an empty directory");
                } else {
                    if (!f.delete()) {
                        throw new IOException("Failed to remove directory "
                                        + translateVFSPath(path));
                    }
                }
            } else {
                throw new FileNotFoundException(translateVFSPath(path)
                                + " does not exist");
            }
        } else {
            throw new IOException(translateVFSPath(path)
                            + " is not a directory");
        }

    }

    /**
     * <p>
     * Set the attributes of a file/directory.
     * 
     * @param path
     *                is the path of the file/directory to set attribures for.
     * @param attrs
     *                is the set of file attributes to set.
     * @throws UnsupportedEncodingException
     * @throws PermissionDeniedException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public void setFileAttributes(final String path,
                    final SftpFileAttributes attrs)
                    throws PermissionDeniedException, IOException,
                    FileNotFoundException {
        // Only the modification time in attrs is applied; every other attribute is ignored. The
        // value is in seconds while setLastModified takes milliseconds, so 60 becomes 60000.
        if (attrs.getModifiedTime() != null) {
            translateVFSPath(path).setLastModified(
                            attrs.getModifiedTime().longValue() * 1000);
        }
    }

    /**
     * <p>
     * Set the attributes of a file/directory (must be an open file handle).
     * 
     * @param handle
     *                is the open file handle.
     * @param attrs
     *                is the set of file attributes to set.
     * @throws UnsupportedEncodingException
     * @throws PermissionDeniedException
     * @throws IOException
     * @throws InvalidHandleException
     */

    public void setFileAttributes(final byte[] handle,
                    final SftpFileAttributes attrs)
                    throws PermissionDeniedException, IOException,
                    InvalidHandleException {
        // Uses the client path stored with an OpenFile. A directory handle, or an unknown handle
        // for which get returns null and fails instanceof, throws InvalidHandleException.
        final Object obj = openFiles.get(getHandle(handle));
        if (obj instanceof OpenFile) {
            setFileAttributes(((OpenFile) obj).getPath(), attrs);
        } else {
            throw new InvalidHandleException("Handle is not an open file");
        }
    }

    /**
     * <p>
     * Read a symbolic links destination.
     * 
     * @param path
     *                is the path of the link to read.
     * @return SftpFile containing the stat output
     * @throws UnsupportedFileOperationException
     * @throws PermissionDeniedException
     * @throws FileNotFoundException
     */

    public SftpFile readSymbolicLink(final String path)
                    throws UnsupportedFileOperationException,
                    FileNotFoundException, IOException,
                    PermissionDeniedException {
        // TODO implement
        throw new UnsupportedFileOperationException(
                        "Symbolic links are not supported by the Virtual File System");
    }

    /**
     * <p>
     * Create a symbolic link.
     * 
     * @param link
     *                is the path of the link.
     * @param target
     *                is the destination path of the link.
     * @throws UnsupportedFileOperationException
     * @throws PermissionDeniedException
     * @throws IOException
     * @throws FileNotFoundException
     */

    public void createSymbolicLink(final String link, final String target)
                    throws UnsupportedFileOperationException,
                    FileNotFoundException, IOException,
                    PermissionDeniedException {
        // TODO implement
        throw new UnsupportedFileOperationException(
                        "Symbolic links are not supported by the Virtual File System");
    }

    /**
     * <p>
     * Check file existence
     * 
     * @param path
     * @return boolean <code>true</code> if the file exists, otherwise
     *         <code>false</code>.
     * @throws IOException
     */
    public boolean fileExists(final String path) throws IOException {

        // A path that resolves outside root throws IOException from translateVFSPath rather than
        // returning false.
        return translateVFSPath(path).exists();
    }

    /**
     * <p>
     * Get the real path string.
     * 
     * @param path
     * @return String
     */
    public String getRealPath(final String path) throws IOException,
                    FileNotFoundException {

        if (log.isDebugEnabled()) {
            log.debug("Get real path for '" + path + "'");
        }
        // Returns the client path unchanged: ".." is not normalized and existence is not checked.
        return path;
    }

    /**
     * <p>
     * Get the path of an open handle (that was opened using
     * {@link #openFile(String, UnsignedInteger32, SftpFileAttributes)} or
     * {@link #openDirectory(String)}).
     * 
     * @param handle
     * @return
     */
    public String getPathForHandle(final byte[] handle)
                    throws InvalidHandleException {
        // An unknown handle throws InvalidHandleException with an empty message. Any entry that is
        // not an OpenFile is cast to OpenDirectory.
        final Object obj = openFiles.get(new String(handle));

        if (obj == null) {
            throw new InvalidHandleException("");
        } else if (obj instanceof OpenFile) {
            return ((OpenFile) obj).getPath();
        } else {
            return ((OpenDirectory) obj).getPath();
        }
    }

    /**
     * InputStream over a handle already returned by openFile. It keeps its own offset and passes
     * it to readFile on each call, so reads continue where the last one stopped.
     * InvalidHandleException is wrapped as the cause of an IOException because InputStream methods
     * can only throw IOException.
     */
    class VirtualInputStream extends InputStream {

        final byte[] handle;
        /**
         * Next byte position; starts at 0 and grows by each successful read count.
         */
        long offset;

        VirtualInputStream(final byte[] handle) {
            this.handle = handle;
        }

        public void close() throws IOException {
            try {
                // Goes through closeFile(handle), so the RandomAccessFile is closed and the handle
                // removed from openFiles.
                closeFile(handle);
            } catch (final InvalidHandleException e) {
                final IOException ioe = new IOException();
                ioe.initCause(e);
                throw ioe;
            }
        }

        public int read() throws IOException {
            final byte[] b = new byte[1];
            read(b, 0, 1);
            // Masking with 0xFF turns a byte such as -1 into 255, so the result is always in 0 to
            // 255.
            return b[0] & 0xFF;
        }

        public int read(final byte[] b, final int off, final int len)
                        throws IOException {
            try {
                final int count = readFile(handle, new UnsignedInteger64(offset),
                                b, off, len);
                // Advanced only after readFile returns; an exception leaves the offset where it
                // was.
                offset += count;
                return count;
            } catch (final InvalidHandleException e) {
                final IOException ioe = new IOException();
                ioe.initCause(e);
                throw ioe;
            }
        }

    }

}

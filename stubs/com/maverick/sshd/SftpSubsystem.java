/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd;

import static org.apache.sshd.sftp.common.SftpConstants.*;

import com.maverick.sshd.platform.FileSystem;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.platform.UnsupportedFileOperationException;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

/** The "sftp" subsystem (SFTP version 3): each request is answered by the FileSystem call of its name. */
public class SftpSubsystem extends SessionChannel {
    private FileSystem fs;

    protected int execute() throws IOException {
        fs = openFileSystem("sftp");
        DataInputStream requests = new DataInputStream(in);
        DataOutputStream replies = new DataOutputStream(out);
        try {
            // Requests are served one at a time on this thread, and each reply is written before
            // the next request is read, so the asynchronousFileOperations setting has no effect
            // here.
            while (true) {
                byte[] packet;
                try {
                    packet = new byte[requests.readInt()];
                } catch (EOFException e) {
                    return 0;
                }
                requests.readFully(packet);
                Buffer request = new ByteArrayBuffer(packet);
                int type = request.getUByte();
                int id = request.getInt(); // the client's version, in SSH_FXP_INIT
                Buffer reply;
                try {
                    reply = process(type, id, request);
                } catch (FileNotFoundException e) {
                    reply = status(id, SSH_FX_NO_SUCH_FILE, e);
                } catch (PermissionDeniedException e) {
                    reply = status(id, SSH_FX_PERMISSION_DENIED, e);
                } catch (UnsupportedFileOperationException e) {
                    reply = status(id, SSH_FX_OP_UNSUPPORTED, e);
                } catch (EOFException e) {
                    reply = status(id, SSH_FX_EOF, e);
                } catch (Exception e) {
                    reply = status(id, SSH_FX_FAILURE, e);
                }
                replies.writeInt(reply.available());
                replies.write(reply.array(), reply.rpos(), reply.available());
                replies.flush();
            }
        } finally {
            fs.closeFilesystem();
        }
    }

    private Buffer process(int type, int id, Buffer request) throws Exception {
        switch (type) {
            case SSH_FXP_INIT:
                // The reply always offers version 3 with no extensions, whatever version the
                // client sent.
                return reply(SSH_FXP_VERSION, 3);
            case SSH_FXP_OPEN:
                return handle(id, fs.openFile(request.getString(), new UnsignedInteger32(request.getUInt()), attributes(request)));
            case SSH_FXP_CLOSE:
                fs.closeFile(request.getBytes());
                break;
            case SSH_FXP_READ:
                byte[] handle = request.getBytes();
                UnsignedInteger64 offset = new UnsignedInteger64(request.getLong());
                byte[] data = new byte[request.getInt()];
                int count = fs.readFile(handle, offset, data, 0, data.length);
                Buffer reply = reply(SSH_FXP_DATA, id);
                reply.putBytes(data, 0, count);
                return reply;
            case SSH_FXP_WRITE:
                handle = request.getBytes();
                offset = new UnsignedInteger64(request.getLong());
                data = request.getBytes();
                fs.writeFile(handle, offset, data, 0, data.length);
                break;
            // LSTAT goes to the same call as STAT, and nothing tells the file system not to follow
            // a link.
            case SSH_FXP_LSTAT:
            case SSH_FXP_STAT:
                return attributes(id, fs.getFileAttributes(request.getString()));
            case SSH_FXP_FSTAT:
                return attributes(id, fs.getFileAttributes(request.getBytes()));
            case SSH_FXP_SETSTAT:
                fs.setFileAttributes(request.getString(), attributes(request));
                break;
            case SSH_FXP_FSETSTAT:
                fs.setFileAttributes(request.getBytes(), attributes(request));
                break;
            case SSH_FXP_OPENDIR:
                return handle(id, fs.openDirectory(request.getString()));
            case SSH_FXP_READDIR:
                return name(id, fs.readDirectory(request.getBytes()));
            case SSH_FXP_REMOVE:
                fs.removeFile(request.getString());
                break;
            case SSH_FXP_MKDIR:
                String path = request.getString();
                if (!fs.makeDirectory(path)) {
                    throw new IOException(path + " already exists");
                }
                break;
            case SSH_FXP_RMDIR:
                fs.removeDirectory(request.getString());
                break;
            case SSH_FXP_REALPATH:
                path = request.getString();
                // Only "." and the empty path give the default path, and the reply carries empty
                // attributes.
                path = path.equals(".") || path.isEmpty() ? fs.getDefaultPath() : fs.getRealPath(path);
                return name(id, new SftpFile(path, new SftpFileAttributes()));
            case SSH_FXP_RENAME:
                fs.renameFile(request.getString(), request.getString());
                break;
            case SSH_FXP_READLINK:
                return name(id, fs.readSymbolicLink(request.getString()));
            case SSH_FXP_SYMLINK:
                fs.createSymbolicLink(request.getString(), request.getString());
                break;
            default:
                // Any other request type, SSH_FXP_EXTENDED included, is answered with
                // SSH_FX_OP_UNSUPPORTED.
                throw new UnsupportedFileOperationException("Unsupported request " + type);
        }
        return status(id, SSH_FX_OK, null);
    }

    private static Buffer reply(int type, int id) {
        Buffer reply = new ByteArrayBuffer();
        reply.putByte((byte) type);
        reply.putInt(id);
        return reply;
    }

    private static Buffer status(int id, int code, Exception e) {
        Buffer reply = reply(SSH_FXP_STATUS, id);
        reply.putInt(code);
        reply.putString(e == null || e.getMessage() == null ? "" : e.getMessage());
        reply.putString("");
        return reply;
    }

    private static Buffer handle(int id, byte[] handle) {
        Buffer reply = reply(SSH_FXP_HANDLE, id);
        reply.putBytes(handle);
        return reply;
    }

    private static Buffer attributes(int id, SftpFileAttributes attrs) {
        Buffer reply = reply(SSH_FXP_ATTRS, id);
        put(reply, attrs);
        return reply;
    }

    private Buffer name(int id, SftpFile... files) {
        Buffer reply = reply(SSH_FXP_NAME, id);
        reply.putInt(files.length);
        for (SftpFile file : files) {
            SftpFileAttributes attrs = file.attributes;
            long mode = attrs.permissions == null ? 0 : attrs.permissions.longValue();
            StringBuilder longname = new StringBuilder(attrs.isDirectory() ? "d" : "-");
            for (int bit = 8; bit >= 0; bit--) {
                longname.append((mode >> bit & 1) == 0 ? '-' : "xwr".charAt(bit % 3));
            }
            reply.putString(file.filename);
            // The link count is always 1, and the group comes from the authentication provider;
            // the date shows month, day and time with no year.
            reply.putString(String.format("%s 1 %-8s %-8s %8d %tb %<te %<tR %s", longname, connection.getUsername(),
                    connection.getContext().getAuthenticationProvider().getGroup(connection),
                    attrs.size == null ? 0 : attrs.size.longValue(),
                    new Date(attrs.modifiedTime == null ? 0 : attrs.modifiedTime.longValue() * 1000), file.filename));
            put(reply, attrs);
        }
        return reply;
    }

    private static void put(Buffer buffer, SftpFileAttributes attrs) {
        buffer.putInt((attrs.size == null ? 0 : SSH_FILEXFER_ATTR_SIZE)
                | (attrs.permissions == null ? 0 : SSH_FILEXFER_ATTR_PERMISSIONS)
                | (attrs.modifiedTime == null ? 0 : SSH_FILEXFER_ATTR_ACMODTIME));
        if (attrs.size != null) {
            buffer.putLong(attrs.size.longValue());
        }
        if (attrs.permissions != null) {
            buffer.putInt(attrs.permissions.longValue());
        }
        if (attrs.modifiedTime != null) {
            buffer.putInt(attrs.accessedTime.longValue());
            buffer.putInt(attrs.modifiedTime.longValue());
        }
    }

    private static SftpFileAttributes attributes(Buffer buffer) {
        int flags = buffer.getInt();
        SftpFileAttributes attrs = new SftpFileAttributes();
        if ((flags & SSH_FILEXFER_ATTR_SIZE) != 0) {
            attrs.setSize(new UnsignedInteger64(buffer.getLong()));
        }
        // Owner and group are read and dropped; extended attributes after the times are not read
        // at all.
        if ((flags & SSH_FILEXFER_ATTR_UIDGID) != 0) {
            buffer.getLong();
        }
        if ((flags & SSH_FILEXFER_ATTR_PERMISSIONS) != 0) {
            attrs.setPermissions(new UnsignedInteger32(buffer.getUInt()));
        }
        if ((flags & SSH_FILEXFER_ATTR_ACMODTIME) != 0) {
            attrs.setTimes(new UnsignedInteger32(buffer.getUInt()), new UnsignedInteger32(buffer.getUInt()));
        }
        return attrs;
    }
}

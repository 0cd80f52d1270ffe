/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd.scp;

import static org.apache.sshd.sftp.common.SftpConstants.*;

import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SftpFile;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.platform.FileSystem;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import org.apache.sshd.server.command.CommandFactory;

/** The classic scp protocol: -t receives files (and folders with -r), -f sends them, -p keeps the modified time. */
public class ScpCommand extends SessionChannel {
    private FileSystem fs;
    private boolean recursive, preserve;

    protected int execute() throws IOException {
        fs = openFileSystem("scp");
        boolean sink = false;
        List<String> paths = new ArrayList<>();
        List<String> args = CommandFactory.split(command);
        for (String arg : args.subList(1, args.size())) {
            if (arg.startsWith("-")) {
                sink |= arg.contains("t");
                recursive |= arg.contains("r");
                preserve |= arg.contains("p");
            } else {
                paths.add(arg.startsWith("/") ? arg : fs.getDefaultPath() + "/" + arg);
            }
        }
        int status = 0;
        try {
            if (sink) {
                receive(paths.get(0));
            } else {
                readAck();
                for (String path : paths) {
                    try {
                        send(path, path.substring(path.lastIndexOf('/') + 1));
                    } catch (FileNotFoundException e) {
                        error(e);
                        status = 1;
                    }
                }
            }
        } catch (Exception e) {
            error(e);
            status = 1;
        } finally {
            fs.closeFilesystem();
        }
        return status;
    }

    private void receive(String target) throws Exception {
        LinkedList<String> folders = new LinkedList<>(List.of(target));
        SftpFileAttributes times = null;
        out.write(0);
        out.flush();
        for (String line; (line = readLine()) != null; out.flush()) {
            // The mode field of C and D lines is never used, so uploaded files and folders get the
            // file system's default permissions; a standard scp receiver applies that mode to what
            // it creates.
            String[] fields = line.substring(1).split(" ", 4);
            if (line.startsWith("T")) {
                times = new SftpFileAttributes();
                times.setTimes(new UnsignedInteger32(Long.parseLong(fields[2])), new UnsignedInteger32(Long.parseLong(fields[0])));
            } else if (line.startsWith("E")) {
                folders.pop();
            } else {
                String folder = folders.peek();
                String path = isDirectory(folder) ? folder + "/" + fields[2] : folder;
                if (line.startsWith("D")) {
                    fs.makeDirectory(path);
                    folders.push(path);
                } else {
                    byte[] handle = fs.openFile(path, new UnsignedInteger32(SSH_FXF_WRITE | SSH_FXF_CREAT | SSH_FXF_TRUNC), new SftpFileAttributes());
                    out.write(0);
                    out.flush();
                    byte[] buf = new byte[32768];
                    for (long offset = 0, size = Long.parseLong(fields[1]); offset < size;) {
                        int count = in.read(buf, 0, (int) Math.min(buf.length, size - offset));
                        if (count < 0) {
                            throw new EOFException("Unexpected end of upload");
                        }
                        fs.writeFile(handle, new UnsignedInteger64(offset), buf, 0, count);
                        offset += count;
                    }
                    fs.closeFile(handle);
                    readAck();
                    if (times != null) {
                        fs.setFileAttributes(path, times);
                    }
                }
                times = null;
            }
            out.write(0);
        }
    }

    private void send(String path, String name) throws Exception {
        SftpFileAttributes attrs = fs.getFileAttributes(path);
        if (attrs.isDirectory() && !recursive) {
            throw new IOException(name + ": not a regular file");
        }
        if (preserve) {
            // The modified time is sent in both time slots, so the receiver's access time becomes
            // the modified time; standard scp sends the file's actual access time there.
            line("T" + attrs.getModifiedTime().longValue() + " 0 " + attrs.getModifiedTime().longValue() + " 0");
        }
        if (attrs.isDirectory()) {
            // Folders are always announced as 0755 and files as 0644 rather than with the source's
            // own permissions, which standard scp sends.
            line("D0755 0 " + name);
            byte[] handle = fs.openDirectory(path);
            try {
                while (true) {
                    for (SftpFile file : fs.readDirectory(handle)) {
                        send(path + "/" + file.getFilename(), file.getFilename());
                    }
                }
            } catch (EOFException end) {
                fs.closeFile(handle);
            }
            line("E");
        } else {
            line("C0644 " + attrs.getSize().longValue() + " " + name);
            try (InputStream data = fs.getInputStream(path)) {
                data.transferTo(out);
            }
            out.write(0);
            out.flush();
            readAck();
        }
    }

    private boolean isDirectory(String path) throws Exception {
        try {
            return fs.getFileAttributes(path).isDirectory();
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    private void line(String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        readAck();
    }

    private void error(Exception e) throws IOException {
        out.write(1);
        out.write(("scp: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void readAck() throws IOException {
        int status = in.read();
        if (status != 0) {
            throw new IOException(status > 0 ? readLine() : "Unexpected end of stream");
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; line.write(c)) {
            if (c < 0) {
                return null;
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}

/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.sshd;

import com.maverick.sshd.platform.FileSystem;
import com.maverick.sshd.platform.PermissionDeniedException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

/** The base of the shell, the commands and the subsystems: runs on a session channel with its streams. */
public abstract class SessionChannel implements Command, Runnable {
    protected Connection connection;
    protected String command;
    protected String terminal;
    protected boolean pty;
    protected InputStream in;
    protected OutputStream out;
    protected OutputStream err;
    private ExitCallback exitCallback;

    /** Runs the shell, command or subsystem, and returns its exit status. */
    protected abstract int execute() throws IOException;

    public void setInputStream(InputStream in) {
        this.in = in;
    }

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    public void setErrorStream(OutputStream err) {
        this.err = err;
    }

    public void setExitCallback(ExitCallback exitCallback) {
        this.exitCallback = exitCallback;
    }

    public void start(ChannelSession channel, Environment env) {
        terminal = env.getEnv().get(Environment.ENV_TERM);
        pty = terminal != null;
        if (!pty) {
            terminal = connection.getContext().getDefaultTerminal();
        }
        new Thread(this, getClass().getSimpleName()).start();
    }

    public void run() {
        int status = 1;
        try {
            status = execute();
            out.flush();
        } catch (IOException e) {
            try {
                err.write((e.getMessage() + "\n").getBytes());
                err.flush();
            } catch (IOException ignored) {
            }
        }
        exitCallback.onExit(status);
    }

    /** The connection's file system from the context's factory, initialised for the protocol. */
    protected FileSystem openFileSystem(String protocol) throws IOException {
        try {
            FileSystem fs = connection.getContext().getFileSystemFactory().createInstance(connection, protocol);
            fs.init(connection, protocol);
            return fs;
        } catch (PermissionDeniedException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void destroy(ChannelSession channel) {
    }
}

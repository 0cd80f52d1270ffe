/*
 * Runs an interactive line echo over the channel's streams. It greets with the daemon version, the
 * user and the terminal, then collects characters into a line. On CR or LF it either ends with
 * status zero for exit or writes the line back. With a pty it also echoes each key and the line
 * break.
 */
import com.maverick.sshd.SessionChannel;

import java.io.IOException;

/**
 * <p>This class provides an example shell: it greets the user and echoes each
 * line typed until the user types <em>exit</em>.</p>
 * 
 */
public class ExampleSession extends SessionChannel {

    protected int execute() throws IOException {
        write("Welcome to " + ExampleSSHD.getInstance().getVersionInformation()
                        + "\r\nYou are logged in as " + connection.getUsername()
                        + " with terminal " + terminal + "\r\n");
        final StringBuffer line = new StringBuffer();
        int ch;
        while ((ch = in.read()) > -1) {
            // CR LF counts as two line ends, the second empty, so it prints only the pty's line
            // break and nothing is echoed for it.
            if ((ch == '\r') || (ch == '\n')) {
                if (pty) {
                    write("\r\n");
                }
                // The trim lets " exit " end the session as well, and a pty has already echoed the
                // break.
                if (line.toString().trim().equals("exit")) {
                    return 0;
                }
                if (line.length() > 0) {
                    write(line + "\r\n");
                }
                line.setLength(0);
            } else {
                // Each byte read is cast to a char, so input that is not single-byte is collected
                // and echoed byte by byte.
                line.append((char) ch);
                if (pty) {
                    out.write(ch);
                    out.flush();
                }
            }
        }
        return 0;
    }

    private void write(final String text) throws IOException {
        out.write(text.getBytes());
        out.flush();
    }

}

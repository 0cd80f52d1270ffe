/*
 * Runs the example SSH server. main prints version details, builds the single ExampleSSHD and
 * calls startup, then keeps the main thread alive. configure registers a listener on port 8022 of
 * all IPv4 addresses that takes its per-connection contexts from ExampleContextFactory.
 */
import com.maverick.nio.DaemonContext;
import com.maverick.sshd.AbstractSshDaemon;

import java.io.IOException;
import java.text.DateFormat;

public class ExampleSSHD extends AbstractSshDaemon {
    private static ExampleSSHD instance;

    private ExampleSSHD() {
        super();
        // A second construction throws, so getInstance returns the one instance once main has
        // created it.
        if(instance!=null) throw new IllegalArgumentException("Only allowed to construct one instance.");
        instance = this;
    }

    public static final ExampleSSHD getInstance() {
        return instance;
    }

    protected void configure(DaemonContext context) throws IOException {

        try {
            context.addListeningInterface("0.0.0.0", 8022,
                    new ExampleContextFactory());
        } catch(Exception ex) {
            IOException ioe = new IOException();
            ioe.initCause(ex);
            throw ioe;
        }
    }

    public String getVersionInformation() {
        return getVersion() + " " + DateFormat.getDateTimeInstance().format(getReleaseDate());
    }

    public static void main(String[] args) throws Exception {

        System.out.println(getVersion());
        System.out.println(getReleaseDate());

        // Create the daemon instance and start things up.
        ExampleSSHD sshd = new ExampleSSHD();

        // The loop below sleeps forever so main never returns.
        sshd.startup();
        // Keep the main thread running.
        while(true) Thread.sleep(Long.MAX_VALUE);
    }

}

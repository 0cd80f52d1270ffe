/*
 * Accepts a password login exactly when the user name is guest, whatever the password, and reports
 * every connection as in the group users.
 */
import com.maverick.sshd.Connection;
import com.maverick.sshd.platform.AuthenticationProvider;

/**
 * <p>This class provides an example authentication provider: the user
 * <em>guest</em> logs in with any password, as the banner promises.</p>
 * 
 */
public class ExampleAuthenticationProvider implements AuthenticationProvider {

    public boolean verifyPassword(final Connection con, final String username,
                    final String password) {
        // Case-sensitive and null-tolerant: "Guest" is refused, a null user name gives false
        // without throwing, and the password is never read.
        return "guest".equals(username);
    }

    public String getGroup(final Connection con) {
        return "users";
    }

}

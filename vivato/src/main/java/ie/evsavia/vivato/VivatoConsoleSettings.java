/*
 * Holds the console's sign-in settings, set by the container from the configuration and the
 * console's forms. The login checks compare given credentials with the configured user name and
 * password; the two enabled flags and the role are only stored here, and the checks do not read
 * them.
 */
package ie.evsavia.vivato;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;

/**
 * How the console lets people in: a user name and password, or a servlet role, and its debug
 * mode.
 */
public class VivatoConsoleSettings extends AbstractVivatoComponent implements ContainerConfigurable {

    /**
     * Every field here is listed, so all of them are written back when the configuration is saved.
     */
    private static final String[] properties = {"usernameAuthenticationEnabled", "username", "password",
            "roleAuthenticationEnabled", "consoleRole", "debugMode"};

    private boolean usernameAuthenticationEnabled;
    private String username;
    private String password;
    private boolean roleAuthenticationEnabled;
    private String consoleRole;
    private boolean debugMode;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public boolean isCorrectAdminLogin(String username, String password) {
        // Both must match: a login fails whenever no password is configured, whatever password is
        // given.
        return isCorrectUser(username) && this.password != null && this.password.equals(password);
    }

    public boolean isCorrectUser(String user) {
        // A null user never matches, even when no user name is configured.
        return user != null && user.equals(username);
    }

    public boolean isUsernameAuthenticationEnabled() {
        return usernameAuthenticationEnabled;
    }

    public void setUsernameAuthenticationEnabled(boolean usernameAuthenticationEnabled) {
        this.usernameAuthenticationEnabled = usernameAuthenticationEnabled;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRoleAuthenticationEnabled() {
        return roleAuthenticationEnabled;
    }

    public void setRoleAuthenticationEnabled(boolean roleAuthenticationEnabled) {
        this.roleAuthenticationEnabled = roleAuthenticationEnabled;
    }

    public String getConsoleRole() {
        return consoleRole;
    }

    public void setConsoleRole(String consoleRole) {
        this.consoleRole = consoleRole;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}

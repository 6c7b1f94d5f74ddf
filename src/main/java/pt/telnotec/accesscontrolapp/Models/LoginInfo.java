package pt.telnotec.accesscontrolapp.Models;

/**
 * Login request body; Gson sends the field names as they stand.
 */
public class LoginInfo {
    public String username;
    public String password;
    public String source;

    public LoginInfo(String username, String password, String source) {
        this.username = username;
        this.password = password;
        this.source = source;
    }
}

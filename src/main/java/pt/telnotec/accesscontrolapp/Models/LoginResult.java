/*
 * Holds what a login returns: a token string, a user id, an access level, a list of events, and
 * the partner's label and id. The numeric fields are primitives, so they default to 0 rather than
 * null.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

public class LoginResult implements Serializable {
    public String token;
    public int userid;
    public int accessLevel;
    public List<Event> eventsList;
    public String partnerLabel;
    public int partnerId;

    public LoginResult(String token, int userid, int accessLevel, List<Event> eventsList, String partnerLabel, int partnerId)
    {
        this.token = token;
        this.userid = userid;
        this.accessLevel = accessLevel;
        this.eventsList = eventsList;
        this.partnerLabel = partnerLabel;
        this.partnerId = partnerId;
    }
}

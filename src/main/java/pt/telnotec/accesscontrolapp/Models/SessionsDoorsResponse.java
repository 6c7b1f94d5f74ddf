/*
 * Pairs the lists of sessions and doors with a canAddSession flag. The constructor takes the flag
 * last, although the flag is declared first among the fields.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

public class SessionsDoorsResponse implements Serializable {

    public boolean canAddSession;
    public List<Session> sessions;
    public List<Door> doors;

    public SessionsDoorsResponse(List<Session> sessions, List<Door> doors, boolean canAddSession)
    {
        this.sessions = sessions;
        this.doors = doors;
        this.canAddSession = canAddSession;
    }

}

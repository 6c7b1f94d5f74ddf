/*
 * Identifies a session by id, with an optional name and event id. Each of the three constructors
 * sets only some of the fields and leaves the rest at 0 or null.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Session implements Serializable {
    public int sessionId;
    public String sessionName;
    public int eventId;

    public Session(int sessionId, String sessionName) {
        this.sessionId = sessionId;
        this.sessionName = sessionName;
    }

    public Session(int eventId, int sessionId) {
        this.eventId = eventId;
        this.sessionId = sessionId;
    }

    public Session(int eventId) {
        this.eventId = eventId;
    }
}

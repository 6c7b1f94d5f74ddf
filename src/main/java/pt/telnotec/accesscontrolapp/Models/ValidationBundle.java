/*
 * Bundles an event, an access name, a session id and a door into one Serializable object.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class ValidationBundle  implements Serializable {
    public Event event;
    public String accessName;
    public int sessionId;
    public Door door;

    public ValidationBundle(Event event, String accessName, int sessionId, Door door)
    {
        this.event = event;
        this.accessName = accessName;
        this.sessionId = sessionId;
        this.door = door;
    }

}

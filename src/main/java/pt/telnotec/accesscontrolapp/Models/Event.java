/*
 * Describes an event by id and name, with two flags that say whether accreditations and wristbands
 * are controlled. It is Serializable and is referenced from LoginResult, EventListBundle and
 * ValidationBundle.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Event implements Serializable {

    public int eventId;
    public String eventName;
    public boolean controlAccreditations;
    public boolean controlWristbands;

    public Event(int eventId, String eventName, boolean controlAccreditations, boolean controlWristbands) {
        this.eventId = eventId;
        this.eventName = eventName;
        this.controlAccreditations = controlAccreditations;
        this.controlWristbands = controlWristbands;
    }
}

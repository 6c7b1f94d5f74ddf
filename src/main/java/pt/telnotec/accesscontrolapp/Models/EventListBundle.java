/*
 * Wraps a list of events in a Serializable object, storing the given list reference without
 * copying it.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

public class EventListBundle implements Serializable {

    public List<Event> events;

    public EventListBundle(List<Event> events) {
        this.events = events;
    }
}

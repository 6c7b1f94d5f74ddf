/*
 * Records one history entry for a tag: event and session ids, tag code, operation, door and zone
 * names, a status with its description, a timestamp kept as text, and the system user.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class TagHistory implements Serializable {
    public Integer eventId;
    public Integer sessionId;
    public String tagCode;
    public String operation;
    public String timestamp;
    public String doorName;
    public String zoneName;
    public String status;
    public String statusDescription;
    public String systemUser;

    /**
     * The constructor takes timestamp as its ninth argument, after statusDescription, although it
     * is the fifth field declared. Positional callers must follow the argument order, not the
     * field order.
     */
    public TagHistory(Integer eventId, Integer sessionId, String tagCode, String operation, String doorName, String zoneName, String status, String statusDescription,String timestamp, String systemUser){
        this.eventId = eventId;
        this.sessionId = sessionId;
        this.tagCode = tagCode;
        this.operation = operation;
        this.doorName = doorName;
        this.zoneName = zoneName;
        this.status = status;
        this.statusDescription = statusDescription;
        this.timestamp = timestamp;
        this.systemUser = systemUser;
    }
}

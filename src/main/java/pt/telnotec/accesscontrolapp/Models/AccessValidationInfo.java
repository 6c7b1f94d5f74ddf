/*
 * Holds the data for one access validation request: the event, session and door, the scanned tag
 * code and tag type, how it was scanned, which terminal sent it and its battery level, plus event
 * type and language codes. Every numeric field is a boxed Integer, so any of them may be null.
 */
package pt.telnotec.accesscontrolapp.Models;

public class AccessValidationInfo {
    public Integer eventId;
    public Integer sessionId;
    public Integer doorId;
    public String tagCode;
    public Integer tagType;
    public Integer state;
    public Integer scanType;
    public Integer terminalId;
    public String terminalSerialNumber;
    public Integer terminalBatteryLevel;
    public Integer eventType;
    public Integer language;

    /**
     * The constructor takes state before tagType, which is the reverse of the field order, so
     * positional callers must follow this argument order.
     */
    public AccessValidationInfo(Integer eventId,Integer sessionId, Integer doorId, String tagCode, Integer state,Integer tagType,
                                Integer scanType,Integer terminalId,String terminalSerialNumber,Integer terminalBatteryLevel, Integer eventType, Integer language) {
        this.eventId = eventId;
        this.sessionId = sessionId;
        this.doorId = doorId;
        this.state = state;
        this.tagCode = tagCode;
        this.tagType = tagType;
        this.scanType = scanType;
        this.terminalId = terminalId;
        this.terminalSerialNumber = terminalSerialNumber;
        this.terminalBatteryLevel = terminalBatteryLevel;
        this.eventType = eventType;
        this.language = language;
    }
}

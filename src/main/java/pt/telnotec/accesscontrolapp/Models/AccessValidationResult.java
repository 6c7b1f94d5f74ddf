/*
 * Carries the outcome of an access validation: the person's name and photo, partner and profile
 * labels, status and message, text and background colors, and the LED and beep type ids. It is
 * Serializable. The second constructor builds a copy in which the photo can be replaced by a fixed
 * placeholder.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class AccessValidationResult implements Serializable {
    public String name;
    public String photo;
    public Integer type;
    public String partnerLabel;
    public String profileLabel;
    public String status;
    public String message;
    public String colorText;
    public String colorBack;
    public Integer ledTypeId;
    public Integer beepTypeId;

    /**
     * The argument order differs from the field order: beepTypeId comes before ledTypeId, and
     * colorBack comes before colorText.
     */
    public AccessValidationResult(String name, String photo, Integer type,String partnerLabel,String profileLabel,String status, Integer beepTypeId,Integer ledTypeId, String message, String colorBack, String colorText) {
        this.name = name;
        this.photo = photo;
        this.type = type;
        this.partnerLabel = partnerLabel;
        this.profileLabel = profileLabel;
        this.status = status;
        this.beepTypeId = beepTypeId;
        this.ledTypeId = ledTypeId;
        this.message = message;
        this.colorBack = colorBack;
        this.colorText = colorText;
    }

    /**
     * Copies every field from the given result, and only photo depends on printPhoto. The other
     * fields share the same references as the source object.
     */
    public AccessValidationResult(AccessValidationResult accessValidationResult, boolean printPhoto) {
        this.name = accessValidationResult.name;
        // When printPhoto is false, the copy holds the literal text "[REMOVED]" instead of null,
        // so it never carries the source photo string.
        this.photo = printPhoto ? accessValidationResult.photo : "[REMOVED]";
        this.type = accessValidationResult.type;
        this.partnerLabel = accessValidationResult.partnerLabel;
        this.profileLabel = accessValidationResult.profileLabel;
        this.status = accessValidationResult.status;
        this.beepTypeId = accessValidationResult.beepTypeId;
        this.ledTypeId = accessValidationResult.ledTypeId;
        this.message = accessValidationResult.message;
        this.colorBack = accessValidationResult.colorBack;
        this.colorText = accessValidationResult.colorText;
    }
}

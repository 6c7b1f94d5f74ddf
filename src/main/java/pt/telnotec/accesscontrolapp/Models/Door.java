/*
 * Describes one door by numeric id, label, short description and color string, and is
 * Serializable. ValidationBundle, which is also Serializable, holds one Door.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Door implements Serializable {

    public int doorId;
    public String doorLabel;
    public String doorShortDesc;
    public String doorColor;

    public Door(int doorId, String doorLabel, String doorShortDesc, String doorColor) {
        this.doorId = doorId;
        this.doorLabel = doorLabel;
        this.doorShortDesc = doorShortDesc;
        this.doorColor = doorColor;
    }
}

/*
 * Combines a tag's user data, its list of history entries and a status string into one
 * Serializable object.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

public class TagDataAndHistory implements Serializable {
    public TagUser userData;
    public List<TagHistory> tagHistoryList;
    public String status;

    public TagDataAndHistory(TagUser userData, List<TagHistory> tagHistoryList, String status){
        this.userData = userData;
        this.tagHistoryList = tagHistoryList;
        this.status = status;
    }
}

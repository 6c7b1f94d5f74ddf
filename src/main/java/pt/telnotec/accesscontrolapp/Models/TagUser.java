/*
 * Describes a tag by its code, data, enabled flag and registration date kept as text, together
 * with a list of field-name and value pairs held as UserData.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

public class TagUser implements Serializable{
    public String tagCode;
    public String tagData;
    public Boolean tagEnabled;
    public String registrationDate;
    public List<UserData> userDataList;

    public TagUser(String tagCode,String tagData, Boolean tagEnabled, String registrationDate, List<UserData> userDataList){
        this.tagCode = tagCode;
        this.tagData = tagData;
        this.tagEnabled = tagEnabled;
        this.registrationDate = registrationDate;
        this.userDataList = userDataList;
    }

    /**
     * UserData is a non-static inner class, so each instance needs an enclosing TagUser, created
     * as tagUser.new UserData(...), and it keeps a reference to that TagUser.
     */
    public class UserData implements Serializable {
        public String fieldname;
        public String value;

        public UserData(String fieldname, String value){
            this.fieldname = fieldname;
            this.value = value;
        }
    }
}

/*
 * Holds one contact's name, number and flags for lists and storage. Each constructor fills a
 * different subset of fields and leaves the rest at their initial values. Only the eight-argument
 * form sets id, carer, active and rabbitID. toString joins the fields with "::", and list gives
 * just the name.
 */
package me.fenvoza.library.core;

public class Contact implements SimpleListable {

    private String contactName = null;
    private String contactNumber = null;
    private String preferenceKey = null;
    /**
     * Stays -1 unless the eight-argument constructor sets it; no setter changes it.
     */
    private int id = -1;
    private boolean isCarer = false;
    private boolean isActive = false;
    private String picPath = "";
    private long contactID = 0;
    private String rabbitID = "";

    public Contact(int id, long contactID, String name, String number, boolean isCarer, boolean isActive, String picPath, String rabbitID) {
        this.id = id;
        this.contactID = contactID;
        this.contactName = name;
        this.contactNumber = number;
        this.picPath = picPath;
        this.isCarer = isCarer;
        this.isActive = isActive;
        this.rabbitID = rabbitID;
    }


    /**
     * The form CheckNumber.checkNum builds; preferenceKey stays null and picPath stays "".
     */
    public Contact(String name, String number) {
        contactName = name;
        contactNumber = number;
    }

    public Contact(String key, String name, String number) {
        preferenceKey = key;
        contactName = name;
        contactNumber = number;
    }

    public Contact(String key, String name, String number, String picPath) {
        preferenceKey = key;
        contactName = name;
        contactNumber = number;
        this.picPath = picPath;

    }

    public Contact(String key, String name, String number, String picPath, long contactId) {
        preferenceKey = key;
        contactName = name;
        contactNumber = number;
        this.picPath = picPath;
        this.contactID = contactId;
    }


    public int getID() {
        return id;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String path) {
        picPath = path;
    }

    public void setName(String name) {
        contactName = name;
    }

    public void setNumber(String number) {
        contactNumber = number;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public String getName() {
        return contactName;
    }

    public String getNumber() {
        return contactNumber;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public void setPreferenceKey(String preferenceKey) {
        this.preferenceKey = preferenceKey;
    }

    public void setCarer(boolean isCarer) {
        this.isCarer = isCarer;
    }

    public void setContactID(long contactID) {
        this.contactID = contactID;
    }

    public long getContactID() {
        return contactID;
    }

    public boolean isCarer() {
        return isCarer;
    }


    public String getRabbitID() {
        // The constructor and the setter both accept null, so this turns null into "" for callers.
        if (rabbitID == null) return "";
        return rabbitID;
    }

    public void setRabbitID(String rabbitID) {
        this.rabbitID = rabbitID;
    }

    @Override
    public String toString() {
        // Name and number come first, the two positions CheckNumber.checkNum reads after splitting
        // a stored contact entry on "::"; e.g. an active carer with empty picPath and contactID 0
        // gives "A::123::active::::0::true".
        if (isActive) {
            return contactName + "::" + contactNumber + "::" + "active" + "::"
                    + picPath + "::" + contactID + "::" + isCarer;
        } else {
            return contactName + "::" + contactNumber + "::" + "inactive" + "::"
                    + picPath + "::" + contactID + "::" + isCarer;
        }
    }

    @Override
    public String list() {
        return contactName;
    }

}

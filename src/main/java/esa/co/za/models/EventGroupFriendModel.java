/*
 * Holds a person's image URL, name and id, with a primitive invited flag that defaults to false.
 */
package esa.co.za.models;

public class EventGroupFriendModel {
    public String imgUrl, name;
    public long employeeID;
    public boolean invited;
}

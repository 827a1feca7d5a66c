/*
 * Holds a person's image URL, name and id, with nullable attending and pending flags.
 */
package esa.co.za.models;

public class EventGroupFriendExtModel {
    public String imgUrl, name;
    public long employeeID;
    public Boolean attending, pending;
}

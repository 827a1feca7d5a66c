/*
 * Groups an event's people into one owner plus contacts, attendees, pending and declined lists,
 * all of them EventGroupFriendExtModel entries.
 */
package esa.co.za.models;

import java.util.ArrayList;

public class EventMembersModel {
    public EventGroupFriendExtModel owner;
    public ArrayList<EventGroupFriendExtModel> contacts;
    public ArrayList<EventGroupFriendExtModel> attendees;
    public ArrayList<EventGroupFriendExtModel> pending;
    public ArrayList<EventGroupFriendExtModel> declined;

}

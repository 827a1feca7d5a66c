/*
 * Groups an owner with invited and contacts lists, all EventGroupFriendModel entries carrying an
 * invited flag.
 */
package esa.co.za.models;

import java.util.ArrayList;

public class GroupMembersModel {
    public EventGroupFriendModel owner;
    public ArrayList<EventGroupFriendModel> invited;
    public ArrayList<EventGroupFriendModel> contacts;

}

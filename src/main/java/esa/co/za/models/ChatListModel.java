/*
 * Holds one chat-list row: a chat, an unread count, a name, an image URL and a friend id.
 */
package esa.co.za.models;

public class ChatListModel {
    public ChatModel chat;
    public int unread;
    public String name, imageURL;
    public long employeeFriendID;
}

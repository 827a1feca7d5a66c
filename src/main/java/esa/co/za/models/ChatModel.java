/*
 * Holds one message between an employee and a friend, with its text and date. chatID starts at -1,
 * and the constructor leaves it at that value.
 */
package esa.co.za.models;

import java.util.Date;

public class ChatModel {
    public long chatID = -1;
    public long employeeID;
    public long employeeFriendID;
    public String message;
    public Date date;
    public ChatModel(long employeeID, long employeeFriendID, String message, Date date)
    {
        this.employeeID = employeeID;
        this.employeeFriendID = employeeFriendID;
        this.message = message;
        this.date = date;
    }

}

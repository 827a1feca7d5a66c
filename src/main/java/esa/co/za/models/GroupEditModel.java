/*
 * Collects the fields for editing a group; it matches GroupCreateModel plus a groupID that
 * identifies the group, with the same Base64 handling of logo and cover bytes.
 */
package esa.co.za.models;

import android.util.Base64;

import java.util.ArrayList;

public class GroupEditModel {
    public String title,description,logo,coverImage;
    public boolean isBusiness;
    public long employeeID, groupID;
    public ArrayList<Long> invitedEmployees;
    /**
     * groupID comes before employeeID; both are longs, so swapping them compiles silently.
     */
    public GroupEditModel(long groupID, long employeeID, String title, String description, boolean isBusines, byte[] logo, byte[] cover, ArrayList<Long> invited)
    {
        this.groupID = groupID;
        this.employeeID = employeeID;
        this.title = title;
        this.description = description;
        this.isBusiness = isBusines;
        this.logo = logo == null ? null : Base64.encodeToString(logo, Base64.DEFAULT);
        this.coverImage = cover != null ? Base64.encodeToString(cover, Base64.DEFAULT) : null;
        this.invitedEmployees = invited;
    }
}

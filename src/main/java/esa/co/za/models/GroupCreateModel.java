/*
 * Collects the fields for creating a group. The logo and cover arrive as raw bytes and are kept as
 * Base64 strings with line breaks; each one stays null when its bytes are null.
 */
package esa.co.za.models;

import android.util.Base64;

import java.util.ArrayList;

public class GroupCreateModel {
    public String title,description,logo,coverImage;
    public boolean isBusiness;
    public long employeeID;
    public ArrayList<Long> invitedEmployees;
    /**
     * The isBusines parameter sets the isBusiness field, and the invited list is stored by
     * reference, without a copy.
     */
    public GroupCreateModel(long employeeID, String title, String description, boolean isBusines, byte[] logo, byte[] cover, ArrayList<Long> invited)
    {
        this.employeeID = employeeID;
        this.title = title;
        this.description = description;
        this.isBusiness = isBusines;
        this.logo = logo == null ? null : Base64.encodeToString(logo, Base64.DEFAULT);
        this.coverImage = cover != null ? Base64.encodeToString(cover, Base64.DEFAULT) : null;
        this.invitedEmployees = invited;
    }
}

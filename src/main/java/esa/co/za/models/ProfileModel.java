/*
 * Holds one employee profile; the constructor sets the text fields and Base64-encodes the image
 * bytes, leaves friendsList and imageList null, and marks isFriend true.
 */
package esa.co.za.models;

import android.util.Base64;

import java.util.ArrayList;

public class ProfileModel {
    public long employeeID;
    public String dob;
    public String position;
    public String division;
    public String businessArea;
    public String name;
    public String image;
    public String relationshipStatus;
    public String whereFrom;
    public String hobbies;
    public String aboutYou;
    /**
     * The constructor never sets this list, so it stays null until assigned.
     */
    public ArrayList<FollowersOutputModels.FollowersModel> friendsList;
    public ArrayList<String> imageList;
    public boolean isFriend;

    public ProfileModel(long employeeID, String name, String dob, String position, String division, String businessArea, String relationshipStatus, String whereFrom, String hobbies, String aboutYou, byte[] image) {
        this.employeeID = employeeID;
        this.name = name;
        this.dob = dob;
        this.position = position;
        this.division = division;
        this.businessArea = businessArea;
        this.relationshipStatus = relationshipStatus;
        this.whereFrom = whereFrom;
        this.hobbies = hobbies;
        this.aboutYou = aboutYou;
        // Null bytes stay null; otherwise the text is Base64.DEFAULT with line breaks and a
        // trailing newline.
        this.image = (image == null) ? null : Base64.encodeToString(image, Base64.DEFAULT);
        // Each profile built here starts with isFriend true, whatever the arguments.
        isFriend = true;
    }
}

/*
 * Builds an outgoing post from its parts and turns raw image bytes into Base64 text in the
 * constructor, so every stored field is text, a date, a number or an ID list.
 */
package esa.co.za.models;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;

public class PostModels {
    public String description;
    public String latLocation;
    public String lngLocation;
    public String imageData;
    public Date dateCreated;
    public Long groupID;
    public Long employeeID;
    public Long eventID;
    public ArrayList<Long> taggedIDs;

    public PostModels(String description, Date dateCreated, String latLocation, String lngLocation, Long groupID, Long employeeID, Long eventID, ArrayList<Long> taggedIDs, byte[] imageData) {
        this.description = description;
        this.dateCreated = dateCreated;
        this.latLocation = latLocation;
        this.lngLocation = lngLocation;
        this.groupID = groupID;
        this.employeeID = employeeID;
        this.eventID = eventID;
        this.taggedIDs = taggedIDs;
        // Null bytes stay null; otherwise Base64.DEFAULT wraps lines and ends with a newline, e.g.
        // 3 bytes give four characters plus a newline.
        this.imageData = (imageData == null) ? null : Base64.encodeToString(imageData, Base64.DEFAULT);
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing PostModels.
     */
    public class LikeOutputModel {
        public int likeCount;
        public boolean isLiked;
    }
}

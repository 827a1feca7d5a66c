/*
 * Holds a post as received for display: sharer details, counts and flags for likes, comments and
 * shares, optional coordinates, and lists of tags and media.
 */
package esa.co.za.models;

import java.util.ArrayList;
import java.util.Date;

public class PostOutputModel {
    public long postID;
    public Long groupID;
    public String groupIcon;
    public String title;
    public String description;
    /**
     * Boxed Doubles, so either coordinate can be null.
     */
    public Double latLocationGeo;
    public Double longLocationGeo;
    /**
     * Text here, while sharerDate is a Date.
     */
    public String dateCreated;
    public Date sharerDate;
    public String sharerName;
    public String sharerImageURL;
    public int totalComments;
    public int totalLikes;
    public int totalShares;
    public boolean youLike;
    public boolean youComment;
    public boolean youShare;
    public ArrayList<TagOutputModel> tags;
    public ArrayList<MediaOutputModel> attachedMedia;

    /**
     * Inner classes for tags and attachedMedia entries, tied to a PostOutputModel.
     */
    public class TagOutputModel {
        public long employeeID;
        public String employeeName;
    }

    public class MediaOutputModel {
        public long mediaID;
        public String mediaType;
        public String url;
    }
}

/*
 * Carries the data for a new comment on a post. parentCommentID is a boxed Long, so it may be
 * null, unlike the post and employee ids.
 */
package esa.co.za.models;

public class CommentCreateModel {
    public String comment;
    public long postID,employeeID;
    public Long parentCommentID;
    public CommentCreateModel(long employeeID, long postID, Long parentCommentID, String comment)
    {
        this.comment = comment;
        this.postID = postID;
        this.employeeID = employeeID;
        this.parentCommentID = parentCommentID;
    }

}

/*
 * Declares CommentOutputModel, a comment with author details, like state and an optional
 * firstChild of the same type. Because that class is not static, creating one needs an enclosing
 * CommentModel instance.
 */
package esa.co.za.models;

import java.util.Date;

public class CommentModel {
    public class CommentOutputModel {
        public Date dateCreated;
        public String comment;
        public long commentID, postID;
        public Long employeeID, parentCommentID;
        public Boolean isChild, youLiked;
        public String employeeName, imageURL;
        public CommentOutputModel firstChild;
        public boolean isHeader;
    }
}

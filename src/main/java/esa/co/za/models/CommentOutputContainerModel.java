/*
 * Groups a parent comment with a list of comments; both use CommentModel's inner comment type.
 */
package esa.co.za.models;

import java.util.ArrayList;

public class CommentOutputContainerModel {
    public CommentModel.CommentOutputModel parent;
    public ArrayList<CommentModel.CommentOutputModel> comments;

}

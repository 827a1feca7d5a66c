/*
 * Describes one group: its id, business and owner flags, member count, title, image URLs and
 * description.
 */
package esa.co.za.models;

public class GroupModels {
    public long groupID;
    public boolean isBusiness, isOwner;
    public int memberCount;
    public String title, coverImageURL, logoURL, description;

}

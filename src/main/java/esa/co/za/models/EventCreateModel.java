/*
 * Collects the fields for creating an event: the owner id, title, description, start and end
 * dates, address, website, latitude and longitude as strings, invited employee ids and a cover
 * image. The image arrives as raw bytes and is kept as a Base64 string.
 */
package esa.co.za.models;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;

public class EventCreateModel {
    public String title,description,coverImage,address,latLocation,lngLocation,website;
    public Date dateFrom, dateTill;
    public long employeeOwnerID;
    public ArrayList<Long> invitedEmployees;
    /**
     * Parameter order differs from field order: address and website come before the two coordinate
     * strings, and the image bytes come last. Many parameters are Strings, so passing them in the
     * wrong order still compiles.
     */
    public EventCreateModel(long employeeOwnerID, String title, String description, Date dateFrom, Date dateTill, String address, String website, String latLocation, String lngLocation, ArrayList<Long> invitedEmployees, byte[] coverImage)
    {
        this.employeeOwnerID = employeeOwnerID;
        this.title = title;
        this.description = description;
        this.dateFrom = dateFrom;
        this.dateTill = dateTill;
        this.address = address;
        this.website = website;
        this.latLocation = latLocation;
        this.lngLocation = lngLocation;
        // Base64.DEFAULT adds line breaks. Every 3 bytes become 4 characters, so 30000 bytes give
        // 40000 characters plus newlines. A null image stays null.
        this.coverImage = coverImage == null ? null : Base64.encodeToString(coverImage, Base64.DEFAULT);
        // The caller's list is stored by reference, so later changes to that list show up here.
        this.invitedEmployees = invitedEmployees;
    }

}

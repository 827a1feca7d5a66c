/*
 * Collects the fields for editing an existing event, identified by eventID. It has the same layout
 * as EventCreateModel, except that the acting employee is held in employeeID instead of
 * employeeOwnerID.
 */
package esa.co.za.models;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;

public class EventEditModel {
    public String title,description,coverImage,address,latLocation,lngLocation,website;
    public Date dateFrom, dateTill;
    public long employeeID, eventID;
    public ArrayList<Long> invitedEmployees;
    /**
     * eventID and employeeID are both longs and lead the parameter list, so swapping them compiles
     * silently; the remaining parameters follow EventCreateModel's order.
     */
    public EventEditModel(long eventID, long employeeID, String title, String description, Date dateFrom, Date dateTill, String address, String website, String latLocation, String lngLocation, ArrayList<Long> invitedEmployees, byte[] coverImage)
    {
        this.eventID = eventID;
        this.employeeID = employeeID;
        this.title = title;
        this.description = description;
        this.dateFrom = dateFrom;
        this.dateTill = dateTill;
        this.address = address;
        this.website = website;
        this.latLocation = latLocation;
        this.lngLocation = lngLocation;
        // A null image stays null; otherwise the Base64.DEFAULT encoding inserts line breaks into
        // the string, just as in EventCreateModel.
        this.coverImage = coverImage == null ? null : Base64.encodeToString(coverImage, Base64.DEFAULT);
        this.invitedEmployees = invitedEmployees;

    }

}

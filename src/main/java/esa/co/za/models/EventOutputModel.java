/*
 * Holds lists of upcoming and past events, each entry an inner EventModel with owner, dates,
 * location, flags and an attending count.
 */
package esa.co.za.models;

import java.util.ArrayList;
import java.util.Date;

public class EventOutputModel {
    public ArrayList<EventModel> upcomingEvents;
    public ArrayList<EventModel> pastEvents;

    /**
     * This class is not static, so each instance needs an enclosing EventOutputModel.
     */
    public class EventModel {
        public Long employeeOwnerID;

        public String title;

        public String description;

        public Date dateFrom;

        public Date dateTill;

        public String url;

        public String address;

        /**
         * Coordinates are nullable Doubles here, whereas EventCreateModel and EventEditModel carry
         * them as strings.
         */
        public Double latLocation;

        public Double longLocation;

        public String website;

        public long eventID;

        public boolean isOwner;

        public Boolean isPending;

        public Boolean isAttending;

        public int attendingCount;
    }
}

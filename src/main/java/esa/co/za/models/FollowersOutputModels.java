/*
 * Holds two lists of FollowersModel entries, myFriends and requestedFriends. FollowersModel and
 * FollowersSearchModel are non-static inner classes, so creating either one needs an enclosing
 * instance.
 */
package esa.co.za.models;

import java.util.ArrayList;
import java.util.Date;

public class FollowersOutputModels {
    public ArrayList<FollowersModel> myFriends;
    public ArrayList<FollowersModel> requestedFriends;

    public class FollowersModel {
        public Date dateRequested;
        public String imageUrl;
        public String employeeFriendName;
        public long employeeFriendID, employeeID, friendID;
        /**
         * Boxed, so it can be null, unlike the primitive id fields.
         */
        public Boolean isRequest;

    }

    public class FollowersSearchModel {
        public String employeeName;
        public long employeeID;

        public String imgURL;
    }
}

/*
 * Handles incoming Firebase Cloud Messaging pushes by reading the data payload's type, id and
 * optional eid, and the notification's title and body. It stores each message as a row in the
 * table that matches its type, through the DAO session held by ESAApplication, stamped with the
 * message's sent time. It then sends a broadcast Intent whose action tells any registered receiver
 * which kind of notification arrived. The follower type updates an existing row instead of
 * inserting a second one, and the abuses type stores nothing and only forwards the body.
 */
package esa.co.za.esa;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import esa.co.za.grendao.BusinessNotifications;
import esa.co.za.grendao.ChatNotifications;
import esa.co.za.grendao.CommentNotifications;
import esa.co.za.grendao.EventNotifications;
import esa.co.za.grendao.FollowerNotifications;
import esa.co.za.grendao.GroupNotification;
import esa.co.za.grendao.SocialNotifications;

import java.util.Date;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";
    public static String actionSocial = "esa.co.za.esa.social";
    public static String actionSocialRefresh = "esa.co.za.esa.socialrefresh";

    public static String actionBusiness = "esa.co.za.esa.business";
    public static String actionBusinessRefresh = "esa.co.za.esa.businessrefresh";

    public static String actionFollower = "esa.co.za.esa.follower";
    public static String actionFollowerRefresh = "esa.co.za.esa.followerrefresh";

    public static String actionChat = "esa.co.za.esa.chat";
    public static String actionChatRefresh = "esa.co.za.esa.chatrefresh";

    public static String actionComment = "esa.co.za.esa.comment";
    public static String actionAbuses = "esa.co.za.esa.abuses";
    /**
     * Constant names must match the payload's type string exactly, because onMessageReceived
     * converts that string with valueOf.
     */
    public enum NotificationTypes
    {
        business,
        social,
        follower,
        chat,
        event,
        abuses,
        comment,
        group
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        NotificationTypes notificationType;
        Map<String, String> data = remoteMessage.getData();
        long id;
        Long entityId;
        String title;
        String message;
        Long sentTime;
        // valueOf is case-sensitive: a missing type gives a NullPointerException and an
        // unrecognised one an IllegalArgumentException, and neither is caught here.
        notificationType =  NotificationTypes.valueOf(data.get("type"));
        // The id must parse as a long, for example "42" becomes 42L; the follower case also uses
        // it as the key passed to load.
        id = Long.parseLong(data.get("id"));
        String otherEmployeeID = data.get("eid");
        // eid is optional; when it is absent the stored row gets a null entity id rather than a
        // parse error.
        entityId = otherEmployeeID == null?null:Long.parseLong(otherEmployeeID);
        title = remoteMessage.getNotification().getTitle();
        message = remoteMessage.getNotification().getBody();
        // getSentTime is milliseconds since the epoch, which each case wraps in a Date for the
        // stored row.
        sentTime = remoteMessage.getSentTime();
        ESAApplication application = ((ESAApplication)this.getApplication());
        Intent intent = new Intent();
        String action = "";
        switch (notificationType)
        {
            case social:
                application.daoSession.getSocialNotificationsDao().insert(new SocialNotifications(id, title, message,entityId, new Date(sentTime), false));
                action = actionSocial;
                break;
            case business:
                application.daoSession.getBusinessNotificationsDao().insert(new BusinessNotifications(id, title, message,entityId, new Date(sentTime), false));
                action = actionBusiness;
                break;
            case chat:
                application.daoSession.getChatNotificationsDao().insert(new ChatNotifications(id, title, message, entityId, new Date(sentTime), false));
                action = actionChat;
                break;
            case event:
                application.daoSession.getEventNotificationsDao().insert(new EventNotifications(id, title, message,entityId,  new Date(sentTime), false));
                // Event, group and comment messages all broadcast actionComment, so one receiver
                // registered for that action hears all three types.
                action = actionComment;
                break;
            case group:
                application.daoSession.getGroupNotificationDao().insert(new GroupNotification(id, title, message,entityId, new Date(sentTime), false));
                action = actionComment;
                break;
            case comment:
                application.daoSession.getCommentNotificationsDao().insert(new CommentNotifications(id, title, message, entityId, new Date(sentTime), false));
                action = actionComment;
                break;
            case follower:
                // Follower messages are upserted by id: a repeat message with the same id
                // overwrites the title, body, employee, time and read flag of the stored row and
                // marks it unread, instead of inserting a duplicate key.
                FollowerNotifications notification = application.daoSession.getFollowerNotificationsDao().load(id);
                if(notification == null)
                    application.daoSession.getFollowerNotificationsDao().insert(new FollowerNotifications(id,title,message, entityId, new Date(sentTime), false));
                else {
                    notification.setTitle(title);
                    notification.setMessage(message);
                    notification.setEmployeeID(entityId);
                    notification.setSentTime(new Date(sentTime));
                    notification.setIsRead(false);
                    application.daoSession.getFollowerNotificationsDao().update(notification);
                }
                action = actionFollower;
                break;
            case abuses:
                // Abuse reports are not stored; the body travels only as the "message" extra for
                // whichever receiver handles actionAbuses.
                action = actionAbuses;
                intent.putExtra("message", message);
                break;


        }
        // The broadcast is implicit, so it reaches every receiver currently registered for this
        // action string.
        intent.setAction(action);
        sendBroadcast(intent);
    }
}

// Stand-in for the Firebase messaging library, which needs Google Play services and Google's
// servers: one push as Firebase delivers it (sender, send time, data payload and the optional
// notification part). The public constructors let a push be built by whoever delivers it.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;
    private final long sentTime;

    // notification may be null (a data-only push); data may be null (no payload).
    public RemoteMessage(String from, Map<String, String> data, Notification notification, long sentTime) {
        this.from = from;
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.notification = notification;
        this.sentTime = sentTime;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    // Milliseconds since the epoch at which the sender sent the push.
    public long getSentTime() {
        return sentTime;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}

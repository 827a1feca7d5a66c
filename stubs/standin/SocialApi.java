// Part of the stand-in for the company's backend, which can't be had (see the README).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.StandInServer.obj;
import static standin.StandInServer.str;

/** Profiles, followers (friends) and chats, including the SignalR hub's SendChatMessage. */
final class SocialApi {
    private SocialApi() { }

    static void register(StandInServer s) {
        Data d = s.data;

        // ---- profile
        s.get("api/profile/private/{me}", r -> profile(d, r.caller, r.caller));
        s.get("api/profile/public/{me}/{employeeID}", r -> profile(d, r.caller, registered(d, r.id("employeeID"))));
        s.post("api/profile/update", r -> {
            JsonObject b = r.obj();
            Data.Account a = r.caller.account;
            if (str(b, "dob") != null) a.dob = str(b, "dob");
            if (str(b, "relationshipStatus") != null) a.relationshipStatus = str(b, "relationshipStatus");
            if (str(b, "whereFrom") != null) a.whereFrom = str(b, "whereFrom");
            if (str(b, "hobbies") != null) a.hobbies = str(b, "hobbies");
            if (str(b, "aboutYou") != null) a.aboutYou = str(b, "aboutYou");
            String pic = d.storeImage(str(b, "image"));
            if (pic != null) a.pictureURL = pic;
            return d.picture(r.caller);
        });
        s.post("api/profile/image/upload", r -> {
            String url = d.storeImage(str(r.obj(), "imageData"));
            if (url == null) throw new ApiError(400, "No picture was sent.");
            r.caller.account.photos.add(0, url);
            return url;
        });
        s.get("api/profile/images/{employeeID}", r -> {
            Data.Employee e = registered(d, r.id("employeeID"));
            return canSeeProfile(d, r.caller, e) ? e.account.photos : new ArrayList<String>();
        });

        // ---- followers
        s.get("api/followers/list/{me}", r -> {
            List<Object> requested = new ArrayList<>();
            for (Data.Follow f : d.follows)
                if (!f.accepted && f.toID == r.me()) requested.add(follower(d, r.me(), f, f.fromID, true));
            return obj("myFriends", friends(d, r.me()), "requestedFriends", requested);
        });
        s.get("api/followers/listmyfriends/{me}", r -> friends(d, r.me()));
        s.get("api/followers/search/{me}/{term*}", r -> {
            String term = r.param("term").trim().toLowerCase(Locale.ROOT);
            List<Object> out = new ArrayList<>();
            if (term.isEmpty()) return out;
            for (Data.Employee e : d.registered()) {
                if (e == r.caller) continue;
                if (e.fullName().toLowerCase(Locale.ROOT).contains(term) || e.employeeNumber.toLowerCase(Locale.ROOT).contains(term))
                    out.add(obj("employeeName", e.fullName(), "employeeID", e.account.employeeID, "imgURL", d.picture(e)));
            }
            return out;
        });
        s.get("api/followers/request/{me}/{employeeID}", r -> {
            long other = r.id("employeeID");
            if (other == r.me() || d.employee(other) == null || d.follow(r.me(), other) != null) return false;
            Data.Follow f = new Data.Follow();
            f.id = d.nextId("follow");
            f.fromID = r.me();
            f.toID = other;
            f.date = new Date();
            d.follows.add(f);
            return true;
        });
        s.get("api/followers/accept/{me}/{friendID}", r -> answer(d, r, true));
        s.get("api/followers/decline/{me}/{friendID}", r -> answer(d, r, false));

        // ---- chats
        s.get("api/chats/list/{me}", r -> {
            long me = r.me();
            List<Data.Employee> partners = new ArrayList<>(d.friendsOf(me));
            for (Data.ChatMessage c : d.chats) {
                Data.Employee other = c.fromID == me ? d.employee(c.toID) : c.toID == me ? d.employee(c.fromID) : null;
                if (other != null && !partners.contains(other)) partners.add(other);
            }
            List<Object[]> rows = new ArrayList<>();   // {last message or null, row}
            for (Data.Employee p : partners) {
                long pid = p.account.employeeID;
                Data.ChatMessage last = null;
                int unread = 0;
                for (Data.ChatMessage c : d.chats) {
                    if ((c.fromID == me && c.toID == pid) || (c.fromID == pid && c.toID == me)) last = c;
                    if (c.fromID == pid && c.toID == me && !c.read) unread++;
                }
                rows.add(new Object[]{last, obj("chat", last == null ? null : chat(last), "unread", unread,
                        "name", p.fullName(), "imageURL", d.picture(p), "employeeFriendID", pid)});
            }
            rows.sort((x, y) -> {   // latest conversation first, then friends without messages by name
                Data.ChatMessage a = (Data.ChatMessage) x[0], b = (Data.ChatMessage) y[0];
                if (a != null && b != null) return Long.compare(b.id, a.id);
                if (a != null || b != null) return a != null ? -1 : 1;
                return String.valueOf(((Map<?, ?>) x[1]).get("name")).compareToIgnoreCase(String.valueOf(((Map<?, ?>) y[1]).get("name")));
            });
            List<Object> out = new ArrayList<>();
            for (Object[] row : rows) out.add(row[1]);
            return out;
        });
        s.get("api/chats/get/{me}/{employeeFriendID}", r -> {
            long me = r.me(), friend = r.id("employeeFriendID");
            List<Object> out = new ArrayList<>();
            for (Data.ChatMessage c : d.chats) {
                if ((c.fromID == me && c.toID == friend) || (c.fromID == friend && c.toID == me)) {
                    if (c.toID == me) c.read = true;
                    out.add(chat(c));
                }
            }
            return out;
        });

        // ---- SignalR hub stand-in
        s.get("signalr/negotiate", r -> obj());
        // Reads the hub and method names from the path and the arguments as a bare JSON array in
        // one plain POST, and gives no invocation result back. A real SignalR server instead
        // receives hub invocations over a negotiated connection, where each message names the hub,
        // the method and its arguments.
        s.post("signalr/{hub}/{method}", r -> {
            if (!r.param("hub").equalsIgnoreCase("ChatHub") || !r.param("method").equalsIgnoreCase("SendChatMessage"))
                return StandInServer.Resp.text(400, "Unknown hub method: " + r.param("hub") + "." + r.param("method"));
            JsonElement body = r.json();
            JsonArray args = body.isJsonArray() ? body.getAsJsonArray() : null;
            if (args == null || args.size() != 2 || args.get(0).isJsonNull() || args.get(1).isJsonNull())
                return StandInServer.Resp.text(400, "SendChatMessage expects [friendID, message]");
            long friend;
            try {
                friend = StandInServer.parseLong(args.get(0).getAsString());
            } catch (NumberFormatException e) {
                return StandInServer.Resp.text(400, "friendID is not a number");
            }
            String message = args.get(1).getAsString();
            if (friend == r.me() || d.employee(friend) == null)
                return StandInServer.Resp.text(400, "Unknown employee " + friend);
            if (message.trim().isEmpty()) return StandInServer.Resp.text(400, "The message is empty");
            Data.ChatMessage c = new Data.ChatMessage();
            c.id = d.nextId("chat");
            c.fromID = r.me();
            c.toID = friend;
            c.message = message;
            c.date = new Date();
            d.chats.add(c);
            return null;
        });
    }

    private static Object answer(Data d, StandInServer.Req r, boolean accept) {
        long id = r.id("friendID");
        for (Data.Follow f : d.follows) {
            if (f.id == id && f.toID == r.me() && !f.accepted) {
                if (accept) {
                    f.accepted = true;
                    f.date = new Date();
                } else {
                    d.follows.remove(f);
                }
                return true;
            }
        }
        return false;
    }

    static Data.Employee registered(Data d, long id) {
        Data.Employee e = d.employee(id);
        if (e == null) throw new ApiError(404, "No such employee.");
        return e;
    }

    static boolean canSeeProfile(Data d, Data.Employee me, Data.Employee other) {
        return me == other || d.friends(me.account.employeeID, other.account.employeeID);
    }

    /** ProfileModel as seen by me; photos and friends only for friends (and oneself). */
    private static Object profile(Data d, Data.Employee me, Data.Employee e) {
        boolean friend = canSeeProfile(d, me, e);
        Data.Account a = e.account;
        return obj("employeeID", a.employeeID, "dob", a.dob, "position", e.position, "division", e.division,
                "businessArea", e.businessArea, "name", e.fullName(), "image", d.picture(e),
                "relationshipStatus", a.relationshipStatus, "whereFrom", a.whereFrom, "hobbies", a.hobbies,
                "aboutYou", a.aboutYou,
                "friendsList", friend ? friends(d, a.employeeID) : new ArrayList<>(),
                "imageList", friend ? a.photos : new ArrayList<>(),
                "isFriend", friend);
    }

    /** FollowersOutputModels.FollowersModel rows of someone's friends. */
    static List<Object> friends(Data d, long id) {
        List<Object> out = new ArrayList<>();
        for (Data.Follow f : d.friendships(id)) out.add(follower(d, id, f, f.fromID == id ? f.toID : f.fromID, false));
        return out;
    }

    private static Object follower(Data d, long me, Data.Follow f, long otherID, boolean request) {
        Data.Employee other = d.employee(otherID);
        return obj("dateRequested", f.date, "imageUrl", d.picture(other), "employeeFriendName", other == null ? "" : other.fullName(),
                "employeeFriendID", otherID, "employeeID", me, "friendID", f.id, "isRequest", request);
    }

    private static Object chat(Data.ChatMessage c) {
        return obj("chatID", c.id, "employeeID", c.fromID, "employeeFriendID", c.toID, "message", c.message, "date", c.date);
    }
}

// Part of the stand-in for the company's backend, which can't be had (see the README).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.bool;
import static standin.StandInServer.has;
import static standin.StandInServer.lng;
import static standin.StandInServer.obj;
import static standin.StandInServer.str;

/**
 * Groups and events with their members. A group's members are the employees invited into it
 * (besides the owner); business groups are seen by everyone. An event's invited employees are
 * pending until they attend or decline; the owner always attends.
 */
final class GroupEventApi {
    private GroupEventApi() { }

    static boolean isMember(Data.Employee e, Data.Group g) {
        return e != null && e.account != null && (g.ownerID == e.account.employeeID || g.members.contains(e.account.employeeID));
    }

    static boolean canSee(Data.Employee e, Data.Group g) { return g.isBusiness || isMember(e, g); }

    static boolean canSee(long me, Data.Event e) { return e.ownerID == me || e.members.containsKey(me); }

    static void register(StandInServer s) {
        Data d = s.data;

        // ---- groups
        s.get("api/groups/list/{me}", r -> {
            List<Object> social = new ArrayList<>(), business = new ArrayList<>();
            List<Data.Group> sorted = new ArrayList<>(d.groups);
            sorted.sort((a, b) -> String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title)));
            for (Data.Group g : sorted) {
                if (g.isBusiness) business.add(group(d, g, r.me()));
                else if (isMember(r.caller, g)) social.add(group(d, g, r.me()));
            }
            return obj("socialGroups", social, "businessGroups", business);
        });
        s.get("api/groups/get/{me}/{groupID}", r -> {
            Data.Group g = d.group(r.id("groupID"));
            return g != null && canSee(r.caller, g) ? group(d, g, r.me()) : null;
        });
        s.get("api/groups/delete/{me}/{groupID}", r -> {   // the owner deletes, a member leaves
            Data.Group g = d.group(r.id("groupID"));
            if (g == null) return false;
            if (g.ownerID == r.me()) {
                d.groups.remove(g);
                removePosts(d, p -> Long.valueOf(g.id).equals(p.groupID));
                return true;
            }
            return g.members.remove(r.me());
        });
        s.post("api/group/create", r -> {
            JsonObject b = r.obj();
            String title = str(b, "title");
            if (title == null || title.trim().isEmpty()) throw new ApiError(400, "The group needs a name.");
            Data.Group g = new Data.Group();
            g.ownerID = r.me();
            g.title = title.trim();
            g.description = str(b, "description") == null ? "" : str(b, "description");
            g.isBusiness = Boolean.TRUE.equals(bool(b, "isBusiness"));
            g.logoURL = d.storeImage(str(b, "logo"));
            g.coverURL = d.storeImage(str(b, "coverImage"));
            for (Long id : StandInServer.longs(b, "invitedEmployees")) if (id != g.ownerID && d.employee(id) != null) g.members.add(id);
            g.id = d.nextId("group");
            d.groups.add(g);
            return true;
        });
        s.post("api/group/edit", r -> {
            JsonObject b = r.obj();
            Data.Group g = ownGroup(d, r, lng(b, "groupID"));
            if (str(b, "title") != null && !str(b, "title").trim().isEmpty()) g.title = str(b, "title").trim();
            if (str(b, "description") != null) g.description = str(b, "description");
            if (bool(b, "isBusiness") != null) g.isBusiness = bool(b, "isBusiness");
            String logo = d.storeImage(str(b, "logo")), cover = d.storeImage(str(b, "coverImage"));
            if (logo != null) g.logoURL = logo;
            if (cover != null) g.coverURL = cover;
            for (Long id : StandInServer.longs(b, "invitedEmployees")) if (id != g.ownerID && d.employee(id) != null) g.members.add(id);
            return true;
        });
        s.get("api/group/members/get/{me}/{groupID}", r -> {
            Data.Group g = d.group(r.id("groupID"));
            if (g == null) throw new ApiError(404, "No such group.");
            if (!canSee(r.caller, g)) throw new ApiError(403, "Forbidden");
            boolean owner = g.ownerID == r.me();
            Data.Employee o = d.employee(g.ownerID);
            List<Object> invited = new ArrayList<>(), contacts = new ArrayList<>();
            for (Long id : g.members) {
                Data.Employee e = d.employee(id);
                if (e != null) invited.add(friend(d, e, true));
            }
            if (owner) for (Data.Employee f : d.friendsOf(r.me())) if (!g.members.contains(f.account.employeeID)) contacts.add(friend(d, f, false));
            return obj("owner", obj("imgUrl", d.picture(o), "name", o == null ? "" : o.fullName(), "employeeID", g.ownerID, "invited", owner),
                    "invited", invited, "contacts", contacts);
        });
        s.post("api/group/members/save/{groupID}", r -> {
            Data.Group g = ownGroup(d, r, r.id("groupID"));
            if (!r.json().isJsonObject()) return false;
            JsonObject b = r.obj();
            for (JsonObject m : list(b, "invited")) if (!Boolean.TRUE.equals(bool(m, "invited"))) g.members.remove(lng(m, "employeeID"));
            for (JsonObject m : list(b, "contacts")) {
                Long id = lng(m, "employeeID");
                if (Boolean.TRUE.equals(bool(m, "invited")) && id != null && id != g.ownerID && d.employee(id) != null) g.members.add(id);
            }
            return true;
        });
        s.get("api/events/firends/{me}", r -> {
            List<Object> out = new ArrayList<>();
            for (Data.Employee f : d.friendsOf(r.me())) out.add(friend(d, f, false));
            return out;
        });

        // ---- events
        s.get("api/events/list/{me}", r -> {
            List<Data.Event> upcoming = new ArrayList<>(), past = new ArrayList<>();
            Date now = new Date();
            for (Data.Event e : d.events) {
                if (!canSee(r.me(), e)) continue;
                Date end = e.dateTill != null ? e.dateTill : e.dateFrom;
                (end.before(now) ? past : upcoming).add(e);
            }
            upcoming.sort((a, b) -> a.dateFrom.compareTo(b.dateFrom));
            past.sort((a, b) -> b.dateFrom.compareTo(a.dateFrom));
            List<Object> up = new ArrayList<>(), pa = new ArrayList<>();
            for (Data.Event e : upcoming) up.add(event(d, e, r.me()));
            for (Data.Event e : past) pa.add(event(d, e, r.me()));
            return obj("upcomingEvents", up, "pastEvents", pa);
        });
        s.get("api/events/get/{me}/{eventID}", r -> {
            Data.Event e = d.event(r.id("eventID"));
            List<Object> out = new ArrayList<>();
            if (e != null && canSee(r.me(), e)) out.add(event(d, e, r.me()));
            return out;
        });
        s.post("api/events/create", r -> {
            JsonObject b = r.obj();
            Data.Event e = new Data.Event();
            e.ownerID = r.me();
            edit(d, e, b);
            if (e.title == null || e.title.trim().isEmpty()) throw new ApiError(400, "The event needs a title.");
            if (e.dateFrom == null) throw new ApiError(400, "The event needs a start date.");
            if (e.dateTill == null) e.dateTill = e.dateFrom;
            e.id = d.nextId("event");
            d.events.add(e);
            return true;
        });
        s.post("api/events/edit", r -> {
            JsonObject b = r.obj();
            Data.Event e = d.event(lng(b, "eventID") == null ? -1 : lng(b, "eventID"));
            if (e == null) throw new ApiError(404, "No such event.");
            if (e.ownerID != r.me()) throw new ApiError(403, "Only the owner may edit this event.");
            edit(d, e, b);
            return true;
        });
        s.get("api/events/response/{me}/{eventID}/{attending}", r -> {
            Data.Event e = d.event(r.id("eventID"));
            if (e == null || !canSee(r.me(), e)) return false;
            if (e.ownerID != r.me())
                e.members.put(r.me(), Boolean.parseBoolean(r.param("attending").trim()) ? Data.Event.ATTENDING : Data.Event.DECLINED);
            return true;
        });
        s.get("api/events/delete/{me}/{eventID}", r -> {
            Data.Event e = d.event(r.id("eventID"));
            if (e == null || e.ownerID != r.me()) return false;
            d.events.remove(e);
            removePosts(d, p -> Long.valueOf(e.id).equals(p.eventID));
            return true;
        });
        s.get("api/events/members/get/{me}/{eventID}", r -> {
            Data.Event e = d.event(r.id("eventID"));
            if (e == null) throw new ApiError(404, "No such event.");
            if (!canSee(r.me(), e)) throw new ApiError(403, "Forbidden");
            boolean owner = e.ownerID == r.me();
            Data.Employee o = d.employee(e.ownerID);
            List<Object> attendees = new ArrayList<>(), pending = new ArrayList<>(), declined = new ArrayList<>(), contacts = new ArrayList<>();
            for (Map.Entry<Long, String> m : e.members.entrySet()) {
                Data.Employee x = d.employee(m.getKey());
                if (x == null) continue;
                if (m.getValue().equals(Data.Event.ATTENDING)) attendees.add(member(d, x, true, false));
                else if (m.getValue().equals(Data.Event.PENDING)) pending.add(member(d, x, null, true));
                else declined.add(member(d, x, false, false));
            }
            if (owner) for (Data.Employee f : d.friendsOf(r.me())) if (!e.members.containsKey(f.account.employeeID)) contacts.add(member(d, f, null, null));
            return obj("owner", obj("imgUrl", d.picture(o), "name", o == null ? "" : o.fullName(), "employeeID", e.ownerID,
                            "attending", owner, "pending", false),
                    "contacts", contacts, "attendees", attendees, "pending", pending, "declined", declined);
        });
        s.post("api/events/members/save/{eventID}", r -> {
            Data.Event e = d.event(r.id("eventID"));
            if (e == null) throw new ApiError(404, "No such event.");
            if (e.ownerID != r.me()) throw new ApiError(403, "Only the owner may change the members.");
            if (!r.json().isJsonObject()) return false;
            JsonObject b = r.obj();
            // attendees: checked = stay; pending: checked = stay invited; unchecked = removed from the event
            for (JsonObject m : list(b, "attendees")) if (!Boolean.TRUE.equals(bool(m, "attending"))) e.members.remove(lng(m, "employeeID"));
            for (JsonObject m : list(b, "pending")) if (!Boolean.TRUE.equals(bool(m, "pending"))) e.members.remove(lng(m, "employeeID"));
            for (JsonObject m : list(b, "contacts")) {   // checked contacts are invited
                Long id = lng(m, "employeeID");
                if (Boolean.TRUE.equals(bool(m, "pending")) && id != null && id != e.ownerID && d.employee(id) != null && !e.members.containsKey(id))
                    e.members.put(id, Data.Event.PENDING);
            }
            return true;
        });
    }

    private static Data.Group ownGroup(Data d, StandInServer.Req r, Long groupID) {
        Data.Group g = groupID == null ? null : d.group(groupID);
        if (g == null) throw new ApiError(404, "No such group.");
        if (g.ownerID != r.me()) throw new ApiError(403, "Only the owner may change this group.");
        return g;
    }

    /** GroupModels as seen by me. */
    private static Object group(Data d, Data.Group g, long me) {
        return obj("groupID", g.id, "isBusiness", g.isBusiness, "isOwner", g.ownerID == me, "memberCount", g.members.size() + 1,
                "title", g.title, "coverImageURL", g.coverURL != null ? g.coverURL : d.defaultPicture(),
                "logoURL", g.logoURL != null ? g.logoURL : d.defaultPicture(), "description", g.description);
    }

    /** EventOutputModel.EventModel as seen by me. */
    private static Object event(Data d, Data.Event e, long me) {
        int attending = 1;   // the owner
        for (String st : e.members.values()) if (st.equals(Data.Event.ATTENDING)) attending++;
        String mine = e.ownerID == me ? Data.Event.ATTENDING : e.members.get(me);
        return obj("employeeOwnerID", e.ownerID, "title", e.title, "description", e.description, "dateFrom", e.dateFrom,
                "dateTill", e.dateTill, "url", e.coverURL != null ? e.coverURL : d.defaultPicture(), "address", e.address,
                "latLocation", e.lat, "longLocation", e.lng, "website", e.website, "eventID", e.id, "isOwner", e.ownerID == me,
                "isPending", Data.Event.PENDING.equals(mine), "isAttending", Data.Event.ATTENDING.equals(mine),
                "attendingCount", attending);
    }

    /** Fields of EventCreateModel / EventEditModel; absent ones stay as they are. */
    private static void edit(Data d, Data.Event e, JsonObject b) {
        if (str(b, "title") != null && !str(b, "title").trim().isEmpty()) e.title = str(b, "title").trim();
        if (str(b, "description") != null) e.description = str(b, "description");
        if (str(b, "address") != null) e.address = str(b, "address");
        if (str(b, "website") != null) e.website = str(b, "website");
        Double lat = StandInServer.dbl(b, "latLocation"), lon = StandInServer.dbl(b, "lngLocation");
        if (lat != null && lon != null) { e.lat = lat; e.lng = lon; }
        if (has(b, "dateFrom")) {
            Date from = StandInServer.date(b, "dateFrom");
            if (from == null) throw new ApiError(400, "The start date could not be read.");
            e.dateFrom = from;
        }
        if (has(b, "dateTill")) e.dateTill = StandInServer.date(b, "dateTill");
        if (e.dateFrom != null && e.dateTill != null && e.dateTill.before(e.dateFrom)) e.dateTill = e.dateFrom;
        String cover = d.storeImage(str(b, "coverImage"));
        if (cover != null) e.coverURL = cover;
        for (Long id : StandInServer.longs(b, "invitedEmployees"))
            if (id != e.ownerID && d.employee(id) != null && !e.members.containsKey(id)) e.members.put(id, Data.Event.PENDING);
    }

    private static Object friend(Data d, Data.Employee e, boolean invited) {
        return obj("imgUrl", d.picture(e), "name", e.fullName(), "employeeID", e.account.employeeID, "invited", invited);
    }

    private static Object member(Data d, Data.Employee e, Boolean attending, Boolean pending) {
        return obj("imgUrl", d.picture(e), "name", e.fullName(), "employeeID", e.account.employeeID, "attending", attending, "pending", pending);
    }

    private static List<JsonObject> list(JsonObject b, String k) {
        List<JsonObject> out = new ArrayList<>();
        if (has(b, k)) for (JsonElement e : (JsonArray) b.get(k)) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    /** Removes posts (and shares of them, and their comments). */
    private static void removePosts(Data d, java.util.function.Predicate<Data.Post> which) {
        List<Long> gone = new ArrayList<>();
        for (Data.Post p : d.posts) if (which.test(p)) gone.add(p.id);
        for (Data.Post p : d.posts) if (p.sharedFrom != null && gone.contains(p.sharedFrom)) gone.add(p.id);
        d.posts.removeIf(p -> gone.contains(p.id));
        d.comments.removeIf(c -> gone.contains(c.postID));
    }
}

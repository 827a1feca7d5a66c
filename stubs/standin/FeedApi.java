// Part of the stand-in for the company's backend, which can't be had (see the README).
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import static standin.StandInServer.obj;
import static standin.StandInServer.str;

/**
 * Feeds, posts, likes, shares, abuse reports, tags and comments.
 * Feeds are newest first, PAGE posts at a time; a cursor is the postID of the last post the app
 * holds and asks for the posts after it; -1 asks for the newest page.
 */
final class FeedApi {
    static final int PAGE = 10;

    private FeedApi() { }

    static void register(StandInServer s) {
        Data d = s.data;

        // GROUP, EVENT and PROFILE first: their paths would also fit the generic pattern.
        s.get("api/feed/get/group/{me}/{groupID}/", r -> {
            Data.Group g = d.group(r.id("groupID"));
            if (g == null || !GroupEventApi.canSee(r.caller, g)) return new ArrayList<>();
            return page(d, r.caller, p -> g.id == nz(p.groupID), -1);
        });
        s.get("api/feed/get/group/{me}/{cursor}", r -> {   // paging: the cursor post tells the group
            Data.Post c = d.post(r.id("cursor"));
            Data.Group g = c == null || c.groupID == null ? null : d.group(c.groupID);
            if (g == null || !GroupEventApi.canSee(r.caller, g)) return new ArrayList<>();
            return page(d, r.caller, p -> g.id == nz(p.groupID), c.id);
        });
        s.get("api/feed/get/event/{me}/{eventID}/", r -> {
            Data.Event e = d.event(r.id("eventID"));
            if (e == null || !GroupEventApi.canSee(r.me(), e)) return new ArrayList<>();
            return page(d, r.caller, p -> e.id == nz(p.eventID), -1);
        });
        s.get("api/feed/get/event/{me}/{cursor}", r -> {
            Data.Post c = d.post(r.id("cursor"));
            Data.Event e = c == null || c.eventID == null ? null : d.event(c.eventID);
            if (e == null || !GroupEventApi.canSee(r.me(), e)) return new ArrayList<>();
            return page(d, r.caller, p -> e.id == nz(p.eventID), c.id);
        });
        // The whole profile feed comes at once: the app's paging URL for it always says -1.
        s.get("api/feed/get/profile/{me}/{employeeID}/", r -> {
            long id = r.id("employeeID");
            Data.Employee e = d.employee(id);
            if (id < 0 || e == null || !SocialApi.canSeeProfile(d, r.caller, e)) return new ArrayList<>();
            List<Object> out = new ArrayList<>();
            for (Data.Post p : newestFirst(d)) if (p.authorID == id && onTimeline(p)) out.add(view(d, p, r.me()));
            return out;
        });
        s.get("api/feed/get/{me}/{business}/{cursor}/{search*}/", r -> mainFeed(d, r, r.param("search")));
        s.get("api/feed/get/{me}/{business}/{cursor}/", r -> mainFeed(d, r, ""));

        s.get("api/posts/like/{me}/{postID}", r -> {
            Data.Post p = visiblePost(d, r);
            if (!p.likes.remove(r.me())) p.likes.add(r.me());
            return obj("likeCount", p.likes.size(), "isLiked", p.likes.contains(r.me()));
        });
        s.get("api/feed/share/{me}/{postID}", r -> {
            Data.Post orig = original(d, visiblePost(d, r));
            for (Data.Post p : d.posts) if (p.authorID == r.me() && Long.valueOf(orig.id).equals(p.sharedFrom)) return false;
            Data.Post share = new Data.Post();
            share.id = d.nextId("post");
            share.authorID = r.me();
            share.sharedFrom = orig.id;
            share.created = new Date();
            d.posts.add(share);
            return true;
        });
        s.post("api/abuse/post", r -> {
            JsonObject b = r.obj();
            Data.Post p = visible(d, r.me(), StandInServer.lng(b, "postID"));
            for (Data.AbuseReport a : d.abuseReports) if (a.postID == p.id && a.employeeID == r.me()) return false;
            Data.AbuseReport a = new Data.AbuseReport();
            a.postID = p.id;
            a.employeeID = r.me();
            a.reason = str(b, "reason");
            a.date = new Date();
            d.abuseReports.add(a);
            return true;
        });
        s.get("api/posts/gettagnames/{me}", r -> {
            Map<String, Long> out = new LinkedHashMap<>();
            List<Data.Employee> friends = d.friendsOf(r.me());
            friends.sort((a, b) -> a.fullName().compareToIgnoreCase(b.fullName()));
            for (Data.Employee f : friends) {
                String name = f.fullName();
                if (out.containsKey(name)) name += " (" + f.employeeNumber + ")";
                out.put(name, f.account.employeeID);
            }
            return out;
        });
        s.post("api/posts/create", r -> create(d, r));

        // ---- comments
        s.get("api/comment/get/{me}/{postID}", r -> {
            Data.Post p = visiblePost(d, r);
            List<Object> out = new ArrayList<>();
            for (Data.Comment c : d.comments) if (c.postID == p.id && c.parentID == null) out.add(comment(d, c, r.me(), false));
            return obj("parent", null, "comments", out);
        });
        s.get("api/comment/get/{me}/{postID}/{parentCommentID}", r -> {
            Data.Post p = visiblePost(d, r);
            Data.Comment parent = d.comment(r.id("parentCommentID"));
            if (parent == null || parent.postID != p.id) throw new ApiError(404, "No such comment.");
            List<Object> out = new ArrayList<>();
            for (Data.Comment c : d.comments) if (Long.valueOf(parent.id).equals(c.parentID)) out.add(comment(d, c, r.me(), false));
            return obj("parent", comment(d, parent, r.me(), true), "comments", out);
        });
        s.post("api/comment/create", r -> {
            JsonObject b = r.obj();
            Data.Post p = visible(d, r.me(), StandInServer.lng(b, "postID"));
            String text = str(b, "comment");
            if (text == null || text.trim().isEmpty()) throw new ApiError(400, "The comment is empty.");
            Long parentID = StandInServer.lng(b, "parentCommentID");
            if (parentID != null && parentID <= 0) parentID = null;
            if (parentID != null) {
                Data.Comment parent = d.comment(parentID);
                if (parent == null || parent.postID != p.id) throw new ApiError(400, "No such comment on this post.");
                parentID = parent.parentID != null ? parent.parentID : parent.id;   // replies stay one level deep
            }
            Data.Comment c = new Data.Comment();
            c.id = d.nextId("comment");
            c.postID = p.id;
            c.authorID = r.me();
            c.parentID = parentID;
            c.text = text;
            c.created = new Date();
            d.comments.add(c);
            return c.id;
        });
        s.get("api/comment/togglelike/{me}/{commentID}", r -> {
            Data.Comment c = d.comment(r.id("commentID"));
            if (c == null) throw new ApiError(404, "No such comment.");
            visible(d, r.me(), c.postID);
            if (!c.likes.remove(r.me())) c.likes.add(r.me());
            return c.likes.contains(r.me());
        });
    }

    // ------------------------------------------------------------------ feeds

    /** BUSINESS (posts of business groups) or SOCIAL (timelines of me and my friends, and posts I am tagged in). */
    private static Object mainFeed(Data d, StandInServer.Req r, String search) {
        String business = r.param("business");
        if (!business.equalsIgnoreCase("true") && !business.equalsIgnoreCase("false")) throw new ApiError(404, "Not Found");
        boolean biz = Boolean.parseBoolean(business.toLowerCase(Locale.ROOT));
        long me = r.me();
        String term = search.trim().toLowerCase(Locale.ROOT);
        Predicate<Data.Post> feed = biz
                ? p -> { Data.Group g = p.groupID == null ? null : d.group(p.groupID); return g != null && g.isBusiness; }
                : p -> onTimeline(p) && canSee(d, me, p);
        return page(d, r.caller, p -> feed.test(p) && matches(d, p, term), r.id("cursor"));
    }

    private static boolean matches(Data d, Data.Post p, String term) {
        if (term.isEmpty()) return true;
        Data.Post o = original(d, p);
        Data.Employee sharer = p.sharedFrom == null ? null : d.employee(p.authorID);
        return o.description.toLowerCase(Locale.ROOT).contains(term)
                || title(d, o).toLowerCase(Locale.ROOT).contains(term)
                || (sharer != null && sharer.fullName().toLowerCase(Locale.ROOT).contains(term));
    }

    /** Up to PAGE posts that pass, newest first, after the cursor post (cursor &lt; 0: from the newest). */
    private static List<Object> page(Data d, Data.Employee me, Predicate<Data.Post> which, long cursor) {
        List<Object> out = new ArrayList<>();
        for (Data.Post p : newestFirst(d)) {
            if (out.size() == PAGE) break;
            if ((cursor < 0 || p.id < cursor) && which.test(p)) out.add(view(d, p, me.account.employeeID));
        }
        return out;
    }

    private static List<Data.Post> newestFirst(Data d) {
        List<Data.Post> list = new ArrayList<>(d.posts);
        list.sort((a, b) -> Long.compare(b.id, a.id));
        return list;
    }

    private static long nz(Long v) { return v == null ? Long.MIN_VALUE : v; }

    static boolean onTimeline(Data.Post p) { return p.groupID == null && p.eventID == null; }

    /** Who may see a post: group/event members, or the author, their friends and those tagged. */
    static boolean canSee(Data d, long me, Data.Post p) {
        if (p.groupID != null) {
            Data.Group g = d.group(p.groupID);
            return g != null && GroupEventApi.canSee(d.employee(me), g);
        }
        if (p.eventID != null) {
            Data.Event e = d.event(p.eventID);
            return e != null && GroupEventApi.canSee(me, e);
        }
        return p.authorID == me || d.friends(p.authorID, me) || p.tagged.contains(me);
    }

    private static Data.Post visiblePost(Data d, StandInServer.Req r) { return visible(d, r.me(), r.id("postID")); }

    private static Data.Post visible(Data d, long me, Long postID) {
        Data.Post p = postID == null ? null : d.post(postID);
        if (p == null || !canSee(d, me, p)) throw new ApiError(404, "No such post.");
        return p;
    }

    static Data.Post original(Data d, Data.Post p) {
        Data.Post o = p.sharedFrom == null ? null : d.post(p.sharedFrom);
        return o == null ? p : o;
    }

    /** A business group's posts speak for the group; the others for their author. */
    private static String title(Data d, Data.Post o) {
        Data.Group g = o.groupID == null ? null : d.group(o.groupID);
        if (g != null && g.isBusiness) return g.title;
        Data.Employee a = d.employee(o.authorID);
        return a == null ? "" : a.fullName();
    }

    /** PostOutputModel as seen by me. A share shows the original, plus who shared it and when. */
    static Map<String, Object> view(Data d, Data.Post p, long me) {
        Data.Post o = original(d, p);
        Data.Group g = o.groupID == null ? null : d.group(o.groupID);
        Data.Employee author = d.employee(o.authorID);
        int comments = 0, shares = 0;
        boolean youComment = false, youShare = false;
        for (Data.Comment c : d.comments) {
            if (c.postID == p.id) {
                comments++;
                youComment |= c.authorID == me;
            }
        }
        for (Data.Post x : d.posts) {
            if (Long.valueOf(o.id).equals(x.sharedFrom)) {
                shares++;
                youShare |= x.authorID == me;
            }
        }
        List<Object> tags = new ArrayList<>();
        for (Long t : o.tagged) {
            Data.Employee e = d.employee(t);
            if (e != null) tags.add(obj("employeeID", t, "employeeName", e.fullName()));
        }
        List<Object> media = new ArrayList<>();
        for (int i = 0; i < o.media.size(); i++) media.add(obj("mediaID", o.id * 100 + i, "mediaType", "image", "url", o.media.get(i)));
        Map<String, Object> m = obj("postID", p.id, "groupID", o.groupID,
                "groupIcon", g != null && g.isBusiness ? (g.logoURL != null ? g.logoURL : d.defaultPicture()) : d.picture(author),
                "title", title(d, o), "description", o.description, "latLocationGeo", o.lat, "longLocationGeo", o.lng,
                "dateCreated", StandInServer.ago(o.created));
        if (p.sharedFrom != null) {
            Data.Employee sharer = d.employee(p.authorID);
            m.put("sharerDate", p.created);
            m.put("sharerName", sharer == null ? "" : sharer.fullName());
            m.put("sharerImageURL", d.picture(sharer));
        }
        m.putAll(obj("totalComments", comments, "totalLikes", p.likes.size(), "totalShares", shares,
                "youLike", p.likes.contains(me), "youComment", youComment, "youShare", youShare,
                "tags", tags, "attachedMedia", media));
        return m;
    }

    private static Object create(Data d, StandInServer.Req r) {
        JsonObject b = r.obj();
        long me = r.me();
        String text = str(b, "description");
        if (text == null || text.trim().isEmpty()) throw new ApiError(400, "Your post is empty");
        Long groupID = StandInServer.lng(b, "groupID"), eventID = StandInServer.lng(b, "eventID");
        if (groupID != null && groupID <= 0) groupID = null;
        if (eventID != null && eventID <= 0) eventID = null;
        if (groupID != null) {
            Data.Group g = d.group(groupID);
            if (g == null) throw new ApiError(404, "This group no longer exists");
            if (g.isBusiness ? g.ownerID != me : !GroupEventApi.isMember(r.caller, g))
                throw new ApiError(403, "You may not post in this group");
        }
        if (eventID != null) {
            Data.Event e = d.event(eventID);
            if (e == null) throw new ApiError(404, "This event no longer exists");
            if (!GroupEventApi.canSee(me, e)) throw new ApiError(403, "You may not post in this event");
        }
        Data.Post p = new Data.Post();
        p.authorID = me;
        p.groupID = groupID;
        p.eventID = eventID;
        p.description = text;
        p.lat = StandInServer.dbl(b, "latLocation");
        p.lng = StandInServer.dbl(b, "lngLocation");
        if (p.lat == null || p.lng == null) p.lat = p.lng = null;
        Date sent = StandInServer.date(b, "dateCreated");
        Date now = new Date();
        p.created = sent == null || sent.after(now) ? now : sent;
        for (Long t : StandInServer.longs(b, "taggedIDs"))
            if (t != me && d.employee(t) != null && !p.tagged.contains(t)) p.tagged.add(t);
        String url = d.storeImage(str(b, "imageData"));
        if (url != null) {
            p.media.add(url);
            r.caller.account.photos.add(0, url);
        }
        p.id = d.nextId("post");
        d.posts.add(p);
        return view(d, p, me);
    }

    /** CommentModel.CommentOutputModel. */
    private static Map<String, Object> comment(Data d, Data.Comment c, long me, boolean header) {
        Data.Employee a = d.employee(c.authorID);
        Data.Comment first = null;
        for (Data.Comment x : d.comments) {
            if (Long.valueOf(c.id).equals(x.parentID)) {
                first = x;
                break;
            }
        }
        return obj("dateCreated", c.created, "comment", c.text, "commentID", c.id, "postID", c.postID,
                "employeeID", c.authorID, "parentCommentID", c.parentID, "isChild", !header && c.parentID != null,
                "youLiked", c.likes.contains(me), "employeeName", a == null ? "" : a.fullName(), "imageURL", d.picture(a),
                "firstChild", header || first == null ? null : comment(d, first, me, false),
                "isHeader", header);
    }
}

// Part of the stand-in for the company's backend, which can't be had (see the README).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in backend's whole state, in memory. The company part is loaded from
 * /standin/company.json; everything else exists only once the app created it.
 * Every field is public so tests can read and change it; do that while holding
 * {@code synchronized (server.data)}, the lock the server takes for each call.
 */
public class Data {

    // ------------------------------------------------------------------ company data

    /** Employees the company knows; {@link Employee#account} is null until api/register. */
    public List<Employee> employees = new ArrayList<>();
    /** ESS content categories, flat; sub-categories name their parent in parentCatID. */
    public List<EssCategory> essCategories = new ArrayList<>();
    public List<EssItem> essItems = new ArrayList<>();
    /** Divisions, shop sections and idea types offered by Ideas+. */
    public Ideas ideas = new Ideas();
    /** What points can be redeemed for. */
    public List<PointsCategory> pointsCategories = new ArrayList<>();

    // ------------------------------------------------------------------ created by the app

    /** Last SMS code (PIN or OTP) sent to each employee number. */
    public final Map<String, String> sms = new LinkedHashMap<>();
    public final List<Post> posts = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    /** Follow requests; accepted ones are friendships. */
    public final List<Follow> follows = new ArrayList<>();
    public final List<ChatMessage> chats = new ArrayList<>();
    public final List<Group> groups = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    public final List<AbuseReport> abuseReports = new ArrayList<>();
    /** Ideas as submitted (the app's IdeaOutputModel JSON), with "employeeID" added. */
    public final List<JsonObject> submittedIdeas = new ArrayList<>();
    /** Uploaded pictures by number, served at images/&lt;n&gt;.jpg; 0 is the default picture. */
    public final Map<Long, byte[]> images = new HashMap<>();

    private final Map<String, Long> counters = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Where this server is reached, ending in "/"; image URLs start with it. */
    String baseUrl = "http://localhost:8731/";

    // ------------------------------------------------------------------ classes

    public static class Employee {
        public String employeeNumber, name, surname, position, division, businessArea, email, cell;
        /** The PIN the company sent by SMS; api/requestpin replaces it. */
        public String pin;
        /** Starting points balance; redemptions are subtracted from it. */
        public long points;
        /** Null until the employee registers. */
        public transient Account account;

        public String fullName() { return (name + " " + surname).trim(); }
        public long id() { return account == null ? -1 : account.employeeID; }
    }

    public static class Account {
        public long employeeID;
        public String password, deviceID, platform;
        /** The last OTP sent (at login or on request). */
        public String lastOtp;
        public String dob, relationshipStatus, whereFrom, hobbies, aboutYou;
        /** Profile picture URL, null = the default picture. */
        public String pictureURL;
        /** Photos (uploaded and attached to own posts), newest first. */
        public final List<String> photos = new ArrayList<>();
        public final List<PointsTx> pointsHistory = new ArrayList<>();
    }

    public static class PointsTx {
        public Date date, dateRedeemed;
        public int delta, remaining;
        public String source, reason;
    }

    public static class EssCategory {
        public String name, iconURL, linkURL;
        public long contentCategoryID;
        public Long parentCatID;
        public boolean isForNewEmployee;
        public int NewCount;
        public ArrayList<String> contentTypes;
    }

    public static class EssItem {
        public long categoryID;
        /** URL may be relative to the server ("files/x.pdf"). */
        public String name, URL, date, contentType;
    }

    public static class Ideas {
        public List<String> divisions = new ArrayList<>();
        public List<ShopSection> shops = new ArrayList<>();
        public List<IdeaType> types = new ArrayList<>();
    }

    public static class ShopSection { public long shopSectionID; public String name; }

    public static class IdeaType { public String name; public List<IdeaSubType> subs = new ArrayList<>(); }

    public static class IdeaSubType { public String name, instructions, descriptions; }

    public static class PointsCategory { public String name; public int systemID; }

    public static class Post {
        public long id, authorID;
        /** Where the post lives: a group, an event, or (both null) the author's timeline. */
        public Long groupID, eventID;
        /** Set for a share: the original post. A share lives on the sharer's timeline. */
        public Long sharedFrom;
        public String description = "";
        public Double lat, lng;
        public Date created;
        public final List<Long> tagged = new ArrayList<>();
        public final List<String> media = new ArrayList<>();
        public final Set<Long> likes = new LinkedHashSet<>();
    }

    public static class Comment {
        public long id, postID, authorID;
        public Long parentID;
        public String text;
        public Date created;
        public final Set<Long> likes = new LinkedHashSet<>();
    }

    public static class Follow {
        /** Also the friendID the app sends back to accept or decline. */
        public long id, fromID, toID;
        public Date date;
        public boolean accepted;
    }

    public static class ChatMessage {
        public long id, fromID, toID;
        public String message;
        public Date date;
        public boolean read;
    }

    public static class Group {
        public long id, ownerID;
        public String title, description, logoURL, coverURL;
        public boolean isBusiness;
        /** Members other than the owner. */
        public final Set<Long> members = new LinkedHashSet<>();
    }

    public static class Event {
        public static final String PENDING = "pending", ATTENDING = "attending", DECLINED = "declined";
        public long id, ownerID;
        public String title, description, coverURL, address, website;
        public Double lat, lng;
        public Date dateFrom, dateTill;
        /** Invited employees (not the owner) and their answer. */
        public final Map<Long, String> members = new LinkedHashMap<>();
    }

    public static class AbuseReport {
        public long postID, employeeID;
        public String reason;
        public Date date;
    }

    // ------------------------------------------------------------------ loading

    private static final class Company {
        List<Employee> employees;
        List<EssCategory> essCategories;
        List<EssItem> essItems;
        Ideas ideas;
        List<PointsCategory> pointsCategories;
    }

    static final String DEFAULT_JPEG = "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjL/wAARCAAgACADASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwDu6ntbK4vWZbeIuVGTyAB+JqCur8NMh091X74kJYZz1Awcdh/ga0bsjGKuznrrT7uyVWuISiscA5BGfwqrXZa8yro8wJALFQAT1O4GuNoTuElZhW9YaDebPONy1qzDgLndj35GO1UtDRX1eHdt4yQGGckA9Pfv+FdnSkyoxvqc7eaBeSRhvtzXDrnCyZH5Ek89K55lZGKsCrA4IIwQa9Drk/EqqupoQAC0QJIHU5IoiwlG2p//2Q==";

    /** A fresh state: the company data from the class path, nothing created yet. */
    public static Data load() {
        Data d = new Data();
        d.reset();
        return d;
    }

    /** Forgets everything the app created and reloads the company data. */
    public synchronized void reset() {
        Company c;
        try (InputStream in = Data.class.getResourceAsStream("/standin/company.json")) {
            if (in == null) throw new IllegalStateException("/standin/company.json is not on the class path");
            c = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Company.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        employees = c.employees != null ? c.employees : new ArrayList<Employee>();
        essCategories = c.essCategories != null ? c.essCategories : new ArrayList<EssCategory>();
        essItems = c.essItems != null ? c.essItems : new ArrayList<EssItem>();
        ideas = c.ideas != null ? c.ideas : new Ideas();
        pointsCategories = c.pointsCategories != null ? c.pointsCategories : new ArrayList<PointsCategory>();
        sms.clear(); posts.clear(); comments.clear(); follows.clear(); chats.clear();
        groups.clear(); events.clear(); abuseReports.clear(); submittedIdeas.clear();
        images.clear(); counters.clear();
        images.put(0L, Base64.getDecoder().decode(DEFAULT_JPEG));
    }

    // ------------------------------------------------------------------ look-ups

    /** Next id of a kind ("employee", "post", ...), starting at 1. */
    public long nextId(String kind) {
        long n = counters.containsKey(kind) ? counters.get(kind) + 1 : 1;
        counters.put(kind, n);
        return n;
    }

    public Employee employee(String employeeNumber) {
        if (employeeNumber == null) return null;
        for (Employee e : employees)
            if (employeeNumber.trim().equalsIgnoreCase(e.employeeNumber)) return e;
        return null;
    }

    /** The registered employee with that employeeID, or null. */
    public Employee employee(long employeeID) {
        for (Employee e : employees)
            if (e.account != null && e.account.employeeID == employeeID) return e;
        return null;
    }

    public List<Employee> registered() {
        List<Employee> out = new ArrayList<>();
        for (Employee e : employees) if (e.account != null) out.add(e);
        return out;
    }

    public Post post(long id) { for (Post p : posts) if (p.id == id) return p; return null; }
    public Comment comment(long id) { for (Comment c : comments) if (c.id == id) return c; return null; }
    public Group group(long id) { for (Group g : groups) if (g.id == id) return g; return null; }
    public Event event(long id) { for (Event e : events) if (e.id == id) return e; return null; }

    /** The last SMS code sent to that employee number, or null. */
    public String lastSms(String employeeNumber) { return sms.get(employeeNumber); }

    /** The follow request between two employees (either direction), or null. */
    public Follow follow(long a, long b) {
        for (Follow f : follows)
            if ((f.fromID == a && f.toID == b) || (f.fromID == b && f.toID == a)) return f;
        return null;
    }

    public boolean friends(long a, long b) {
        Follow f = follow(a, b);
        return f != null && f.accepted;
    }

    /** Accepted follows of an employee, oldest first. */
    public List<Follow> friendships(long id) {
        List<Follow> out = new ArrayList<>();
        for (Follow f : follows) if (f.accepted && (f.fromID == id || f.toID == id)) out.add(f);
        return out;
    }

    public List<Employee> friendsOf(long id) {
        List<Employee> out = new ArrayList<>();
        for (Follow f : friendships(id)) {
            Employee e = employee(f.fromID == id ? f.toID : f.fromID);
            if (e != null) out.add(e);
        }
        return out;
    }

    public long balance(Employee e) {
        long b = e.points;
        if (e.account != null) for (PointsTx t : e.account.pointsHistory) b += t.delta;
        return b;
    }

    // ------------------------------------------------------------------ pictures, SMS

    public String imageUrl(long n) { return baseUrl + "images/" + n + ".jpg"; }

    public String defaultPicture() { return imageUrl(0); }

    public String picture(Employee e) {
        return e == null || e.account == null || e.account.pictureURL == null ? defaultPicture() : e.account.pictureURL;
    }

    /** Stores a Base64 picture (line breaks allowed); returns its URL, or null if none was sent. */
    public String storeImage(String base64) {
        if (base64 == null) return null;
        String s = base64.replaceAll("\\s", "");
        if (s.isEmpty()) return null;
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "The picture is not valid Base64.");
        }
        long n = nextId("image");
        images.put(n, bytes);
        return imageUrl(n);
    }

    /** A code of that many digits, without a leading zero (the app reads OTPs as int). */
    public String newCode(int digits) {
        StringBuilder b = new StringBuilder().append(1 + random.nextInt(9));
        while (b.length() < digits) b.append(random.nextInt(10));
        return b.toString();
    }

    /** What the company would send by SMS: printed as one line and kept for checking. */
    public void sendSms(Employee e, String code) {
        sms.put(e.employeeNumber, code);
        System.out.println("SMS to " + e.employeeNumber + ": " + code);
        System.out.flush();
    }
}

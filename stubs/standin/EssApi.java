// Part of the stand-in for the company's backend, which can't be had (see the README).
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static standin.StandInServer.obj;
import static standin.StandInServer.str;

/** ESS: content categories and items, OTPs, My Points and Ideas+. */
final class EssApi {
    private EssApi() { }

    static void register(StandInServer s) {
        Data d = s.data;

        // ---- content
        s.get("api/ess/newcount/{me}", r -> {
            int n = 0;
            for (Data.EssCategory c : d.essCategories) n += c.NewCount;
            return n;
        });
        s.get("api/ess/categories/{me}", r -> {
            List<Object> newer = new ArrayList<>(), older = new ArrayList<>();
            for (Data.EssCategory c : d.essCategories)
                if (c.parentCatID == null) (c.isForNewEmployee ? newer : older).add(category(d, c));
            return obj("NewEmployees", newer, "OldEmployees", older);
        });
        s.get("api/ess/categories/{me}/{categoryID}", r -> {
            long id = r.id("categoryID");
            List<Object> out = new ArrayList<>();
            for (Data.EssCategory c : d.essCategories) if (c.parentCatID != null && c.parentCatID == id) out.add(category(d, c));
            return out;
        });
        s.get("api/ess/items/{me}/{categoryID}", r -> {
            long id = r.id("categoryID");
            List<Object> out = new ArrayList<>();
            for (Data.EssItem i : d.essItems)
                if (i.categoryID == id) out.add(obj("name", i.name, "URL", absolute(d, i.URL), "date", i.date, "contentType", i.contentType));
            return out;
        });

        // ---- OTPs: sent at login and on request, checked against the last one sent
        s.get("api/ess/ideas/otp/{me}/", r -> { AccountApi.sendOtp(d, r.caller); return true; });
        s.get("api/ess/ideas/otp/validate/{me}/{otp}", r -> otpValid(r));
        s.get("api/ess/mypoints/otp/validate/{me}/{otp}", r -> otpValid(r));

        // ---- My Points
        s.get("api/ess/mypoints/redeem/{me}", r -> obj("name", r.caller.fullName(), "total", d.balance(r.caller),
                "SAPNumber", sap(r.caller), "categories", d.pointsCategories));
        s.post("api/ess/mypoints/redeem", r -> {
            JsonObject b = r.obj();
            Long points = StandInServer.lng(b, "points"), systemID = StandInServer.lng(b, "systemID");
            Data.PointsCategory cat = null;
            for (Data.PointsCategory c : d.pointsCategories) if (systemID != null && c.systemID == systemID) cat = c;
            if (cat == null) throw new ApiError(400, "Please choose what to redeem the points for.");
            if (points == null || points <= 0) throw new ApiError(400, "Please enter a number of points greater than zero.");
            long balance = d.balance(r.caller);
            if (points > balance) throw new ApiError(400, "You do not have enough points: your balance is " + balance + ".");
            Data.PointsTx t = new Data.PointsTx();
            t.date = t.dateRedeemed = new Date();
            t.delta = (int) -points;
            t.remaining = (int) (balance - points);
            t.source = cat.name;
            t.reason = "Redeemed " + points + " points for " + cat.name;
            r.caller.account.pointsHistory.add(t);
            return d.balance(r.caller);
        });
        s.get("api/ess/mypoints/history/{me}", r -> obj("SAPNumber", String.valueOf(sap(r.caller)), "name", r.caller.fullName(),
                "total", String.valueOf(d.balance(r.caller)), "expirycount", "0"));
        s.post("api/ess/mypoints/history", r -> {
            JsonObject b = r.obj();
            Date from = StandInServer.date(b, "from"), till = StandInServer.date(b, "till");
            List<Object> rows = new ArrayList<>();
            long used = 0;
            for (Data.PointsTx t : r.caller.account.pointsHistory) {
                if ((from != null && t.date.before(from)) || (till != null && t.date.after(till))) continue;
                if (t.delta < 0) used -= t.delta;
                rows.add(obj("date", t.date, "pointsDeltaS", (t.delta > 0 ? "+" : "") + t.delta, "pointsDelta", t.delta,
                        "source", t.source, "reason", t.reason, "dateRedeemed", t.dateRedeemed,
                        "pointsRemaining", t.remaining, "pointsRemainingS", String.valueOf(t.remaining)));
            }
            String balance = String.valueOf(d.balance(r.caller));
            // The footer shows total+used side by side: "-" and the points used in the period.
            return obj("name", r.caller.fullName(), "SAPNumber", String.valueOf(sap(r.caller)), "used", String.valueOf(used),
                    "total", used > 0 ? "-" : "", "remaining", balance, "current", balance, "history", rows);
        });

        // ---- Ideas+
        s.get("api/ess/ideas/list/{me}", r -> obj("SAPNumber", sap(r.caller), "name", r.caller.fullName(),
                "email", r.caller.email, "cell", r.caller.cell, "divisions", d.ideas.divisions,
                "shops", d.ideas.shops, "types", d.ideas.types));
        s.post("api/ess/ideas/submit", r -> {
            JsonObject b = r.obj();
            for (String k : new String[]{"IdeaType", "CurrentSituation", "ProposedSolution", "GainedBenefits"})
                if (str(b, k) == null || str(b, k).trim().isEmpty()) return false;
            JsonObject idea = b.deepCopy();
            idea.addProperty("employeeID", r.me());
            d.submittedIdeas.add(idea);
            return true;
        });
    }

    private static boolean otpValid(StandInServer.Req r) {
        String last = r.caller.account.lastOtp;
        try {
            return last != null && StandInServer.parseLong(last) == StandInServer.parseLong(r.param("otp"));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The SAP number is the employee number read as a number. */
    private static Long sap(Data.Employee e) {
        try {
            return StandInServer.parseLong(e.employeeNumber);
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    private static String absolute(Data d, String url) {
        return url == null || url.matches("(?i)[a-z][a-z0-9+.-]*:.*") ? url : d.baseUrl + url.replaceFirst("^/+", "");
    }

    /** ESSCategotyModel; contentTypes default to those of its items and sub-categories' items. */
    private static Object category(Data d, Data.EssCategory c) {
        List<String> types = c.contentTypes;
        if (types == null) {
            Set<String> found = new LinkedHashSet<>();
            for (Data.EssItem i : d.essItems) {
                Data.EssCategory owner = null;
                for (Data.EssCategory x : d.essCategories) if (x.contentCategoryID == i.categoryID) owner = x;
                if (owner != null && (owner == c || (owner.parentCatID != null && owner.parentCatID == c.contentCategoryID)))
                    found.add(i.contentType);
            }
            types = new ArrayList<>(found);
        }
        return obj("name", c.name, "iconURL", absolute(d, c.iconURL), "linkURL", absolute(d, c.linkURL),
                "contentCategoryID", c.contentCategoryID, "parentCatID", c.parentCatID,
                "isForNewEmployee", c.isForNewEmployee, "NewCount", c.NewCount, "contentTypes", types);
    }
}

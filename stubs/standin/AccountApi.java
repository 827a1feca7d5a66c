// Part of the stand-in for the company's backend, which can't be had (see the README).
package standin;

import com.google.gson.JsonObject;

import java.util.Map;

import static standin.StandInServer.obj;
import static standin.StandInServer.str;

/** Registration, PINs, passwords, login and logout. */
final class AccountApi {
    private AccountApi() { }

    static void register(StandInServer s) {
        Data d = s.data;
        s.open("POST", "api/register", r -> {
            JsonObject b = r.obj();
            Data.Employee e = known(d, number(b));
            if (e.account != null) throw new ApiError(400, "This employee number is already registered.");
            checkPin(e, str(b, "PIN"));
            Data.Account a = new Data.Account();
            a.employeeID = d.nextId("employee");
            a.deviceID = str(b, "deviceID");
            a.platform = str(b, "platform");
            e.account = a;
            return a.employeeID;
        });
        s.open("POST", "api/reregister", r -> {
            JsonObject b = r.obj();
            Data.Employee e = known(d, number(b));
            if (e.account == null) throw new ApiError(400, "This employee number is not registered yet.");
            checkPin(e, str(b, "PIN"));
            if (str(b, "deviceID") != null) e.account.deviceID = str(b, "deviceID");
            return e.account.employeeID;
        });
        s.open("POST", "api/requestpin", r -> {
            Data.Employee e = d.employee(str(r.obj(), "employeeNumber"));
            if (e == null) return false;
            e.pin = d.newCode(5);
            d.sendSms(e, e.pin);
            return true;
        });
        s.post("api/resetpassword", r -> {
            JsonObject b = r.obj();
            Long id = StandInServer.lng(b, "employeeID");
            if (id != null && id != r.me()) throw new ApiError(403, "Forbidden");
            String pw = str(b, "password");
            if (pw == null || pw.length() < 6) throw new ApiError(400, "The password must have at least 6 characters.");
            r.caller.account.password = pw;
            return login(d, r.caller);
        });
        s.open("POST", "api/login", r -> {
            JsonObject b = r.obj();
            Data.Employee e = d.employee(str(b, "employeeNumber"));
            String pw = str(b, "password");
            if (e == null || e.account == null || e.account.password == null || !e.account.password.equals(pw))
                throw new ApiError(400, "Incorrect employee number or password.");
            if (str(b, "deviceID") != null) e.account.deviceID = str(b, "deviceID");
            if (str(b, "platform") != null) e.account.platform = str(b, "platform");
            sendOtp(d, e);
            return login(d, e);
        });
        s.post("api/logout", r -> {
            String device = str(r.obj(), "deviceID");
            if (device == null || device.equals(r.caller.account.deviceID)) r.caller.account.deviceID = null;
            return true;
        });
    }

    /** LoginActivity.LoginOutputModel. */
    static Map<String, Object> login(Data d, Data.Employee e) {
        return obj("employeeID", e.account.employeeID, "employeeNumber", e.employeeNumber, "name", e.name,
                "surname", e.surname, "position", e.position, "pic", d.picture(e));
    }

    static void sendOtp(Data d, Data.Employee e) {
        e.account.lastOtp = d.newCode(6);
        d.sendSms(e, e.account.lastOtp);
    }

    private static String number(JsonObject b) {
        return str(b, "EmployeeNum") != null ? str(b, "EmployeeNum") : str(b, "employeeNumber");
    }

    private static Data.Employee known(Data d, String number) {
        if (number == null || number.trim().isEmpty()) throw new ApiError(400, "Please enter your employee number.");
        Data.Employee e = d.employee(number);
        if (e == null) throw new ApiError(400, "Unknown employee number.");
        return e;
    }

    private static void checkPin(Data.Employee e, String pin) {
        if (pin == null || e.pin == null || !e.pin.equals(pin.trim())) throw new ApiError(400, "Incorrect PIN.");
    }
}

/*
 * Carries an employee id, a device id and a type string, all set once by the constructor.
 */
package esa.co.za.models;

public class LogoutModel {
    public long employeeID;
    public String deviceID,type;

    public LogoutModel(long employeeID, String deviceID, String type) {
        this.employeeID = employeeID;
        this.deviceID = deviceID;
        this.type = type;
    }
}

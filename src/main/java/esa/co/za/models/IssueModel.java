/*
 * Carries an employee id, device id, type, issue text and platform, all set once by the
 * constructor.
 */
package esa.co.za.models;

public class IssueModel {
    public long employeeID;
    public String deviceID,type,issue,platform;

    public IssueModel(long employeeID, String deviceID, String type, String issue, String platform) {
        this.employeeID = employeeID;
        this.deviceID = deviceID;
        this.type = type;
        this.issue = issue;
        this.platform = platform;
    }
}

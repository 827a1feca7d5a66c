/*
 * Carries an employee id, a post id and a reason string, all set once through the constructor.
 */
package esa.co.za.models;

public class AbuseModel {
    public long employeeID;
    public long postID;
    public String reason;

    public AbuseModel(long employeeID, long postID, String reason) {
        this.employeeID = employeeID;
        this.postID = postID;
        this.reason = reason;
    }
}

/*
 * All three fields are boxed, so each may be null.
 */
package esa.co.za.models;

public class MyPointsRedeemOutputModel {
    public Long employeeID;

    public Integer points;
    public Integer systemID;
}

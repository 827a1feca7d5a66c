/*
 * Carries one employee ID and a from-till date range.
 */
package esa.co.za.models;

import java.util.Date;

public class MyPointsHistoryOutModel {
    public long employeeID;
    public Date from;
    public Date till;
}

/*
 * Holds SAP number, name, total and expiry count as strings, plus an expiry Date.
 */
package esa.co.za.models;

import java.util.Date;

public class MyPointsBasicHistoryModel {
    public String SAPNumber, name, total,expirycount;
    public Date expiry;
}

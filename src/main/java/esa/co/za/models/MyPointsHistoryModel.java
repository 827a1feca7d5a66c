/*
 * Holds a named points summary whose used, total, remaining and current figures are strings, with
 * transaction entries in history.
 */
package esa.co.za.models;

import java.util.List;

public class MyPointsHistoryModel {
    public String name;
    public String SAPNumber;
    public String used;
    public String total;
    public String remaining;
    public String current;
    public List<MyPointsTransactionModel> history;
}

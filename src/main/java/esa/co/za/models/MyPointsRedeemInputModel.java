/*
 * Its numeric fields are boxed Longs, so each may be null.
 */
package esa.co.za.models;

import java.util.ArrayList;

public class MyPointsRedeemInputModel {
    public String name;
    public Long total;
    public Long SAPNumber;
    public ArrayList<MyPointsCategoryModel> categories;
}

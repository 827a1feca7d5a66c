/*
 * Holds a nullable SAPNumber, name, email and cell strings, and lists of divisions, shop sections
 * and idea types.
 */
package esa.co.za.models;

import java.util.ArrayList;

public class IdeasInputModel {
    public Long SAPNumber;
    public String name, email, cell;
    public ArrayList<String> divisions;
    public ArrayList<IdeaShopSectionModel> shops;
    public ArrayList<IdeaTypeModel> types;
}

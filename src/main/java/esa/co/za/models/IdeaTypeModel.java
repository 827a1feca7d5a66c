/*
 * Holds a type name and its list of IdeaSubTypeModel entries.
 */
package esa.co.za.models;

import java.util.ArrayList;

public class IdeaTypeModel {
    public String name;
    public ArrayList<IdeaSubTypeModel> subs;
}

/*
 * Describes one category: its name, icon and link URLs, its id, an optional parent id that may be
 * null, a NewCount counter and a list of content type names.
 */
package esa.co.za.models;

import java.util.ArrayList;

public class ESSCategotyModel {
    public String name,iconURL,linkURL;
    public long contentCategoryID;
    public Long parentCatID;
    public boolean isForNewEmployee;
    public int NewCount;
    public ArrayList<String> contentTypes;
}

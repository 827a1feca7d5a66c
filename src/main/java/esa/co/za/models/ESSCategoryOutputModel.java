/*
 * Holds two lists of ESSCategotyModel entries, one under NewEmployees and one under OldEmployees.
 */
package esa.co.za.models;

import java.util.ArrayList;

public class ESSCategoryOutputModel {
    public ArrayList<ESSCategotyModel> NewEmployees;
    public ArrayList<ESSCategotyModel> OldEmployees;
}

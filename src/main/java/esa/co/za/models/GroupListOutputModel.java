/*
 * Holds two GroupModels lists, socialGroups and businessGroups.
 */
package esa.co.za.models;

import java.util.ArrayList;

public class GroupListOutputModel {

    public ArrayList<GroupModels> socialGroups;
    public ArrayList<GroupModels> businessGroups;

}

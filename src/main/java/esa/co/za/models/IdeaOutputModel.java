/*
 * Holds one idea's text fields, a numeric creator field and a ShopSectionID that may be null.
 */
package esa.co.za.models;

public class IdeaOutputModel {
    public int CreatorSAPNum;
    public String ComIdentification,IdeaType,IdeaSubType,ComChannel,CurrentSituation,ProposedSolution,ChangeArea,GainedBenefits,AreaAffected;
    public Long ShopSectionID;
}

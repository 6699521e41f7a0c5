package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of its ID types of the component interface USER_PROFILE that PeopleSoft
 * generates: the members the PeopleSoft connector calls.
 */
public interface IUserProfileIdtypes {

    String getIDType();

    void setIDType(String iDType);

    IUserProfileIdtypesAttributesCollection getAttributes();
}

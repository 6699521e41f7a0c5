package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of the attributes of an ID type of the component interface USER_PROFILE that
 * PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IUserProfileIdtypesAttributes {

    String getAttributeValue();

    void setAttributeValue(String attributeValue);
}

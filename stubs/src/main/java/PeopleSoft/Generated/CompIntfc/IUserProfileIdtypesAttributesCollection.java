package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IUserProfileIdtypesAttributes rows of the component interface
 * USER_PROFILE that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IUserProfileIdtypesAttributesCollection {

    long getCount();

    IUserProfileIdtypesAttributes item(long index);
}

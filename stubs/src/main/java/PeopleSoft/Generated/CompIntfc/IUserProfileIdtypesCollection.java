package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IUserProfileIdtypes rows of the component interface USER_PROFILE
 * that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IUserProfileIdtypesCollection {

    long getCount();

    IUserProfileIdtypes item(long index);

    IUserProfileIdtypes insertItem(long index);

    boolean deleteItem(long index);
}

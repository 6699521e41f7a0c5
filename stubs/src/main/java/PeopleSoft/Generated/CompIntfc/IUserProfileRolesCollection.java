package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IUserProfileRoles rows of the component interface USER_PROFILE
 * that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IUserProfileRolesCollection {

    long getCount();

    IUserProfileRoles item(long index);

    IUserProfileRoles insertItem(long index);

    boolean deleteItem(long index);
}

package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IUserProfileEmailaddresses rows of the component interface
 * USER_PROFILE that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IUserProfileEmailaddressesCollection {

    long getCount();

    IUserProfileEmailaddresses item(long index);

    IUserProfileEmailaddresses insertItem(long index);

    boolean deleteItem(long index);
}

package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IUserProfile rows of the component interface USER_PROFILE (the
 * result of find) that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IUserProfileCollection {

    long getCount();

    IUserProfile item(long index);
}

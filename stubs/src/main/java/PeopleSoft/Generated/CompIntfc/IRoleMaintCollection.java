package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IRoleMaint rows of the component interface ROLE_MAINT (the result
 * of find) that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IRoleMaintCollection {

    long getCount();

    IRoleMaint item(long index);
}

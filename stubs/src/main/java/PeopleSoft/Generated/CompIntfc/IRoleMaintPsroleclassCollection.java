package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IRoleMaintPsroleclass rows of the component interface ROLE_MAINT
 * that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IRoleMaintPsroleclassCollection {

    long getCount();

    IRoleMaintPsroleclass item(long index);
}

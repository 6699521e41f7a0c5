package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IRoleMaintPsrolecangrant rows of the component interface
 * ROLE_MAINT that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IRoleMaintPsrolecangrantCollection {

    long getCount();

    IRoleMaintPsrolecangrant item(long index);
}

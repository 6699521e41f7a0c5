package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IRoleMaintPsroledynmember rows of the component interface
 * ROLE_MAINT that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IRoleMaintPsroledynmemberCollection {

    long getCount();

    IRoleMaintPsroledynmember item(long index);
}

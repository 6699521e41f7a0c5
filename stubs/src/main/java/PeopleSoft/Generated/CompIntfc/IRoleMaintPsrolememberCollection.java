package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IRoleMaintPsrolemember rows of the component interface ROLE_MAINT
 * that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IRoleMaintPsrolememberCollection {

    long getCount();

    IRoleMaintPsrolemember item(long index);
}

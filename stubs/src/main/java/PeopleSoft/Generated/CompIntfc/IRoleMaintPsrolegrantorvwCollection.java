package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IRoleMaintPsrolegrantorvw rows of the component interface
 * ROLE_MAINT that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IRoleMaintPsrolegrantorvwCollection {

    long getCount();

    IRoleMaintPsrolegrantorvw item(long index);
}

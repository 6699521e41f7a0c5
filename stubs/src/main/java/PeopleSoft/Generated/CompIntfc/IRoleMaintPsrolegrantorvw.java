package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of PSROLEGRANTORVW (the roles that can grant it) of the component interface
 * ROLE_MAINT that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IRoleMaintPsrolegrantorvw {

    String getRolename();

    String getGrantrolename();
}

package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of PSROLEMEMBER (its members) of the component interface ROLE_MAINT that
 * PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IRoleMaintPsrolemember {

    String getRolename();

    String getRoleuser();
}

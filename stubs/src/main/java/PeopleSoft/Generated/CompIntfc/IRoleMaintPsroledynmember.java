package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of PSROLEDYNMEMBER (its dynamic members) of the component interface
 * ROLE_MAINT that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IRoleMaintPsroledynmember {

    String getRolename();

    String getRoleuser();
}

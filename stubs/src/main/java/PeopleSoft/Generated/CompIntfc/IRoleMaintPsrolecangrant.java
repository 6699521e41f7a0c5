package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of PSROLECANGRANT (the roles it can grant) of the component interface
 * ROLE_MAINT that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IRoleMaintPsrolecangrant {

    String getRolename();

    String getGrantrolename();
}

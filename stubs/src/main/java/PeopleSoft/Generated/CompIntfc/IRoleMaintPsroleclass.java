package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of PSROLECLASS (its permission lists) of the component interface ROLE_MAINT
 * that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IRoleMaintPsroleclass {

    String getClassid();
}

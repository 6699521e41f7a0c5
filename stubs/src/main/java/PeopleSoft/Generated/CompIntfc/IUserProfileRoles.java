package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of its roles of the component interface USER_PROFILE that PeopleSoft
 * generates: the members the PeopleSoft connector calls.
 */
public interface IUserProfileRoles {

    String getRoleName();

    void setRoleName(String roleName);

    String getDynamic();
}

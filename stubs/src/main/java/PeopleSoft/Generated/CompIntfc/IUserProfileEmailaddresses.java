package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of its e-mail addresses of the component interface USER_PROFILE that
 * PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IUserProfileEmailaddresses {

    String getEmailType();

    void setEmailType(String emailType);

    String getEmailAddress();

    void setEmailAddress(String emailAddress);

    String getPrimaryEmail();

    void setPrimaryEmail(String primaryEmail);
}

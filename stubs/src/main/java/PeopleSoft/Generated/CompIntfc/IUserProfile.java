/*
 * Most USER_PROFILE fields come as getter and setter pairs, but the worklist entry count and the
 * three child collections are read-only; create, get and save report success as a boolean, and a
 * password is set together with its confirmation copy.
 */
package PeopleSoft.Generated.CompIntfc;

import java.math.BigDecimal;

/**
 * Stand-in for the component interface USER_PROFILE that PeopleSoft generates: the members the
 * PeopleSoft connector calls. {@link org.braledex.openicf.stubs.PeopleSoftSystem} serves it.
 */
public interface IUserProfile {

    void setInteractiveMode(boolean interactiveMode);

    void setGetHistoryItems(boolean getHistoryItems);

    void setEditHistoryItems(boolean editHistoryItems);

    boolean create();

    boolean get();

    boolean save();

    IUserProfileCollection find();

    String getUserID();

    void setUserID(String userID);

    String getUserIDAlias();

    void setUserIDAlias(String userIDAlias);

    String getUserDescription();

    void setUserDescription(String userDescription);

    String getSymbolicID();

    void setSymbolicID(String symbolicID);

    String getLanguageCode();

    void setLanguageCode(String languageCode);

    String getCurrencyCode();

    void setCurrencyCode(String currencyCode);

    String getPrimaryPermissionList();

    void setPrimaryPermissionList(String primaryPermissionList);

    String getRowSecurityPermissionList();

    void setRowSecurityPermissionList(String rowSecurityPermissionList);

    String getProcessProfilePermissionList();

    void setProcessProfilePermissionList(String processProfilePermissionList);

    String getNavigatorHomePermissionList();

    void setNavigatorHomePermissionList(String navigatorHomePermissionList);

    String getWorklistUser();

    void setWorklistUser(String worklistUser);

    String getEmailUser();

    void setEmailUser(String emailUser);

    String getAlternateUserID();

    void setAlternateUserID(String alternateUserID);

    String getEffectiveDateFrom();

    void setEffectiveDateFrom(String effectiveDateFrom);

    String getEffectiveDateTo();

    void setEffectiveDateTo(String effectiveDateTo);

    BigDecimal getAccountLocked();

    void setAccountLocked(BigDecimal accountLocked);

    BigDecimal getEncrypted();

    void setEncrypted(BigDecimal encrypted);

    BigDecimal getMultiLanguageEnabled();

    void setMultiLanguageEnabled(BigDecimal multiLanguageEnabled);

    BigDecimal getFailedLogins();

    void setFailedLogins(BigDecimal failedLogins);

    BigDecimal getExpertEntry();

    void setExpertEntry(BigDecimal expertEntry);

    BigDecimal getOpertype();

    void setOpertype(BigDecimal opertype);

    BigDecimal getAllowSwitchUser();

    void setAllowSwitchUser(BigDecimal allowSwitchUser);

    BigDecimal getWorklistEntriesCount();

    void setPassword(String password, String confirmPassword);

    void resetPassword();

    IUserProfileIdtypesCollection getIDTypes();

    IUserProfileRolesCollection getRoles();

    IUserProfileEmailaddressesCollection getEmailAddresses();
}

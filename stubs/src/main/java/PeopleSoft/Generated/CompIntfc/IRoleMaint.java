/*
 * Only Rolename and Descr can be set; the other fields and the five child collections are
 * read-only.
 */
package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for the component interface ROLE_MAINT that PeopleSoft generates: the members the
 * PeopleSoft connector calls. {@link org.braledex.openicf.stubs.PeopleSoftSystem} serves it.
 */
public interface IRoleMaint {

    void setInteractiveMode(boolean interactiveMode);

    void setGetHistoryItems(boolean getHistoryItems);

    void setEditHistoryItems(boolean editHistoryItems);

    boolean get();

    IRoleMaintCollection find();

    String getRolename();

    void setRolename(String rolename);

    String getDescr();

    void setDescr(String descr);

    String getQryname();

    String getRecname();

    String getFieldname();

    String getPcFunctionName();

    String getRolePcodeRuleOn();

    String getRoleQueryRuleOn();

    String getLdapRuleOn();

    String getDescrlong();

    String getAllownotify();

    String getAllowlookup();

    IRoleMaintPsroleclassCollection getPsroleclass();

    IRoleMaintPsrolememberCollection getPsrolemember();

    IRoleMaintPsroledynmemberCollection getPsroledynmember();

    IRoleMaintPsrolecangrantCollection getPsrolecangrant();

    IRoleMaintPsrolegrantorvwCollection getPsrolegrantorvw();
}

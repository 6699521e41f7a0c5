package com.ibm.as400.access;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for jt400's User: a user profile of the in-memory IBM i of {@link AS400}, by name
 * (upper-cased, as IBM i does). Each getter reads what the commands set; a parameter that no
 * command set reads as its CL default. A profile with a group id (GID) is a group profile.
 */
public class User {

    private final AS400 system;
    private final String name;

    public User(AS400 system, String name) {
        this.system = system;
        this.name = name.toUpperCase(Locale.ROOT);
    }

    public boolean exists() {
        return system.profiles().containsKey(name);
    }

    public String getUserProfileName() {
        return name;
    }

    private String value(String key, String defaultValue) {
        Map<String, String> profile = system.profiles().get(name);
        return profile == null ? defaultValue : profile.getOrDefault(key, defaultValue);
    }

    private String[] list(String key) {
        String value = value(key, "*NONE");
        return value.equals("*NONE") ? new String[0] : value.split(" +");
    }

    private long number(String key, long defaultValue) {
        String value = value(key, "");
        return value.matches("-?[0-9]+") ? Long.parseLong(value) : defaultValue;
    }

    private boolean yes(String key, boolean defaultValue) {
        return value(key, defaultValue ? "*YES" : "*NO").equals("*YES");
    }

    /**
     * No one signs on to these profiles, so there is no previous sign-on.
     */
    public Date getPreviousSignedOnDate() {
        return null;
    }

    public Date getPasswordLastChangedDate() {
        long changed = number("PasswordChangedDate", 0);
        return changed == 0 ? null : new Date(changed);
    }

    public boolean isNoPassword() {
        return value("PASSWORD", "*NONE").equals("*NONE");
    }

    public String getUserExpirationAction() {
        return value("USREXPACN", "*NONE");
    }

    /**
     * Always 0 here, whereas IBM i reports the storage that the profile's owned objects take.
     */
    public long getStorageUsed() {
        return 0;
    }

    public String getObjectAuditingValue() {
        return value("OBJAUD", "*NONE");
    }

    /**
     * The action audit levels (AUDLVL), set on IBM i by CHGUSRAUD, which this system does not run.
     */
    public String[] getUserActionAuditLevel() {
        return value("AUDLVL", "*NONE").split(" +");
    }

    public String getAssistanceLevel() {
        return value("ASTLVL", "*SYSVAL");
    }

    public boolean isPasswordSetExpire() {
        return yes("PWDEXP", false);
    }

    public String getStatus() {
        return value("STATUS", "*ENABLED");
    }

    public String getUserClassName() {
        return value("USRCLS", "*USER");
    }

    public String getCurrentLibraryName() {
        return value("CURLIB", "*CRTDFT");
    }

    public String getInitialProgram() {
        return value("INLPGM", "*NONE");
    }

    public String getInitialMenu() {
        return value("INLMNU", "MAIN");
    }

    /**
     * This check and the two authority-collection checks below are fixed at false in this stub,
     * while jt400 reads them from the system.
     */
    public boolean isUserEntitlementRequired() {
        return false;
    }

    public boolean isAuthCollectionActive() {
        return false;
    }

    public boolean isAuthCollectionRepositoryExist() {
        return false;
    }

    public String getLimitCapabilities() {
        return value("LMTCPB", "*NO");
    }

    public String getDescription() {
        return value("TEXT", "");
    }

    public String getSpecialEnvironment() {
        return value("SPCENV", "*SYSVAL");
    }

    public String getDisplaySignOnInformation() {
        return value("DSPSGNINF", "*SYSVAL");
    }

    public String[] getSpecialAuthority() {
        return list("SPCAUT");
    }

    /**
     * Passwords here do not expire by date.
     */
    public Date getPasswordExpireDate() {
        return null;
    }

    public int getPasswordExpirationInterval() {
        return (int) number("PWDEXPITV", 0);
    }

    public String getPasswordChangeBlock() {
        return value("PWDCHGBLK", "*SYSVAL");
    }

    public boolean isLocalPasswordManagement() {
        return yes("LCLPWDMGT", true);
    }

    public String getLimitDeviceSessions() {
        return value("LMTDEVSSN", "*SYSVAL");
    }

    public String getKeyboardBuffering() {
        return value("KBDBUF", "*SYSVAL");
    }

    public int getMaximumStorageAllowed() {
        return (int) number("MAXSTG", -1);
    }

    public int getHighestSchedulingPriority() {
        return (int) number("PTYLMT", 3);
    }

    public String getJobDescription() {
        return value("JOBD", "QDFTJOBD");
    }

    public String getOwner() {
        return value("OWNER", "*USRPRF");
    }

    public String getAccountingCode() {
        return value("ACGCDE", "*BLANK");
    }

    public String getMessageQueue() {
        return value("MSGQ", "*USRPRF");
    }

    public int getMessageQueueSeverity() {
        return (int) number("SEV", 0);
    }

    public String getCHRIDControl() {
        return value("CHRIDCTL", "*SYSVAL");
    }

    public String getMessageQueueDeliveryMethod() {
        return value("DLVRY", "*NOTIFY");
    }

    public String getPrintDevice() {
        return value("PRTDEV", "*WRKSTN");
    }

    public String getOutputQueue() {
        return value("OUTQ", "*WRKSTN");
    }

    public String getAttentionKeyHandlingProgram() {
        return value("ATNPGM", "*SYSVAL");
    }

    public String getSortSequenceTable() {
        return value("SRTSEQ", "*SYSVAL");
    }

    public String getLanguageID() {
        return value("LANGID", "*SYSVAL");
    }

    public String getCountryID() {
        return value("CNTRYID", "*SYSVAL");
    }

    public int getCCSID() {
        return (int) number("CCSID", 0);
    }

    public String[] getLocaleJobAttributes() {
        return list("SETJOBATR");
    }

    public String getLocalePathName() {
        return value("LOCALE", "*SYSVAL");
    }

    public String[] getUserOptions() {
        return list("USROPT");
    }

    public long getUserID() {
        return number("UID", 0);
    }

    public String getHomeDirectory() {
        return value("HOMEDIR", "*USRPRF");
    }

    public Date getUserExpirationDate() {
        try {
            return new SimpleDateFormat("MM/dd/yy").parse(value("USREXPDATE", "*NONE"));
        } catch (ParseException e) {
            return null;
        }
    }

    public int getUserExpirationInterval() {
        return (int) number("USREXPITV", 0);
    }

    public String getGroupProfileName() {
        return value("GRPPRF", "*NONE");
    }

    public String[] getSupplementalGroups() {
        return list("SUPGRPPRF");
    }

    public long getGroupID() {
        return number("GID", 0);
    }

    public String getGroupAuthority() {
        return value("GRPAUT", "*NONE");
    }

    public String getGroupAuthorityType() {
        return value("GRPAUTTYP", "*PRIVATE");
    }
}

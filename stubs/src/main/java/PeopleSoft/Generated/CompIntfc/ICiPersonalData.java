/*
 * Gives the connector the find and get calls and the getters and setters for a person's data and
 * its nested name, address, phone and e-mail collections.
 */
package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for the component interface CI_PERSONAL_DATA that PeopleSoft generates: the members
 * the PeopleSoft connector calls. {@link org.braledex.openicf.stubs.PeopleSoftSystem} serves it.
 */
public interface ICiPersonalData {

    void setInteractiveMode(boolean interactiveMode);

    void setGetHistoryItems(boolean getHistoryItems);

    void setEditHistoryItems(boolean editHistoryItems);

    boolean get();

    ICiPersonalDataCollection find();

    void setKeypropEmplid(String keypropEmplid);

    void setPropName(String propName);

    void setPropLastNameSrch(String propLastNameSrch);

    String getPropEmplid();

    String getPropBirthdate();

    String getPropBirthcountry();

    String getPropDerivedEmp();

    ICiPersonalDataCollNameTypeVwCollection getCollNameTypeVw();

    ICiPersonalDataCollAddressTypeVwCollection getCollAddressTypeVw();

    ICiPersonalDataCollPersonalPhoneCollection getCollPersonalPhone();

    ICiPersonalDataCollEmailAddressesCollection getCollEmailAddresses();
}

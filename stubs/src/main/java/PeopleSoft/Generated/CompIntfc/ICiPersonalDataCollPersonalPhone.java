package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of COLL_PERSONAL_PHONE (its phones) of the component interface
 * CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface ICiPersonalDataCollPersonalPhone {

    String getKeypropPhoneType();

    String getPropCountryCode();

    String getPropPhone();

    String getPropExtension();

    String getPropPrefPhoneFlag();
}

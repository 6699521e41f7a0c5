package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of ICiPersonalDataCollPersonalPhone rows of the component interface
 * CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface ICiPersonalDataCollPersonalPhoneCollection {

    long getCount();

    ICiPersonalDataCollPersonalPhone item(long index);
}

package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of ICiPersonalDataCollEmailAddresses rows of the component interface
 * CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface ICiPersonalDataCollEmailAddressesCollection {

    long getCount();

    ICiPersonalDataCollEmailAddresses item(long index);
}

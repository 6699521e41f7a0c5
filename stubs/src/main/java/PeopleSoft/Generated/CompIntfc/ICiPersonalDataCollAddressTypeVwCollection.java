package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of ICiPersonalDataCollAddressTypeVw rows of the component interface
 * CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface ICiPersonalDataCollAddressTypeVwCollection {

    long getCount();

    ICiPersonalDataCollAddressTypeVw item(long index);
}

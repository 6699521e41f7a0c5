package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of ICiPersonalDataCollAddressTypeVwCollAddresses rows of the
 * component interface CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft
 * connector calls.
 */
public interface ICiPersonalDataCollAddressTypeVwCollAddressesCollection {

    long getCount();

    ICiPersonalDataCollAddressTypeVwCollAddresses item(long index);
}

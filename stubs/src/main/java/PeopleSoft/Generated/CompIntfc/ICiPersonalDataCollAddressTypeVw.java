package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of COLL_ADDRESS_TYPE_VW (its address types) of the component interface
 * CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface ICiPersonalDataCollAddressTypeVw {

    String getKeypropAddressType();

    ICiPersonalDataCollAddressTypeVwCollAddressesCollection getCollAddresses();
}

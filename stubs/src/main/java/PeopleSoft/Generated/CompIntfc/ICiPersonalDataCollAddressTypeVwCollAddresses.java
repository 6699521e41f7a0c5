package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of COLL_ADDRESSES (the addresses of an address type) of the component
 * interface CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft connector
 * calls.
 */
public interface ICiPersonalDataCollAddressTypeVwCollAddresses {

    String getKeypropEffdt();

    String getPropEffStatus();

    String getPropCountry();

    String getPropAddress1();

    String getPropAddress2();

    String getPropAddress3();

    String getPropAddress4();

    String getPropCity();

    String getPropNum1();

    String getPropNum2();

    String getPropHouseType();

    String getPropAddrField1();

    String getPropAddrField2();

    String getPropAddrField3();

    String getPropCounty();

    String getPropState();

    String getPropPostal();

    String getPropGeoCode();

    String getPropInCityLimit();

    String getPropAddress1Ac();

    String getPropAddress2Ac();

    String getPropAddress3Ac();

    String getPropCityAc();

    String getPropRegRegion();
}

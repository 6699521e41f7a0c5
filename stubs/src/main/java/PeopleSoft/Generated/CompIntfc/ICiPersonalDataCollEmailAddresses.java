package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of COLL_EMAIL_ADDRESSES (its e-mail addresses) of the component interface
 * CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface ICiPersonalDataCollEmailAddresses {

    String getKeypropEAddrType();

    String getPropEmailAddr();

    String getPropPrefEmailFlag();
}

package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of COLL_NAME_TYPE_VW (its name types) of the component interface
 * CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface ICiPersonalDataCollNameTypeVw {

    String getKeypropNameType();

    ICiPersonalDataCollNameTypeVwCollNamesCollection getCollNames();
}

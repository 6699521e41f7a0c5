package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a row of COLL_NAMES (the names of a name type) of the component interface
 * CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface ICiPersonalDataCollNameTypeVwCollNames {

    String getPropFirstName();

    String getPropLastName();
}

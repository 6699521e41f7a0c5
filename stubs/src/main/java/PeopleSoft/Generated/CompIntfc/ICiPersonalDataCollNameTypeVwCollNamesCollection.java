package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of ICiPersonalDataCollNameTypeVwCollNames rows of the component
 * interface CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft connector
 * calls.
 */
public interface ICiPersonalDataCollNameTypeVwCollNamesCollection {

    long getCount();

    ICiPersonalDataCollNameTypeVwCollNames item(long index);
}

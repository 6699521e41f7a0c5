package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of ICiPersonalDataCollNameTypeVw rows of the component interface
 * CI_PERSONAL_DATA that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface ICiPersonalDataCollNameTypeVwCollection {

    long getCount();

    ICiPersonalDataCollNameTypeVw item(long index);
}

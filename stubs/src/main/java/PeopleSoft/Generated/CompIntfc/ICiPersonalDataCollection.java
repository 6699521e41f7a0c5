package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of ICiPersonalData rows of the component interface CI_PERSONAL_DATA
 * (the result of find) that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface ICiPersonalDataCollection {

    long getCount();

    ICiPersonalData item(long index);
}

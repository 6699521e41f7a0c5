package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of IHrsAppCi rows of the component interface HRS_APP_CI (the result
 * of find) that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface IHrsAppCiCollection {

    long getCount();

    IHrsAppCi item(long index);
}

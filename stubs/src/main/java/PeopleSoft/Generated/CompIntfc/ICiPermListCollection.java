package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for a collection of ICiPermList rows of the component interface CI_PERM_LIST (the
 * result of find) that PeopleSoft generates: the members the PeopleSoft connector calls.
 */
public interface ICiPermListCollection {

    long getCount();

    ICiPermList item(long index);
}

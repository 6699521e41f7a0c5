package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for the component interface CI_PERM_LIST that PeopleSoft generates: the members the
 * PeopleSoft connector calls. {@link org.braledex.openicf.stubs.PeopleSoftSystem} serves it.
 */
public interface ICiPermList {

    void setInteractiveMode(boolean interactiveMode);

    void setGetHistoryItems(boolean getHistoryItems);

    void setEditHistoryItems(boolean editHistoryItems);

    boolean get();

    ICiPermListCollection find();

    String getKeypropClassid();

    void setKeypropClassid(String keypropClassid);

    String getPropClassdefndesc();
}

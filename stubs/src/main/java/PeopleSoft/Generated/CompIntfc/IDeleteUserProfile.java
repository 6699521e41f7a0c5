package PeopleSoft.Generated.CompIntfc;

/**
 * Stand-in for the component interface DELETE_USER_PROFILE that PeopleSoft generates: the members
 * the PeopleSoft connector calls. {@link org.braledex.openicf.stubs.PeopleSoftSystem} serves it.
 */
public interface IDeleteUserProfile {

    void setInteractiveMode(boolean interactiveMode);

    void setGetHistoryItems(boolean getHistoryItems);

    void setEditHistoryItems(boolean editHistoryItems);

    void setOprid(String oprid);

    boolean get();

    boolean save();
}

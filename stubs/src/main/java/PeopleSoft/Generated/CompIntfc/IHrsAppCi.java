package PeopleSoft.Generated.CompIntfc;

import java.math.BigDecimal;

/**
 * Stand-in for the component interface HRS_APP_CI that PeopleSoft generates: the members the
 * PeopleSoft connector calls. {@link org.braledex.openicf.stubs.PeopleSoftSystem} serves it.
 */
public interface IHrsAppCi {

    void setInteractiveMode(boolean interactiveMode);

    void setGetHistoryItems(boolean getHistoryItems);

    void setEditHistoryItems(boolean editHistoryItems);

    boolean get();

    IHrsAppCiCollection find();

    BigDecimal getHrsPersonId();

    void setHrsPersonId(BigDecimal hrsPersonId);
}

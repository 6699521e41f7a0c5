package psft.pt8.joa;

import org.braledex.openicf.stubs.PeopleSoftSystem;

/**
 * Stand-in for the entry point of PeopleTools' Java object adapter: it opens a session on the
 * in-memory PeopleSoft application server of {@link PeopleSoftSystem}.
 */
public final class API {

    private API() {
    }

    public static ISession createSession() {
        return PeopleSoftSystem.createSession();
    }
}

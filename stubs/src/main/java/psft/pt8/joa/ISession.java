package psft.pt8.joa;

/**
 * Stand-in for a session of PeopleTools' Java object adapter: the members the PeopleSoft connector
 * calls. {@link org.braledex.openicf.stubs.PeopleSoftSystem} serves it.
 */
public interface ISession {

    /**
     * Signs in; false for a wrong user, password or domain connect password.
     */
    boolean connectS(long applicationServerType, String applicationServer, String userId, String password,
            String hostServer, String domainConnectPassword);

    /**
     * The component interface of that name, null for a name the server does not serve.
     */
    Object getCompIntfc(String name) throws JOAException;

    boolean getErrorPending();

    boolean getWarningPending();

    IPSMessageCollection getPSMessages();

    void disconnect();
}

package psft.pt8.joa;

/**
 * Stand-in for the exception of PeopleTools' Java object adapter.
 */
public class JOAException extends Exception {

    private static final long serialVersionUID = 1L;

    public JOAException(String message) {
        super(message);
    }
}

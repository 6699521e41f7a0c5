package psft.pt8.joa;

/**
 * Stand-in for the pending messages of a session of PeopleTools' Java object adapter: the members
 * the PeopleSoft connector calls.
 */
public interface IPSMessageCollection {

    long getCount();

    IPSMessage item(long index);

    boolean deleteAll();
}

package psft.pt8.joa;

/**
 * Stand-in for one message of PeopleTools' Java object adapter: the members the PeopleSoft
 * connector calls.
 */
public interface IPSMessage {

    long getMessageSetNumber();

    String getText();
}

/*
 * Opens a PeopleSoft application server session in its constructor, using a configuration's host,
 * port, user ID and decrypted passwords, and hands that session out through getSession. A caller
 * either receives an instance whose session connected or gets an exception, never an unconnected
 * instance.
 */
package org.braledex.openicf.connectors.peoplesoft.util;

import org.braledex.openicf.connectors.peoplesoft.PeopleSoftConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;

import psft.pt8.joa.API;
import psft.pt8.joa.ISession;

/**
 *  Connection to the PeopleSoft server
 */

public class PeopleSoftConnection {
    // Setup logging.
    private static final Log logger = Log.getLog(PeopleSoftConnection.class);
    private final ISession oSession;

    public PeopleSoftConnection(PeopleSoftConfiguration configuration) {

        oSession = API.createSession();


        StringBuilder strAppServerPath = new StringBuilder();
        // Joins host and port with a colon, so host "ps-host" and port 9000 give "ps-host:9000".
        strAppServerPath.append(configuration.getHost()).append(":").append(configuration.getPort());

        //P1 : applicationServerType, P2 : AppserverName, P3 : UserName, P4 : User Password
        //P5 : Host Server (may be null) , p6 : Domain Connect Password
        if (! oSession.connectS(1L, strAppServerPath.toString(), configuration.getUserId(),
                SecurityUtil.decrypt(configuration.getPassword()),null,SecurityUtil.decrypt(configuration.getDomainConnectPassword()))) {
            // Any false result from connectS is reported as InvalidCredentialException, whatever
            // the underlying cause.
            logger.error("Unable to connect to the application server, verify it is running");
            throw new InvalidCredentialException("Unable to connect to the Application Server");
        }
        logger.ok("Connected");
    }

     public  ISession getSession() {
        return oSession;
    }
}

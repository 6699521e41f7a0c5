/*
 * Turns a MongoDBConfiguration into one driver MongoClient at construction and keeps it until
 * dispose closes it. A non-null connection URI alone decides the client. Otherwise the constructor
 * assembles an optional credential, an optional server list, and pool and SSL options, then picks
 * one of four client constructors by whether a credential and a server list exist.
 * MongoDBConfiguration creates, shares and disposes the one instance.
 */
package org.braledex.openicf.connectors.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.SecurityUtil;

public class MongoDBConnection {

    private static final Log logger = Log.getLog(MongoDBConnection.class);
    private final MongoDBConfiguration configuration;
    private final MongoClient mongoClient;

    public MongoDBConnection(final MongoDBConfiguration configuration) {

        this.configuration = configuration;

        if (configuration.getConnectionURI() != null) {
            mongoClient = new MongoClient(new MongoClientURI(configuration.getConnectionURI()));
        } else {
            MongoCredential credential = null;
            List<ServerAddress> cluster = null;
            // The credential authenticates against userDatabase, using the guarded password
            // decrypted to plain characters.
            if (configuration.getUser() != null) {
                credential = MongoCredential.createCredential(configuration.getUser(), configuration.getUserDatabase(), 
                        SecurityUtil.decrypt(configuration.getPassword()).toCharArray());
            }
            // Arrays.toString yields "null" for a null array and prints null entries as "null", so
            // this text test rejects both cases along with the explicit checks.
            String nullCheck = Arrays.toString(configuration.getClusterAddresses());
            if (!nullCheck.contains("null") && configuration.getClusterAddresses() != null && configuration.getClusterAddresses().length > 0) {
                cluster = new ArrayList<>();
                // The configured host goes first; for example localhost, 27017 and ["db2:27018"]
                // give the list [localhost:27017, db2:27018].
                cluster.add(new ServerAddress(configuration.getHost(), configuration.getPort()));
                for (int i = 0; i < configuration.getClusterAddresses().length; i++) {
                    String[] addr = configuration.getClusterAddresses()[i].split(":");
                    // Takes each entry as "hostname:port", the form validate requires.
                    cluster.add(new ServerAddress(addr[0], Integer.parseInt(addr[1])));
                }
            }

            // Pool and SSL settings take effect only on this non-URI path; connectionsPerHost
            // receives the maximum pool size.
            MongoClientOptions options = MongoClientOptions.builder()
                    .applicationName("MongoDB ICF Connector")
                    .sslEnabled(configuration.isSslEnabled())
                    .sslInvalidHostNameAllowed(!configuration.isSslHostNameValidation())
                    .maxConnectionIdleTime(configuration.getMaxConnectionIdleTime())
                    .maxConnectionLifeTime(configuration.getMaxConnectionLifeTime())
                    .minConnectionsPerHost(configuration.getMinConnectionsPerHost())
                    .connectionsPerHost(configuration.getMaxConnectionsPerHost())
                    .build();

            // Four cases: credential with cluster, credential with a single server, cluster
            // without credential, or a single server without credential.
            if (credential != null) {
                if (cluster != null) {
                    mongoClient = new MongoClient(cluster, credential, options);
                } else {
                    mongoClient = new MongoClient(new ServerAddress(configuration.getHost(), configuration.getPort()),
                            credential, options);
                }
            } else if (cluster != null) {
                mongoClient = new MongoClient(cluster, options);
            } else {
                mongoClient = new MongoClient(new ServerAddress(configuration.getHost(), configuration.getPort()), options);
            }
        }
    }

    public MongoClient getMongoClient() {
        return mongoClient;
    }

    /**
     * MongoDBConfiguration.release calls this and then drops its reference to the connection.
     */
    public void dispose() {
        mongoClient.close();
    }
}

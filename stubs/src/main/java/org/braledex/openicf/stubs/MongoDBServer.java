package org.braledex.openicf.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server: the mongo-java-server package with its in-memory backend,
 * listening on localhost without TLS (the connector's {@code sslEnabled=false}, or
 * {@code connectionURI=mongodb://localhost:<port>}). Port 0 takes a free port.
 */
public class MongoDBServer {

    private final MongoServer server = new MongoServer(new MemoryBackend());
    private final int port;

    public MongoDBServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) {
        new MongoDBServer(Integer.parseInt(args[0])).start();
    }

    public MongoDBServer start() {
        server.bind("localhost", port);
        System.out.println(getClass().getSimpleName() + " listening on mongodb://localhost:" + getPort());
        return this;
    }

    public void stop() {
        server.shutdownNow();
    }

    public int getPort() {
        return server.getLocalAddress().getPort();
    }
}

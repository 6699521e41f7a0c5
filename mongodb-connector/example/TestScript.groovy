import org.bson.Document

// The server answers a ping on the configured database.
database.runCommand(new Document("ping", 1))

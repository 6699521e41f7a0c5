// Reads the lead description: the token and the API answer.
connection.testConnection()

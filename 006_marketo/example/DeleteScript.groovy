connection.deleteLead(uid.uidValue)

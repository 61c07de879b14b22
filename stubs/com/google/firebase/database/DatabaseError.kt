// Stand-in for Firebase Realtime Database (not served): the error given to
// ValueEventListener.onCancelled (the in-memory tree never cancels a listener).
package com.google.firebase.database

class DatabaseError(val message: String) {
    fun toException(): DatabaseException = DatabaseException(message)

    override fun toString(): String = "DatabaseError: $message"
}

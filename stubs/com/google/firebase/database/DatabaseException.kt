// Stand-in for Firebase Realtime Database (not served): the exception of a failed conversion or
// write, and of DatabaseError.toException().
package com.google.firebase.database

class DatabaseException(message: String) : RuntimeException(message)

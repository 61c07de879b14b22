// Stand-in for Firebase Realtime Database (not served): a reference to one path of the in-memory
// tree kept by FirebaseDatabase.
package com.google.firebase.database

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    /** The last path segment, null for the root. */
    val key: String?
        get() = path.lastOrNull()

    /** The reference one level up, null for the root. */
    val parent: DatabaseReference?
        get() = if (path.isEmpty()) null else DatabaseReference(database, path.dropLast(1))

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + FirebaseDatabase.splitPath(pathString))

    /** Stores value here; a Map becomes children, null removes the node. */
    fun setValue(value: Any?) {
        database.write(path, value)
    }

    /** Delivers the current value now and again after each change of it. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener, keep = true)
        return listener
    }

    /** Delivers the current value once. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.listen(path, listener, keep = false)
    }

    override fun toString(): String = "/" + path.joinToString("/")
}

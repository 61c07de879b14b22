// Stand-in for Firebase Realtime Database (not served): an immutable copy of one node of the
// in-memory tree, as handed to a ValueEventListener.
package com.google.firebase.database

class DataSnapshot internal constructor(
    /** Where this snapshot was read from. */
    val ref: DatabaseReference,
    private val value: Any?
) {
    val key: String?
        get() = ref.key

    fun child(path: String): DataSnapshot {
        var node = value
        for (segment in FirebaseDatabase.splitPath(path)) {
            node = (node as? Map<*, *>)?.get(segment)
        }
        return DataSnapshot(ref.child(path), node)
    }

    /** The child snapshots in key order; empty for a leaf or an absent node. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(ref.child(k as String), v) } ?: emptyList()

    /**
     * The stored value as valueType, or null when nothing is stored. A node with children reads as
     * a Map<String, Any?>; a stored number reads as Int (the callers' only numeric type); any leaf
     * reads as its text for String.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? {
        val v = value ?: return null
        val result: Any = when (valueType) {
            String::class.java -> if (v is Map<*, *>) fail(v, valueType) else v.toString()
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> (v as? Number ?: fail(v, valueType)).toInt()
            else -> if (valueType.isInstance(v)) v else fail(v, valueType)
        }
        return result as T
    }

    private fun fail(v: Any, valueType: Class<*>): Nothing =
        throw DatabaseException("Failed to convert a value of type ${v.javaClass.name} to ${valueType.name}")
}

// Stand-in for Firebase Realtime Database (not served): a small in-memory replacement holding one
// tree of values per process. Only the members this project calls are here.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.TreeMap

/**
 * The process-wide tree. Nodes are either a leaf (String, Boolean, Long, Double) or a
 * TreeMap<String, Any?> of children; absent or empty nodes are not stored.
 */
class FirebaseDatabase private constructor() {

    private val lock = Any()
    private var root: Any? = null
    private val listeners = ArrayList<Registration>()

    private class Registration(val path: List<String>, val listener: ValueEventListener)

    /** The root of the tree. */
    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    internal fun write(path: List<String>, value: Any?) {
        val stored = normalize(value)
        synchronized(lock) {
            val affected = listeners.filter { isPrefix(it.path, path) || isPrefix(path, it.path) }
            val before = affected.map { readLocked(it.path) }
            root = put(root, path, 0, stored)
            affected.forEachIndexed { i, registration ->
                val after = readLocked(registration.path)
                if (after != before[i]) deliver(registration.path, registration.listener, after)
            }
        }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener, keep: Boolean) {
        synchronized(lock) {
            if (keep) listeners.add(Registration(path, listener))
            deliver(path, listener, readLocked(path))
        }
    }

    private fun deliver(path: List<String>, listener: ValueEventListener, value: Any?) {
        val snapshot = DataSnapshot(DatabaseReference(this, path), value)
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    /** A deep copy of the node at path, or null when nothing is stored there. */
    private fun readLocked(path: List<String>): Any? {
        var node = root
        for (segment in path) {
            node = (node as? Map<*, *>)?.get(segment) ?: return null
        }
        return deepCopy(node)
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(node: Any?, path: List<String>, index: Int, value: Any?): Any? {
        if (index == path.size) return value
        val map = (node as? TreeMap<String, Any?>) ?: TreeMap()
        val child = put(map[path[index]], path, index + 1, value)
        if (child == null) map.remove(path[index]) else map[path[index]] = child
        return if (map.isEmpty()) null else map
    }

    companion object {
        private val single: FirebaseDatabase by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = single

        internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        private fun isPrefix(prefix: List<String>, path: List<String>): Boolean =
            prefix.size <= path.size && prefix == path.subList(0, prefix.size)

        private fun deepCopy(node: Any?): Any? =
            if (node is Map<*, *>) {
                val copy = TreeMap<String, Any?>()
                for ((k, v) in node) copy[k as String] = deepCopy(v)
                copy
            } else node

        /** Maps become children (null entries dropped, empty maps removed); whole numbers become Long. */
        private fun normalize(value: Any?): Any? = when (value) {
            null -> null
            is Map<*, *> -> {
                val map = TreeMap<String, Any?>()
                for ((k, v) in value) {
                    val child = normalize(v)
                    if (child != null) map[k.toString()] = child
                }
                if (map.isEmpty()) null else map
            }
            is String, is Boolean -> value
            is Int, is Long, is Short, is Byte -> (value as Number).toLong()
            is Double, is Float -> {
                val d = (value as Number).toDouble()
                if (d == Math.floor(d) && !d.isInfinite() && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) d.toLong() else d
            }
            else -> throw DatabaseException("Cannot store a value of type ${value.javaClass.name}")
        }
    }
}

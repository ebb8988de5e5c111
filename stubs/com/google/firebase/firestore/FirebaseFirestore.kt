// Stand-in for Cloud Firestore: a small document store that lives as long as the process, as a
// server outlives the app; with the system property firestore.file, the server's documents are
// kept in that JSON file between runs.
package com.google.firebase.firestore

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    /** Replaces each document with its data, or merges the data's top-level fields into it. */
    internal fun write(writes: List<Write>) {
        synchronized(documents) {
            writes.forEach { (path, data, merge) ->
                val stored = documents[path]
                // Merging here replaces each top-level field whole, while Firestore's
                // SetOptions.merge also merges nested maps field by field.
                documents[path] = if (merge && stored != null) stored + data else data
                Log.d(TAG, "Wrote $path (merge: $merge)")
            }
            file?.writeText(gson.toJson(documents))
        }
    }

    internal data class Write(val path: String, val data: Map<String, Any?>, val merge: Boolean)

    companion object {
        private const val TAG = "FirebaseFirestore"
        const val SERVER_FILE_PROPERTY = "firestore.file"
        private val instance = FirebaseFirestore()
        private val file = System.getProperty(SERVER_FILE_PROPERTY)?.let { File(it) }
        private val gson = GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

        /**
         * The stored documents by path ("collection/document"); kept for the life of the process, and
         * read from the server's file when there is one (a missing file is an empty server).
         */
        @JvmStatic
        val documents: MutableMap<String, Map<String, Any?>> = ConcurrentHashMap<String, Map<String, Any?>>().apply {
            file?.takeIf { it.exists() }?.let {
                putAll(gson.fromJson(it.readText(), object : TypeToken<Map<String, Map<String, Any?>>>() {}.type))
            }
        }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Copies the data as the server stores it: nested maps and lists copied, whole numbers as Long. */
        internal fun stored(data: Map<String, Any?>): Map<String, Any?> =
            data.entries.associate { it.key to storedValue(it.value) }

        private fun storedValue(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associate { it.key.toString() to storedValue(it.value) }
            is List<*> -> value.map { storedValue(it) }
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            else -> value
        }
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> {
        firestore.write(listOf(FirebaseFirestore.Write(path, FirebaseFirestore.stored(data), options.merge)))
        return Tasks.forResult(null)
    }

    /** Reads the stored document; every source reads the in-memory server. */
    fun get(source: Source): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(FirebaseFirestore.documents[path]))
}

class DocumentSnapshot internal constructor(private val stored: Map<String, Any?>?) {

    /** The document's fields, or null when no document exists. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>?
        get() = stored?.let { FirebaseFirestore.stored(it) as Map<String, Any> }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

enum class Source {
    DEFAULT,
    SERVER,
    CACHE
}

/** Writes that are applied together when committed. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {

    private val writes = mutableListOf<FirebaseFirestore.Write>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch {
        writes.add(FirebaseFirestore.Write(documentRef.path, FirebaseFirestore.stored(data), false))
        return this
    }

    fun commit(): Task<Void?> {
        // Firestore rejects any use of a batch after commit; this one may be changed and committed
        // again.
        firestore.write(writes.toList())
        return Tasks.forResult(null)
    }
}

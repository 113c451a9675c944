/*
 * Maps a kotlinx.serialization row class onto one SQLite table by way of JSON. Writes encode a row
 * to a JsonObject and bind each property as a statement parameter; reads turn each result row back
 * into a JsonObject and decode it. The constructor reads the class descriptor for column names,
 * kinds and key columns, then creates the table, and every method builds its SQL from those lists.
 * Public operations lock on the shared Connection, so Tables on one connection run statements one
 * at a time.
 */
package snr.keikopos.db.dao

import java.sql.Connection
import java.sql.ResultSet
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** Reads and writes rows; a missing nullable field is read as null. */
val rowJson = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

/**
 * One SQLite table, a column per property of the @Serializable row class [serializer] describes.
 * The key is [keys], or the first property; a `version` column is stamped with the clock on every write.
 */
open class Table<T>(private val db: Connection, val name: String, val serializer: KSerializer<T>, vararg keys: String) {
    private val descriptor = serializer.descriptor
    private val columns = List(descriptor.elementsCount) { descriptor.getElementName(it) }
    private val kinds = List(descriptor.elementsCount) { descriptor.getElementDescriptor(it).kind }
    /**
     * The order of this list sets the PRIMARY KEY and ON CONFLICT column order. It is also the
     * order in which get and deleteByKey expect their key values.
     */
    private val keys = keys.ifEmpty { arrayOf(columns[0]) }.toList()
    /**
     * For keys [noTrx, id] this yields "noTrx = ? AND id = ?".
     */
    private val keyClause = this.keys.joinToString(" AND ") { "$it = ?" }

    init {
        val defs = columns.indices.joinToString {
            // STRING becomes TEXT, DOUBLE and FLOAT become REAL, and every other kind becomes
            // INTEGER, including BOOLEAN, INT and LONG; so Int flags and epoch-ms dates are stored
            // as INTEGER.
            columns[it] + when (kinds[it]) { PrimitiveKind.STRING -> " TEXT"; PrimitiveKind.DOUBLE, PrimitiveKind.FLOAT -> " REAL"; else -> " INTEGER" }
        }
        // IF NOT EXISTS leaves an existing table untouched, so a property added to the row class
        // later gets no column from this statement.
        execute("CREATE TABLE IF NOT EXISTS $name ($defs, PRIMARY KEY (${this.keys.joinToString()}))")
    }

    fun upsert(row: T) = synchronized(db) { write(row) }

    /** Writes [rows] in one transaction. */
    fun upsertAll(rows: List<T>) = synchronized(db) {
        // With auto-commit off, every write below joins one transaction. Holding the lock keeps
        // other Tables on this connection from slipping their statements into it.
        db.autoCommit = false
        try {
            rows.forEach(::write)
            db.commit()
        } catch (e: Exception) {
            // On any failure none of the batch is kept, and the error is rethrown.
            db.rollback()
            throw e
        } finally {
            // Restored in every case, so later single upserts commit on their own again.
            db.autoCommit = true
        }
    }

    private fun write(row: T) {
        val obj = rowJson.encodeToJsonElement(serializer, row).jsonObject
        // Each column takes the JSON value stored under its name, except version, which is always
        // the current clock time whatever the row held. With explicitNulls off, a null property is
        // absent from the JSON and binds as SQL null.
        val values = columns.map { if (it == "version") System.currentTimeMillis() else sqlValue(obj[it] as? JsonPrimitive) }
        // On a key conflict every non-key column is overwritten from the incoming row, including
        // nulls.
        val updates = (columns - keys.toSet()).joinToString { "$it = excluded.$it" }
        execute(
            "INSERT INTO $name (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }}) " +
                "ON CONFLICT (${keys.joinToString()}) DO UPDATE SET $updates",
            *values.toTypedArray()
        )
    }

    /** Rows that match [where], an SQL condition whose values are the parameters [args]. */
    fun select(where: String, vararg args: Any?): List<T> = synchronized(db) {
        // The where text goes into the SQL as written; only args are bound, in order, to its ?
        // marks.
        prepare("SELECT * FROM $name WHERE $where", args).use { st ->
            st.executeQuery().use { rs -> generateSequence { if (rs.next()) read(rs) else null }.toList() }
        }
    }

    private fun read(rs: ResultSet) = rowJson.decodeFromJsonElement(serializer, JsonObject(columns.indices.associate { i ->
        val v = rs.getObject(columns[i])
        columns[i] to when {
            v == null -> JsonNull
            // sqlValue stores booleans as 1 or 0, so any nonzero number reads back as true.
            kinds[i] == PrimitiveKind.BOOLEAN -> JsonPrimitive((v as Number).toInt() != 0)
            // A qty stored as 2.5 becomes JsonPrimitive(2.5) and decodes into a Double.
            v is Number -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    }))

    /**
     * The condition 1 is always true, so every row is returned.
     */
    fun selectAll() = select("1")
    fun selectAllList() = selectAll()
    /**
     * Returns rows stamped after the given clock time in ms. Passing the highest version already
     * seen returns only rows written since.
     */
    fun selectAfter(version: Long) = select("version > ?", version)
    /**
     * Also requires tanggal >= cutoff, so it only works on tables that have a tanggal column.
     */
    fun selectAfterWithCutoff(version: Long, cutoff: Long) = select("version > ? AND tanggal >= ?", version, cutoff)
    /**
     * Returns the first matching row, or null when none matches.
     */
    fun get(vararg key: Any?) = select(keyClause, *key).firstOrNull()

    /** Rows whose columns equal the given values. */
    fun where(filters: List<Pair<String, Any?>>) =
        select(filters.joinToString(" AND ") { "${it.first} = ?" }.ifEmpty { "1" }, *filters.map { it.second }.toTypedArray())

    /** Page [page] of [size] rows, ordered by key. */
    fun page(page: Int, size: Int) = select("1 ORDER BY ${keys.joinToString()} LIMIT ? OFFSET ?", size, page * size)

    /** Rows whose kode or nama contains [q]. */
    fun search(q: String) = listOf("kode", "nama").filter { it in columns }
        .let { cols -> select(cols.joinToString(" OR ") { "$it LIKE ?" }, *cols.map { "%$q%" }.toTypedArray()) }

    fun delete(where: String, vararg args: Any?) = execute("DELETE FROM $name WHERE $where", *args)
    fun deleteByKey(vararg key: Any?) = delete(keyClause, *key)

    /** Sets [column] of the row with [key] and stamps its version. */
    fun set(column: String, value: Any?, vararg key: Any?) =
        execute("UPDATE $name SET $column = ?, version = ? WHERE $keyClause", value, System.currentTimeMillis(), *key)

    /**
     * Returns the affected row count. synchronized is reentrant, so calls from upsert and
     * upsertAll, which already hold the lock, don't block.
     */
    private fun execute(sql: String, vararg args: Any?) = synchronized(db) { prepare(sql, args).use { it.executeUpdate() } }

    private fun prepare(sql: String, args: Array<out Any?>) = db.prepareStatement(sql).apply {
        // JDBC parameters are 1-based, so args[0] goes to the first ?.
        args.forEachIndexed { i, v -> setObject(i + 1, v) }
    }

    /**
     * Strings bind as text and booleans as 1 or 0; otherwise a whole number binds as Long and
     * anything else as Double. For example, true gives 1, 42 gives 42L and 2.5 gives 2.5.
     */
    private fun sqlValue(p: JsonPrimitive?): Any? = when {
        p == null || p is JsonNull -> null
        p.isString -> p.content
        else -> p.booleanOrNull?.let { if (it) 1 else 0 } ?: p.longOrNull ?: p.doubleOrNull
    }
}

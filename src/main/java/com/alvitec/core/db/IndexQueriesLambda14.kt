/*
 * All eight properties are set first; invoke then binds them to an SqlPreparedStatement at indices 0
 * to 7 and returns Unit. Any classId other than 0 takes the second branch.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

// Binds the captured values to the statement's parameters in order; both variants bind alike.
class IndexQueriesLambda14(private val classId: Int) : (Any?) -> Any {
    /**
     * Each lateinit string must be assigned before invoke, or the first unset one throws
     * UninitializedPropertyAccessException.
     */
    lateinit var key: String
    lateinit var value: String
    lateinit var title: String
    lateinit var body: String
    lateinit var author: String
    lateinit var source: String
    /**
     * rank and createdAt default to 0 and bind at indices 6 and 7, after all six strings, so the
     * statement's parameters must follow that order.
     */
    var rank: Long = 0L
    var createdAt: Long = 0L

    override operator fun invoke(statement: Any?): Any = when (classId) {
        0 -> {
            val androidStatement = statement as SqlPreparedStatement
            androidStatement.bindString(0, key)
            androidStatement.bindString(1, value)
            androidStatement.bindString(2, title)
            androidStatement.bindString(3, body)
            androidStatement.bindString(4, author)
            androidStatement.bindString(5, source)
            androidStatement.bindLong(6, rank)
            androidStatement.bindLong(7, createdAt)
            Unit
        }
        else -> {
            val androidStatement = statement as SqlPreparedStatement
            androidStatement.bindString(0, key)
            androidStatement.bindString(1, value)
            androidStatement.bindString(2, title)
            androidStatement.bindString(3, body)
            androidStatement.bindString(4, author)
            androidStatement.bindString(5, source)
            androidStatement.bindLong(6, rank)
            androidStatement.bindLong(7, createdAt)
            Unit
        }
    }
}

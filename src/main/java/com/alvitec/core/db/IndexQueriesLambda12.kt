/*
 * All seven properties are set first; invoke then binds them to an SqlPreparedStatement at indices 0
 * to 6 and returns Unit.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

// Binds the captured values to the statement's parameters in order.
class IndexQueriesLambda12 : (Any?) -> Any {
    /**
     * Each lateinit string must be assigned before invoke, or reading it throws
     * UninitializedPropertyAccessException; the Long fields bind 0 if never set.
     */
    lateinit var key: String
    lateinit var value: String
    lateinit var title: String
    lateinit var body: String
    var rank: Long = 0L
    var createdAt: Long = 0L
    var updatedAt: Long = 0L

    override operator fun invoke(statement: Any?): Any {
        val androidStatement = statement as SqlPreparedStatement
        androidStatement.bindString(0, key)
        androidStatement.bindString(1, value)
        androidStatement.bindString(2, title)
        androidStatement.bindString(3, body)
        androidStatement.bindLong(4, rank)
        androidStatement.bindLong(5, createdAt)
        androidStatement.bindLong(6, updatedAt)
        return Unit
    }
}

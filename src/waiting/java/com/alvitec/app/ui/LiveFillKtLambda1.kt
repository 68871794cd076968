/*
 * Runs one of six unrelated deferred actions, chosen by classId. Each action reads its inputs from
 * the untyped first, second and number fields, which must hold the matching types before invoke,
 * or a ClassCastException is thrown. Some branches call a callback with an indexed element and
 * return Unit; others build and return a value.
 */
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package com.alvitec.app.ui

import app.cash.sqldelight.driver.android.AndroidQuery
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import com.alvitec.app.ui.screens.PasswordItemState
import com.alvitec.app.ui.screens.VaultGroup
import com.alvitec.core.vault.ItemMeta

import java.io.IOException

import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Http2Connection

class LiveFillKtLambda1(private val classId: Int) :
    Function0<Any?> {
    var first: Any? = null
    var second: Any? = null
    var number: Int = 0

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val f = first as (String) -> Unit
                val list = second as List<ItemMeta>
                // Here and in the next two callback branches, number is the index, and an
                // out-of-range value throws.
                f(list[number].id)
                return Unit
            }
            1 -> {
                val sql = first as String
                val driver = second as AndroidSqliteDriver
                val paramCount = number
                val database = driver.database
                // binds starts as paramCount nulls, one slot for each query parameter to be bound
                // later.
                return AndroidQuery().apply { this.sql = sql; this.database = database; binds = MutableList(paramCount) { null } }
            }
            2 -> {
                val f = first as (Any?) -> Unit
                val group = second as VaultGroup
                f(group.items[number])
                return Unit
            }
            3 -> {
                val f = first as (Any?) -> Unit
                val ownershipVar = second as PasswordItemState
                f(ownershipVar.history[number])
                return Unit
            }
            4 -> {
                val firstSerial = first as String
                val secondSerial = second as SerialDescriptor
                val thirdSerial = number
                // number must not exceed the enum's names count. For example, first "Color" with
                // names RED and BLUE and number 2 gives OBJECT descriptors named Color.RED and
                // Color.BLUE.
                return Array(thirdSerial) { i ->
                    buildSerialDescriptor("$firstSerial.${secondSerial.getElementName(i)}", StructureKind.OBJECT) {}
                }
            }
            else -> {
                val self = first as Http2Connection
                val id = number
                val err = second as ErrorCode
                // number is the stream id. If the write fails, the whole connection is closed with
                // PROTOCOL_ERROR as both codes, and the IOException is passed as the cause.
                try { self.writer.rstStream(id, err) } catch (e: IOException) { self.close(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e) }
                return Unit
            }
        }
    }


}

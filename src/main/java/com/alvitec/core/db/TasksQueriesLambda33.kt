/*
 * The shared fields mean different things depending on the id. For id 0 they hold an id string,
 * two numbers and a string, which are bound into slots 0 to 3. For any other id they hold a
 * SolidColor, the values for Offset and Size, and a DrawStyle.
 */
package com.alvitec.core.db

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.node.LayoutNodeDrawScope
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Either binds a statement or draws a rectangle over the content,
 * depending on the id given at construction.
 */
internal class TasksQueriesLambda33(
  private val `value`: Int,
) : (Any?) -> Unit {
  public lateinit var key: Any

  public var first: Long = 0L

  public var second: Long = 0L

  public lateinit var payload: Any

  override fun invoke(target: Any?) {
    when (`value`) {
      0 -> {
    val id = key as String
    val pen = payload as String
    val stmt = target as SqlPreparedStatement
    stmt.bindString(0, id)
    stmt.bindLong(1, first)
    stmt.bindLong(2, second)
    stmt.bindString(3, pen)
      }
      else -> {
    val base = key as SolidColor
    val dash = payload as DrawStyle
    // drawContent runs first, so the rectangle is painted on top of the node's content rather than
    // underneath it.
    with(target as LayoutNodeDrawScope) { drawContent()
					drawRect(base, Offset(first), Size(second), style = dash) }
      }
    }
  }
}

/*
 * Three callbacks share this class, chosen by classId: an item menu handler (0), a draw step that
 * paints a rounded ring with a brush (1), and a placement step that positions each measured child
 * of a box (any other id). The caller fills the six untyped captured slots first. Each branch
 * casts those slots to the types it needs, so a slot holding another type throws
 * ClassCastException when invoke runs.
 */
package com.alvitec.app.ui

import com.alvitec.app.Parts
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntSize
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.MenuItem
import com.alvitec.app.ui.kit.SurfacesLambda18
import com.alvitec.app.ui.kit.shrink
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Vault
import kotlin.math.abs
import kotlin.math.min
import kotlin.jvm.internal.Ref

class LivePasswordsLambda36(val classId: Int) : Function1<Any?, Unit> {
    var captured0: Any?=null
    var captured1: Any?=null
    var captured2: Any?=null
    var captured3: Any?=null
    var captured4: Any?=null
    var captured5: Any?=null

    override fun invoke(p0: Any?) {
        when (classId) {
            0 -> {
                val vault= captured0 as Vault
                val id= captured1 as String
                val onOpen= captured2 as Any
                val meta= captured3 as ItemMeta
                val onGo= captured4 as Any
                val confirmDelete= captured5 as MutableState<Boolean?>
                // The menu item's id picks the action, and an id other than the three below does
                // nothing.
                val m = p0 as MenuItem
                when (m.id) {
                    "delete" -> {
                        vault.delete(id)
                        // The notice names the item by its title, or by its username when the
                        // title is blank. After the notice, navigation goes to "list".
                        val title = meta.title.ifBlank { meta.username }
                        (onOpen as Function1<LineState?, Unit?>).invoke(
                            LineState("Moved $title to Trash for 30 days", "delete")
                        )
                        (onGo as Function1<String?, Unit?>).invoke("list")
                    }
                    "mine" -> {
                        // Marks this item as the vault's own record and shows a notice, with no
                        // navigation afterwards.
                        vault.setOwn(id)
                        (onOpen as Function1<LineState?, Unit?>).invoke(
                            LineState("Now your details · “my email” fills from it", "person")
                        )
                    }
                    "move" -> {
                        // "move" only raises the confirmation flag and leaves the vault unchanged
                        // here.
                        confirmDelete.value = true
                    }
                }
            }
            1 -> {
                val sh= captured0 as Parts
                val corners= captured1 as RoundRect
                val lastRadius= captured2 as Ref.FloatRef
                val lastRoundRect= captured4 as Ref.ObjectRef<Any?>
                val roundRectPath= captured3 as AndroidPath
                val glow= captured5 as Brush
                val scope = p0 as DrawScope
                val r = sh.method as SurfacesLambda18
                // Negative insets are clamped to 0, so the ring never reaches outside the outer
                // shape. For a 100×40 rect, f = 20 gives 40 > 40, which is false, so a zero-height
                // hole is still cut. f = 21 gives 42 > 40 and fills the whole shape.
                val f = r.value.coerceAtLeast(0f)
                // An inset of half the shorter side or more leaves no hole, so the whole shape is drawn
                val solid = f * 2.0f > min(abs(corners.width), abs(corners.height))
                // The path is only rebuilt when the inset changes
                if (lastRadius.element != f) {
                    // The shared path is cleared and refilled with the outer rect on each rebuild,
                    // so no outline from an earlier inset remains.
                    roundRectPath.reset()
                    roundRectPath.addRoundRect(corners)
                    if (!solid) {
                        // The inner rect is the outer one moved in by f on every side, with each
                        // corner radius passed through shrink. Subtracting it with Difference
                        // leaves a ring f wide.
                        Path().apply {
                            addRoundRect(
                                RoundRect(
                                    left = corners.left + f,
                                    top = corners.top + f,
                                    right = corners.right - f,
                                    bottom = corners.bottom - f,
                                    topLeftCornerRadius = shrink(f, corners.topLeftCornerRadius),
                                    topRightCornerRadius = shrink(f, corners.topRightCornerRadius),
                                    bottomRightCornerRadius = shrink(f, corners.bottomRightCornerRadius),
                                    bottomLeftCornerRadius = shrink(f, corners.bottomLeftCornerRadius)
                                )
                            )
                        }.also { inner -> roundRectPath.op(roundRectPath, inner, PathOperation.Difference) }
                    }
                    // Storing the path and f lets later draws with the same inset skip the rebuild
                    // and reuse this path.
                    lastRoundRect.element = roundRectPath
                    lastRadius.element = f
                }
                // Draws the most recently stored path, filled with the glow brush.
                scope.drawPath(lastRoundRect.element as AndroidPath, glow)
            }
            else -> {
                val placeables= captured0 as Array<Placeable?>
                val measurables= captured1 as List<Measurable?>
                val measureScope= captured2 as MeasureScope
                val contentWidth= captured4 as Ref.IntRef
                val contentHeight= captured3 as Ref.IntRef
                val alignment= captured5 as Alignment
                val p0 = p0 as Placeable.PlacementScope
                // Children are placed in index order. placeables and measurables are read pairwise
                // by the same index, so both must be the same length and in the same order.
                val size = placeables.size
                for (i in 0 until size) {
                    val place = placeables[i]
                    val p = measurables[i]
                    // Each child is aligned by the box's alignment within contentWidth ×
                    // contentHeight, following the measure scope's layout direction.
                    val at = alignment.align(
                        IntSize(place!!.width, place.height),
                        IntSize(contentWidth.element, contentHeight.element),
                        measureScope.layoutDirection,
                    )
                    with(p0) { place.place(at) }
                }
            }
        }
    }
}

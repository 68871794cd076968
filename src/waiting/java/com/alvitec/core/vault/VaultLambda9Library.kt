/*
 * Library bodies that R8 merged into VaultLambda9 (kinds 1 to 5): registering an activity-result
 * launcher, feeding mouse-wheel deltas into smooth scrolling, drawing a text cursor, setting up a
 * legacy text input request and attaching a popup window. They reach members the Compose and
 * Activity libraries keep private, so this file stays out of the build; the libraries do this work
 * themselves.
 */
package com.alvitec.core.vault

import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic.MouseWheelScrollDelta
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.isLowScrollingDelta
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.AndroidPaint
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupLayout
import androidx.compose.ui.window.PopupProperties
import kotlin.jvm.internal.Ref

/** Runs library kind [classId] of VaultLambda9 over its captured [f0] to [f4] and argument [p1]. */
@Suppress("UNCHECKED_CAST")
internal fun vaultLambda9Library(classId: Int, f0: Any?, f1: Any?, f2: Any?, f3: Any?, f4: Any?, p1: Any?): Any? {
        when (classId) {
            5 -> {
                val parentRef = f0 as PopupLayout
                val parentComposition = f1 as () -> Unit
                val currentPopupProperties = f2 as PopupProperties
                val popupId = f4 as String
                val parentLayoutDirection = f3 as LayoutDirection
                val scope = p1 as DisposableEffectScope
                val layout = parentRef
                val window = layout.windowManager

                // The view is added to the window manager before its parameters are updated, and
                // the returned disposable disposes the popup's composition when the effect leaves.
                window.addView(layout, layout.params)

                layout.updateParameters(
                    parentComposition,
                    currentPopupProperties,
                    popupId,
                    parentLayoutDirection,
                )
                return scope.onDispose {
                    layout.disposeComposition()
                    window.removeViewImmediate(layout)
                }
            }

            4 -> {
                val state = f0 as TextFieldValue
                val imeAction = f1 as AndroidLegacyPlatformTextInputServiceAdapter
                val noNl = f2 as ImeOptions
                val onEdit = f3 as (Any?) -> Unit
                val imeAct = f4 as (Any?) -> Unit
                val form = p1 as LegacyTextInputMethodRequest
                // The modifier node can be null, and then the text field state, selection manager
                // and view configuration on the request are all set to null.
                val modifier = imeAction.textInputModifierNode
                form.state = state
                form.imeOptions = noNl
                form.onEditCommand = onEdit
                form.onImeActionPerformed = imeAct
                form.legacyTextFieldState = modifier?.legacyTextFieldState
                form.textFieldSelectionManager = modifier?.textFieldSelectionManager
                form.viewConfiguration =
                    modifier?.currentValueOf(
                        LocalViewConfiguration,
                    )
            }

            3 -> {
                val animationState = f0 as CursorAnimationState
                val caretOffset = f1 as OffsetMapping
                val state = f2 as TextFieldValue
                val fieldState = f3 as LegacyTextFieldState
                val cursorBrush = f4 as SolidColor
                val draw = p1 as LayoutNodeDrawScope

                // Content is drawn first so the cursor lies on top of the text.
                draw.drawContent()
                val canvasDrawScope = draw.canvasDrawScope
                val alpha = animationState.cursorAlpha
                // At zero alpha the cursor is in its hidden blink phase and nothing is drawn.
                if (alpha != 0f) {
                    // The selection start is mapped through the offset mapping because the layout
                    // holds transformed text; with no layout yet the cursor rect is empty at the
                    // origin.
                    val idx = caretOffset.originalToTransformed(state.selection.start)
                    val glyphs = fieldState.layoutResult
                    val cursorRect =
                        if (glyphs != null) {
                            glyphs.value.getCursorRect(idx)
                        } else {
                            Rect(0f, 0f, 0f, 0f)
                        }

                    val actualWidth = with(draw) { 2.dp.toPx() }
                    // The stroke is 2dp floored to whole pixels, never below 1. At density 1.5
                    // that is 3px, so half is 1.5.
                    val baseWidth = kotlin.math.floor(actualWidth).coerceAtLeast(1f)
                    val left = cursorRect.left
                    val half = baseWidth / 2f
                    val maxX = draw.size.width - half
                    var x = left + half
                    // x is clamped to [half, width - half] so the whole stroke stays inside the
                    // field; if the field is narrower than the stroke, the second check wins and x
                    // is half.
                    if (x > maxX) x = maxX
                    if (x < half) x = half
                    // Odd stroke widths sit on a half pixel so the line stays crisp
                    val cursorX =
                        if (baseWidth.toInt() % 2 == 1) {
                            // With a 3px stroke and left 10.2, x is 11.7, which gives 11.5; an
                            // even width would round 11.7 to 12.
                            kotlin.math.floor(x) + 0.5f
                        } else {
                            kotlin.math.round(x)
                        }

                    val p0 = Offset(cursorX, cursorRect.top)
                    val p1 = Offset(cursorX, cursorRect.bottom)

                    draw.drawIntoCanvas { canvas ->
                        var paint = canvasDrawScope.strokePaint as AndroidPaint?
                        if (paint == null) {
                            // The paint is made once and kept on canvasDrawScope, so later cursor
                            // draws reuse it.
                            paint = Paint() as AndroidPaint
                            paint.setStyle_k9PVt8s(1)
                            canvasDrawScope.strokePaint = paint
                        }
                        cursorBrush.applyTo(draw.size, paint, alpha)
                        // Each paint property is written only when it differs from the wanted
                        // value, so a reused paint is not reset on every frame.
                        if (paint.internalColorFilter != null) {
                            paint.colorFilter = null
                        }
                        if (paint._blendMode != 3) {
                            paint.setBlendMode_s9anfk8(3)
                        }
                        if (paint.internalPaint.strokeWidth != baseWidth) {
                            paint.strokeWidth = baseWidth
                        }
                        if (paint.internalPaint.strokeMiter != 4f) {
                            paint.internalPaint.strokeMiter = 4f
                        }
                        if (paint.getStrokeCap_KaPHkGw() != 0) {
                            paint.setStrokeCap_BeK7IIE(0)
                        }
                        if (paint.getStrokeJoin_LxFBmk8() != 0) {
                            paint.setStrokeJoin_Ww9F2mQ(0)
                        }
                        if (!paint.internalPaint.isFilterBitmap) {
                            paint.setFilterQuality_vDHp3xo(1)
                        }
                        canvas.drawLine_Wko1d7g(p0, p1, paint)
                    }
                }
            }

            2 -> {
                val direction = f0 as MouseWheelScrollingLogic
                val accumulatedDistance = f1 as Ref.ObjectRef<MouseWheelScrollDelta>
                val expectedDistance = f2 as Ref.FloatRef
                val scrollingLogic = f3 as ScrollingLogic
                val isSmoothEventOngoing = f4 as Ref.BooleanRef
                val consumed = p1 as Float
                // With no delta from the channel the lambda returns false and no shared state
                // changes.
                val sum = MouseWheelScrollingLogic.sumOrNull(direction.channel)
                if (sum != null) {
                    val velocityTracker = direction.velocityTracker
                    val timeMillis = sum.timeMillis
                    val value = sum.value
                    (velocityTracker.values as VelocityTracker1D)
                        .addDataPoint(Float.fromBits((value shr 32).toInt()), timeMillis)
                    (velocityTracker.referenceQueue as VelocityTracker1D)
                        .addDataPoint(Float.fromBits((value and 0xffffffffL).toInt()), timeMillis)
                    // The running total lives in shared refs so successive calls keep adding to
                    // it.
                    accumulatedDistance.element =
                        accumulatedDistance
                            .element
                            .plus(sum)
                    // The accumulated delta is reversed if needed and reduced to the one axis
                    // being scrolled.
                    expectedDistance.element =
                        scrollingLogic.toSingleAxisDeltaFromAngle_k_4lQ0M(
                            scrollingLogic.reverseIfNeeded_MK_Hz9U(
                                accumulatedDistance.element.value,
                            ),
                        )
                    // Smooth scrolling stays on while the part of the expected distance not yet
                    // consumed is still more than a low delta.
                    isSmoothEventOngoing.element = !isLowScrollingDelta(expectedDistance.element - consumed)
                }

                return sum != null
            }

            1 -> {
                val holder = f0 as ActivityResultLauncherHolder<Any?>
                val registry = f1 as ActivityResultRegistry
                val contract = f2 as ActivityResultContract<Any?, Any?>
                val currentOnResult = f3 as MutableState<(Any?) -> Unit>
                val key = f4 as String
                val scope = p1 as DisposableEffectScope

                // The callback reads currentOnResult on each result, so a newer handler takes
                // effect without registering again under the key; disposal unregisters through the
                // holder.
                holder.launcher = registry.register(key, contract) { currentOnResult.value(it) }
                return scope.onDispose { holder.unregister() }
            }

        }
        return Unit
}

/*
 * Bundles many small one-argument functions into one class: the classId given at construction
 * picks the branch that invoke runs. Each branch casts its argument to the type it expects, so any
 * other type throws ClassCastException. The branches return unrelated results: package names, a
 * counter step, display strings, a CSS-style colour declaration, accessibility labels, or Unit for
 * callbacks that do nothing. No state is kept between calls, so an instance gives the same answer
 * for the same argument every time.
 */
package com.alvitec.app.ui

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.alvitec.app.browser.SiteAccess
import com.alvitec.app.ui.kit.MenuItem
import com.alvitec.core.system.Qa
import com.alvitec.core.vault.ItemSite
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.lang.ref.WeakReference
import java.util.Locale

class RootLambda10(val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        return when(classId) {
            0 -> {
            arg as Boolean; Unit}
            1 -> {
            // Returns the next value, so 4 gives 5, and Int.MAX_VALUE wraps round to
            // Int.MIN_VALUE.
            arg as Int; arg + 1}
            2 -> {
            arg as android.content.pm.ApplicationInfo; arg.packageName}
            3 -> {
            arg as android.content.pm.ResolveInfo; arg.activityInfo.packageName}
            4 -> {
            arg as android.content.pm.ResolveInfo; arg.activityInfo.packageName}
            5 -> {
            arg as android.content.pm.ResolveInfo; arg.activityInfo.packageName}
            6 -> {
            arg as android.content.pm.ApplicationInfo; arg.packageName}
            7 -> {
            arg as kotlinx.coroutines.Job; arg.isActive}
            8 -> {
            // Keeps the text after the last dot, so "a.b.Name" gives "Name"; with no dot the whole
            // string comes back, because the fallback is the input itself.
            arg as String; arg.substringAfterLast('.', arg)}
            9 -> {
            arg as Uri; Unit}
            10 -> {
            arg as String; arg}
            11 -> {
            arg as androidx.compose.ui.text.AnnotatedString; arg.text}
            12 -> {
            // True once the referent has been cleared or collected.
            arg as WeakReference<*>; arg.get() == null}
            13 -> {
            // Names the locale in English whatever the device language, so Locale.FRANCE gives
            // "French (France)".
            arg as Locale; arg.getDisplayName(Locale.ENGLISH)}
            14 -> {
            // Wraps the text in typographic opening and closing double quotes.
            arg as String; "\u201c" + arg + "\u201d"}
            15 -> {
            // An empty label comes back empty, because replaceFirstChar has no first character to
            // change.
            arg as SiteAccess
                // Upper-case the first letter of the label.
                arg.label.replaceFirstChar { it.uppercase() }}
            16 -> {
            // Unwraps one layer only: a ContextWrapper gives its base context and any other
            // Context gives null, so calling again on the result walks further in.
            arg as Context; (arg as? ContextWrapper)?.baseContext}
            17 -> {
            arg as Pair<*, Color>
                    // Masking with 0xFFFFFF drops the alpha byte and keeps RGB, so opaque red
                    // 0xFFFF0000 becomes 0xFF0000 and the pair ("accent", red) yields
                    // "--accent:#FF0000;". The first element must be a String or the cast throws.
                    val hex = arg.second.toArgb() and 0xFFFFFF
                    "--" + (arg.first as String) + ":" + "#%06X".format(hex) + ";"}
            18 -> {
            arg as SemanticsPropertyReceiver
                        arg.contentDescription = "AlviTec"
                        Unit}
            19 -> {
            arg as Long; arg}
            20 -> {
            arg as DisposableEffectScope
                    // Record the task sheet as shown, and as hidden once it leaves.
                    val timeline = Qa.timeline
                    // The event is built only while the timeline is on, so nothing is allocated
                    // when recording is off.
                    if (timeline.on) {
                        val map = LinkedHashMap<String, JsonElement>()
                        map["name"] = JsonPrimitive("task sheet")
                        map["shown"] = JsonPrimitive(true)
                        timeline.record("overlay", JsonObject(map), false)
                    }
                    // The dispose callback reads Qa.timeline again at that moment, so the hidden
                    // event follows whether recording is on at close time, not at open time.
                    arg.onDispose {
                        val closing = Qa.timeline
                        if (closing.on) {
                            val map = LinkedHashMap<String, JsonElement>()
                            map["name"] = JsonPrimitive("task sheet")
                            map["shown"] = JsonPrimitive(false)
                            closing.record("overlay", JsonObject(map), false)
                        }
                    }
                }
            21 -> {
            arg as SemanticsPropertyReceiver; Unit}
            22 -> {
            arg as ItemSite
            // Prefers the item's url and falls back to its site when the url is empty or only
            // whitespace.
            arg.url.ifBlank { arg.site }}
            23 -> {
            arg as SemanticsPropertyReceiver; Unit}
            24 -> {
            arg as SemanticsPropertyReceiver
                    arg.contentDescription = "AlviTec"
                    Unit}
            25 -> {
            arg as SemanticsPropertyReceiver
                arg.contentDescription = "AlviTec"
                Unit}
            26 -> {
            arg as SemanticsPropertyReceiver
                arg.contentDescription = "End the private session"
                Unit}
            27 -> {
            arg as MenuItem; Unit}
            28 -> {
            arg as MenuItem; Unit}
            else -> {
            // Every classId not matched above, including negative ones, lands here.
            arg as SemanticsPropertyReceiver
                arg.contentDescription = "Go"
                Unit}
        }
    }
}

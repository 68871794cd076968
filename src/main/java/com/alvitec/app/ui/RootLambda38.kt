/*
 * Runs one of nine small bodies chosen by classId (the library bodies R8 merged in as ids 1 and 2
 * stand in RootLambda38Library.kt), using up to four captured values held in
 * first through fourth. Ids 0 to 9 treat invoke's arguments as a Composer and an Int and draw
 * Compose UI through the content block. Any other id treats them as a proto field number and a
 * Proto.Value, and writes into the captured refs. The captured values are read only when a body
 * runs, so they must be set before the first invoke, and each must have the type its branch casts
 * to.
 */
package com.alvitec.app.ui

import com.alvitec.app.Parts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.unit.dp
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.PagePictureUi
import com.alvitec.app.ui.screens.DownloadsState
import com.alvitec.app.ui.screens.LoadError
import com.alvitec.app.ui.screens.PageState
import com.alvitec.app.ui.screens.PasswordChoice
import com.alvitec.core.browser.Tab
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.sheet.Sheet
import com.alvitec.core.shell.WrittenPage
import com.alvitec.core.system.Proto
import com.alvitec.core.vault.Option
import kotlin.jvm.internal.Ref

/** Lambdas that capture up to four values; [classId] picks which body runs. */
class RootLambda38(val classId: Int) : Function2<Any?, Any?, Any?> {
    /**
     * These slots are untyped; what each holds depends on classId, and a wrong type fails with a
     * ClassCastException only when that branch runs.
     */
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null

    /**
     * Builds the page-picture body, id 4, whose branch reads the slots in this order: page, sheet,
     * builder, map state.
     */
    constructor(
        page: WrittenPage,
        sheet: Sheet,
        builder: Parts,
        things: MutableState<*>
    ) : this(4) {
        first = page
        second = sheet
        third = builder
        fourth = things
    }

    /**
     * For ids 0 to 9, p1 must be a Composer and p2 an Int; for other ids, p1 is the field number
     * and p2 the field's value.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Any id outside 0 to 9 takes this branch, so negative ids and ids of 10 or more all read
        // proto fields.
        if (classId !in 0..9) {
            // Reads one field of a proto message into the captured refs.
            val field = p1 as Int
            val value = p2 as Proto.Value
            val varint = value.varint
            val bytes = value.bytes
            @Suppress("UNCHECKED_CAST")
            when (field) {
                1 -> (first as Ref.LongRef).element = varint
                // An empty byte field becomes null rather than "", so a present but empty string
                // reads the same as an absent one.
                4 -> (second as Ref.ObjectRef<String?>).element = bytes.decodeToString().ifEmpty { null }
                5 -> (third as Ref.LongRef).element = varint
                6 -> (fourth as Ref.ObjectRef<String?>).element = bytes.decodeToString().ifEmpty { null }
            }
            // Field numbers other than 1, 4, 5 and 6 are ignored, and the refs keep their previous
            // values.
            return Unit
        }
        // The composable bodies run through the compiled (Composer, Int) form of [content].
        @Suppress("UNCHECKED_CAST")
        return (content as (Composer, Int) -> Any?)(p1 as Composer, p2 as Int)
    }

    /**
     * The block reads the slots when it runs, not when it is built, so the values the secondary
     * constructor assigns after this initializer are still seen.
     */
    @Suppress("UNCHECKED_CAST")
    private val content: @Composable () -> Any? = {
        when (classId) {
            0 -> {
                val wiring = first as Wiring
                val target = second as String
                val navigator = third as Navigator
                val parts = fourth as ShellParts
                // The back callback is remembered, keyed on navigator and parts, so a new
                // navigator or new parts gives a new callback; with nowhere to go back, the sheet
                // opens.
                LiveWrittenThings(wiring, target, remember(navigator, parts) { { if (!navigator.back()) parts.sheet.open(false) } })
            }
            3 -> {
                val groups = first as List<String>
                val creatingGroup = second as MutableState<Boolean>
                val newGroupName = third as MutableState<String>
                val selectedGroup = fourth as MutableState<String?>
                // Height is capped at 420 dp, and the column scrolls when the choices overflow.
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    moveDialogChoice(
                        "New group",
                        creatingGroup.value,
                        remember { { creatingGroup.value = true } }
                    )
                    // The name field appears only while creating a new group.
                    if (creatingGroup.value) {
                        OutlinedTextField(
                            newGroupName.value,
                            remember<(String) -> Unit> { { newGroupName.value = it } },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                            label = { Text("Group name") },
                            singleLine = true
                        )
                    }
                    // At most one choice is marked. New group wins while creatingGroup is true;
                    // otherwise No group is marked when selectedGroup is null, else the matching
                    // group. For example, with groups A and B and selectedGroup B, only B is
                    // marked; tapping New group unmarks B but keeps selectedGroup as B.
                    moveDialogChoice(
                        "No group",
                        !creatingGroup.value && selectedGroup.value == null,
                        remember {
                            {
                                creatingGroup.value = false
                                selectedGroup.value = null
                            }
                        }
                    )
                    for (group in groups) {
                        val selected = !creatingGroup.value && selectedGroup.value == group
                        // The callback is keyed on the group name, so each row keeps its own
                        // remembered click handler.
                        moveDialogChoice(
                            group,
                            selected,
                            remember(group) {
                                {
                                    creatingGroup.value = false
                                    selectedGroup.value = group
                                }
                            }
                        )
                    }
                }
            }
            4 -> {
                val page = first as WrittenPage
                val sheet = second as Sheet
                val builder = third as Parts
                val things = fourth as State<Map<String, Any?>>
                // The picture is looked up under "written-" plus the page id; if that key is
                // missing, null is passed.
                PagePictureUi(
                    page.title, "", null,
                    things.value["written-" + page.id] as AndroidImageBitmap?,
                    remember(sheet, page) { { sheet.select(page) } },
                    remember(builder, page) { { builder.written.close(page.id, false) } },
                    false
                )
            }
            5 -> {
                val wiring = first as Wiring
                val tab = second as Tab
                val onClose = third as () -> Unit
                val onOpen = fourth as () -> Unit
                LivePageThings(wiring, tab, onClose, onOpen)
            }
            6 -> {
                val title = second as String
                val subtitle = first as String
                val checked = third as Boolean?
                val onChange = fourth as (Any?) -> Unit
                Kit.ReviewHeader(title, subtitle, checked, onChange)
            }
            7 -> {
                val onOpen = first as (Any?) -> Unit
                val onDelete = second as (Any?) -> Unit
                val downloads = third as DownloadsState
                val openMenu = fourth as MutableState<Any?>
                // A 24 dp bottom padding keeps the last download row clear of the screen edge.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) {
                    downloadItems(downloads, onOpen, onDelete, openMenu)
                }
            }
            8 -> {
                val option = first as Option
                val label = second as String
                val onPick = third as () -> Unit
                val onDismiss = fourth as () -> Unit
                PasswordChoice(option, label, onPick, onDismiss)
            }
            else -> {
                val inner = first as @Composable () -> Unit
                val state = second as PageState
                val onRetry = third as () -> Unit
                val onDismiss = fourth as () -> Unit
                // Only id 9 reaches this branch. The error view is drawn after inner, so it covers
                // the page while state.error is non-null.
                Box(Modifier.fillMaxSize()) {
                    inner()
                    state.error?.let { LoadError(it, onRetry, onDismiss) }
                }
            }
        }
    }
}

/*
 * The list case (id 2) of LiveFillKtExternalLambda5: it adds the passwords list's items to a
 * LazyListScope under their keys. Its item bodies (PasswordScreensKtExternalLambda0,
 * PicturesKtExternalLambda7, LiveFillKtExternalLambda28/29, RowsKtExternalLambda34,
 * PasswordScreensKtExternalLambda2/30, RootKtExternalLambda19/39/47, LivePageKtExternalLambda24)
 * exist nowhere, so it stays out of the build; PasswordsScreen adds the items, under these keys.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.alvitec.app.ui.kit.PicturesKtExternalLambda7
import com.alvitec.app.ui.kit.RowsKtExternalLambda34
import com.alvitec.app.ui.screens.LOGINS
import com.alvitec.app.ui.screens.PasswordScreensKtExternalLambda0
import com.alvitec.app.ui.screens.PasswordScreensKtExternalLambda2
import com.alvitec.app.ui.screens.PasswordScreensKtExternalLambda30
import com.alvitec.app.ui.screens.PasswordsState
import com.alvitec.app.ui.screens.codesDrainContent

/** The body for id 2, over the bag's captures and its argument. */
@Suppress("UNCHECKED_CAST")
internal fun LiveFillKtExternalLambda5.listItems(it: Any?) {
    // The callbacks arrive as untyped functions and are only handed to item lambdas; none is
    // called here.
    val data = capture0 as PasswordsState
    val onAdd = capture1 as Function0<*>
    val onStrong = capture2 as Function1<*, *>
    val sheet = capture6
    val onEdit = capture3 as Function1<*, *>
    val showArchived = capture7
    val onToggleArchived = capture4 as Function0<*>
    val openRow = capture5 as Function1<*, *>
    val copyChip = capture8 as Function1<*, *>
    val who = capture9 as Function0<*>
    val copyPassword = capture10 as Function0<*>
    val copyNote = capture12 as Function1<*, *>
    val copyTag = capture13 as Function1<*, *>
    val patch = capture14 as Function1<*, *>
    val copyCode = capture15 as Function1<*, *>
    val nest = capture16 as Function1<*, *>
    val pick = capture11 as Function1<*, *>
    val content = it as LazyListScope

    // Items are added in a fixed order: the header, optional import progress, and then either
    // the unlock item or the unlocked content. LazyList keys must be unique, and the prefixes
    // s-, g- and after- keep item-based keys apart from the fixed names.
    val header = PasswordScreensKtExternalLambda0(0)
    header.capture0 = onAdd
    header.capture1 = data
    header.capture2 = onStrong
    header.capture3 = sheet
    header.capture4 = onEdit
    header.capture5 = showArchived
    content.item(key = "header",
      content = composableLambdaInstance(1465942242, true, header)
        as (@Composable LazyItemScope.() -> Unit))
    val importing = data.importing
    val trash = data.trash
    val sections = data.sections
    // Import progress shows whenever an import is running, even while the vault is locked.
    if (importing != null) {
      val importingItem = PicturesKtExternalLambda7(11)
      importingItem.capture0 = importing
      content.item(key = "importing",
        content = composableLambdaInstance(1007891630, true, importingItem)
          as (@Composable LazyItemScope.() -> Unit))
    }
    // A locked vault shows only the unlock item after the header and import row, and the rest
    // of data is skipped.
    if (data.locked) {
      val unlockItem = LiveFillKtExternalLambda29(4)
      unlockItem.capture0 = onToggleArchived
      content.item(key = "unlock",
        content = composableLambdaInstance(-1112088195, true, unlockItem)
          as (@Composable LazyItemScope.() -> Unit))
    } else {
      // One row is added per after-import entry, keyed by its id so each row keeps its
      // identity as the list changes.
      for (a in data.afterImport) {
        val afterImportItem = RowsKtExternalLambda34(6)
        afterImportItem.capture0 = a
        afterImportItem.capture1 = openRow
        afterImportItem.capture2 = copyChip
        content.item(key = "after-" + a.id,
          content = composableLambdaInstance(1137001400, true, afterImportItem)
            as (@Composable LazyItemScope.() -> Unit))
      }
      val organize = data.organize
      if (organize != null) {
        val organizeItem = RowsKtExternalLambda34(7)
        organizeItem.capture0 = organize
        organizeItem.capture2 = who
        organizeItem.capture1 = data
        content.item(key = "organize",
          content = composableLambdaInstance(2146639938, true, organizeItem)
            as (@Composable LazyItemScope.() -> Unit))
      }
      // The empty item appears only when there are no sections and no import is running. Codes
      // and trash can still follow it.
      if (sections.isEmpty() && importing == null) {
        val emptyItem = LiveFillKtExternalLambda29(5)
        emptyItem.capture0 = copyPassword
        content.item(key = "empty",
          content = composableLambdaInstance(575950388, true, emptyItem)
            as (@Composable LazyItemScope.() -> Unit))
      }
      val codes = data.codes
      if (codes != null) {
        val codesHeader = PasswordScreensKtExternalLambda30(0)
        codesHeader.capture0 = codes
        codesHeader.capture1 = copyNote
        content.item(key = "s-codes",
          content = composableLambdaInstance(-455717578, true, codesHeader)
            as (@Composable LazyItemScope.() -> Unit))
        // Folding hides the drain, the rows and the more row, while the codes header stays.
        if (!codes.folded) {
          content.item(key = "codes-drain",
            content = codesDrainContent as (@Composable LazyItemScope.() -> Unit))
          val size = codes.rows.size
          val codeKeys = RootKtExternalLambda19(21)
          codeKeys.capture0 = codes
          val codeRow = RootKtExternalLambda47(3)
          codeRow.capture0 = codes
          codeRow.capture1 = copyTag
          codeRow.capture2 = patch
          // Rows are given as a count. codeKeys turns each index into its key, and codeRow
          // draws the row at that index.
          content.items(size, key = codeKeys as (Int) -> Any,
            itemContent = composableLambdaInstance(-124989619, true, codeRow)
              as (@Composable LazyItemScope.(Int) -> Unit))
          // The more row shows when further codes remain or the codes list is open.
          if (codes.more > 0 || codes.open) {
            val codesMore = PasswordScreensKtExternalLambda30(1)
            codesMore.capture0 = codes
            codesMore.capture1 = copyNote
            content.item(key = "codes-more",
              content = composableLambdaInstance(-1692853212, true, codesMore)
                as (@Composable LazyItemScope.() -> Unit))
          }
        }
      }
      for (s in sections) {
        val id = s.id
        val sectionHeader = RootKtExternalLambda39(15)
        sectionHeader.capture0 = s
        sectionHeader.capture1 = copyNote
        content.item(key = "s-" + id,
          content = composableLambdaInstance(977101833, true, sectionHeader)
            as (@Composable LazyItemScope.() -> Unit))
        if (!s.folded) {
          // Tag chips appear only under the LOGINS section, and only when there are tags.
          if (id == LOGINS && data.tags.isNotEmpty()) {
            val tagsItem = PasswordScreensKtExternalLambda2(1)
            tagsItem.capture0 = data
            tagsItem.capture1 = copyCode
            content.item(key = "tags",
              content = composableLambdaInstance(-1112702345, true, tagsItem)
                as (@Composable LazyItemScope.() -> Unit))
          }

          for (g in s.groups) {
            val name = g.name
            // A group without a name gets no header, but its items still show when it is
            // unfolded.
            if (name != null) {
              val groupHeader = RowsKtExternalLambda34(4)
              groupHeader.capture0 = data
              groupHeader.capture1 = g
              groupHeader.capture2 = copyNote
              // Group keys join the section id and group name, so section "a" with group "b"
              // gives "g-a-b".
              content.item(key = "g-" + id + "-" + name,
                content = composableLambdaInstance(-390754598, true, groupHeader)
                  as (@Composable LazyItemScope.() -> Unit))
            }

            if (!g.folded) {
              val size = g.items.size
              val itemKeys = LivePageKtExternalLambda24(26)
              itemKeys.capture0 = s
              itemKeys.capture1 = g
              val itemRow = LiveFillKtExternalLambda28(2)
              itemRow.capture0 = g
              itemRow.capture1 = nest
              // itemKeys holds the section and the group for building each index's key, and
              // itemRow holds the group and nest for drawing it.
              content.items(size, key = itemKeys as (Int) -> Any,
                itemContent = composableLambdaInstance(959413786, true, itemRow)
                  as (@Composable LazyItemScope.(Int) -> Unit))
            }
          }
        }
      }

      // Trash comes last. Its header shows whenever it has items, and its rows show only when
      // trashFolded is false.
      if (trash.isNotEmpty()) {
        val trashHeader = PasswordScreensKtExternalLambda2(0)
        trashHeader.capture0 = data
        trashHeader.capture1 = copyNote
        content.item(key = "s-trash",
          content = composableLambdaInstance(-434715659, true, trashHeader)
            as (@Composable LazyItemScope.() -> Unit))
        if (!data.trashFolded) {
          val size = trash.size
          val trashKeys = RootKtExternalLambda19(22)
          trashKeys.capture0 = data
          val trashRow = LiveFillKtExternalLambda28(3)
          trashRow.capture0 = data
          trashRow.capture1 = pick
          content.items(size, key = trashKeys as (Int) -> Any,
            itemContent = composableLambdaInstance(-250556583, true, trashRow)
              as (@Composable LazyItemScope.(Int) -> Unit))
        }
      }
    }
}

/*
 * One Function1 class does three jobs, chosen by classId. Case 0 handles a picked FillOption, case
 * 1 handles a chosen vault item id, and the remaining case adds the passwords list items to a
 * LazyListScope. The two capture constructors take the same kinds of values in different orders.
 * They store them so that both fill cases read the offer, TabState, Wiring, Tab, label array,
 * scope and VaultToolsSource1 from the same slots. Both fill cases end in rememberPageVaultFill or
 * signIn and share the caller's MutableState objects. The no-argument constructor
 * selects the list case, whose captures the caller must assign before invoke runs.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.FillOption
import com.alvitec.app.ui.kit.PicturesKtExternalLambda7
import com.alvitec.app.ui.kit.RowsKtExternalLambda34
import com.alvitec.app.ui.screens.GeneratorState
import com.alvitec.app.ui.screens.LOGINS
import com.alvitec.app.ui.screens.PasswordScreensKtExternalLambda0
import com.alvitec.app.ui.screens.PasswordScreensKtExternalLambda2
import com.alvitec.app.ui.screens.PasswordScreensKtExternalLambda30
import com.alvitec.app.ui.screens.PasswordsState
import com.alvitec.app.ui.screens.codesDrainContent
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.custom.WriterChange1
import com.alvitec.core.vault.JavaCrypto
import com.alvitec.core.vault.PasswordRules
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.VaultToolsSource1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.internal.canParseAsIpAddress
import okhttp3.internal.publicsuffix.PublicSuffixDatabase

@Suppress("UNCHECKED_CAST")
class LiveFillKtExternalLambda5 private constructor(val classId: Int) : Function1<Any?, Any?> {
  /**
   * The slots are untyped, and each case casts them to the types it expects. A slot holding
   * another kind fails with ClassCastException inside invoke, and a null slot fails wherever the
   * cast is non-null.
   */
  var capture0: Any? = null

  var capture1: Any? = null

  var capture2: Any? = null

  var capture3: Any? = null

  var capture4: Any? = null

  var capture5: Any? = null

  /**
   * These two slots are typed as MutableState because both constructors store states here. The
   * list case passes them on uncast as sheet and showArchived.
   */
  var capture6: MutableState<*>? = null

  var capture7: MutableState<*>? = null

  var capture8: Any? = null

  var capture9: Any? = null

  var capture10: Any? = null

  var capture11: Any? = null

  var capture12: Any? = null

  var capture13: Any? = null

  var capture14: Any? = null

  var capture15: Any? = null

  var capture16: Any? = null

  /**
   * Stores each argument in the slot with the same number and selects the FillOption case.
   */
  constructor(
    capture0: SignInLine.Offer?,
    capture1: TabState,
    capture2: Wiring,
    capture3: Tab,
    capture4: Array<String>,
    capture5: CoroutineScope,
    capture6: MutableState<*>,
    capture7: MutableState<*>,
    capture8: MutableState<*>,
    capture9: MutableState<*>,
    capture10: MutableState<*>,
    capture11: VaultToolsSource1,
    capture12: MutableState<*>,
    capture13: MutableState<*>,
    capture14: MutableState<*>,
    capture15: MutableState<*>,
    capture16: MutableState<*>,
  ) : this(0) {
    this.capture0 = capture0
    this.capture1 = capture1
    this.capture2 = capture2
    this.capture3 = capture3
    this.capture4 = capture4
    this.capture5 = capture5
    this.capture6 = capture6
    this.capture7 = capture7
    this.capture8 = capture8
    this.capture9 = capture9
    this.capture10 = capture10
    this.capture11 = capture11
    this.capture12 = capture12
    this.capture13 = capture13
    this.capture14 = capture14
    this.capture15 = capture15
    this.capture16 = capture16
  }

  /**
   * Selects the list-building case. Every capture it reads must be set first, because the non-null
   * casts there throw on null.
   */
  constructor() : this(2)

  /**
   * Takes the same kinds of values as the first constructor but in another order. The assignments
   * remap them so that, for example, the Tab (third argument) lands in capture3 and the Wiring
   * (fifth) in capture2, the slots the fill code reads in both cases.
   */
  constructor(
    capture0: SignInLine.Offer?,
    capture1: TabState,
    capture2: Tab,
    capture3: Array<String>,
    capture4: Wiring,
    capture5: MutableState<*>,
    capture6: MutableState<*>,
    capture7: MutableState<*>,
    capture8: CoroutineScope,
    capture9: MutableState<*>,
    capture10: MutableState<*>,
    capture11: MutableState<*>,
    capture12: MutableState<*>,
    capture13: MutableState<*>,
    capture14: VaultToolsSource1,
    capture15: MutableState<*>,
    capture16: MutableState<*>,
  ) : this(1) {
    this.capture0 = capture0
    this.capture1 = capture1
    this.capture3 = capture2
    this.capture4 = capture3
    this.capture2 = capture4
    this.capture6 = capture5
    this.capture7 = capture6
    this.capture8 = capture7
    this.capture5 = capture8
    this.capture9 = capture9
    this.capture10 = capture10
    this.capture12 = capture11
    this.capture13 = capture12
    this.capture14 = capture13
    this.capture11 = capture14
    this.capture15 = capture15
    this.capture16 = capture16
  }

  /**
   * The argument's type depends on classId: a FillOption, a String item id or a LazyListScope. The
   * result is always Unit.
   */
  override fun invoke(it: Any?): Any? {
    when (classId) {
      0 -> {
        val offer = capture0 as SignInLine.Offer?
        val tab = capture1 as TabState
        val wiring = capture2 as Wiring
        val t = capture3 as Tab
        val cached = capture4 as Array<String>
        val scope = capture5 as CoroutineScope
        val who = capture6 as MutableState<*>
        val status = capture7 as MutableState<*>
        val undo = capture8 as MutableState<*>
        val pendingOffer = capture9 as MutableState<*>
        val sheet = capture10 as MutableState<*>
        val ctx = capture11 as VaultToolsSource1
        val sureDelete = capture12 as MutableState<*>
        val promptWhoAfterImport = capture13 as MutableState<*>
        val fillFocus = capture14 as MutableState<FieldFocus?>
        val gen = capture15 as MutableState<GeneratorState?>
        val fillStatus = capture16 as MutableState<*>
        val opt = it as FillOption
        // The offer option only launches the sign-in offer work, and it does nothing when no offer
        // was captured.
        if (opt.id == "offer") {
          if (offer != null) {
            // The block runs in the captured scope, so cancelling that scope cancels it.
            scope.launch(
              block = LiveFillKtRememberPageVaultSignInOffered1(
                offer, wiring, t, cached, scope, who, status, undo, pendingOffer, sheet, ctx,
                sureDelete, promptWhoAfterImport, null,
              ) as (suspend CoroutineScope.() -> Unit)
            )
          }
        } else {
          // The focused field is read once here and is the fill target for every kind below.
          val field = tab.focus
          // Option ids look like "kind:rest"
          val parts = opt.id.split(':', limit = 2)
          val kind = parts[0]
          // With limit 2 only the first colon splits, so "totp:a:b" gives kind "totp" and id
          // "a:b". An option id with no colon becomes the kind as a whole.
          val id = if (1 < parts.size) parts[1] else ""
          // Kinds not matched here fall through to the vault item fill below, using the text after
          // the colon as the item id.
          when (kind) {
            "totp" -> {
              rememberPageVaultFill(scope, fillFocus, wiring, fillStatus, field,
                WriterChange1(wiring, id, t, field, null, 3))
              return Unit
            }

            "code" -> {
              // A code id with no stored code is ignored and nothing is filled.
              val code = wiring.codes.get(id)
              if (code != null) {
                rememberPageVaultFill(scope, fillFocus, wiring, fillStatus, field,
                  WriterChange1(wiring, t, code, field, null, 2))
              }
              return Unit
            }

            "strong" -> {
              // fillFocus is set first so the target field is recorded before gen becomes non-null
              // with a password made from default PasswordRules.
              fillFocus.value = field
              gen.value = GeneratorState(JavaCrypto.password(PasswordRules()), 20, true, true)
              return Unit
            }
          }
          // here is the registrable domain of the tab URL. An unparsable URL or the host
          // pdf.viewer.example gives null, and an IP host is kept as is. Otherwise the public
          // suffix list trims it, so a host like login.mail.example.co.uk gives example.co.uk, and
          // a null lookup falls back to the raw host.
          val here = t.state.value.url.toHttpUrlOrNull()?.let { url ->
            if (url.host == "pdf.viewer.example") null else
              (if (url.host.canParseAsIpAddress()) null
              else PublicSuffixDatabase.get().getEffectiveTldPlusOne(url.host)) ?: url.host
          }
          val meta = wiring.vault.item(id)
          // Uses the word "it" when the id has no vault item, so a label is still built.
          val whoName = if (meta != null) SignInLine.who(meta) else "it"
          // Writing slot 0 of the shared array updates the label the caller holds without a return
          // value.
          cached[0] = "Fill $whoName on ${pageSite(t)}"
          // The fill is built with a final argument of 0, where the item-id case passes 1 for the
          // same kind of fill.
          rememberPageVaultFill(scope, fillFocus, wiring, fillStatus, field,
            LiveFillKtRememberPageVault1516(wiring, t, id, ctx, here, field, null, 0))
        }
      }

      1 -> {
        val offer = capture0 as SignInLine.Offer?
        val tab = capture1 as TabState
        val t = capture3 as Tab
        val cached = capture4 as Array<String>
        val wiring = capture2 as Wiring
        val showFill = capture6 as MutableState<Boolean>
        val fillFocus = capture7 as MutableState<FieldFocus?>
        val signInNext = capture8 as MutableState<Boolean>
        val scope = capture5 as CoroutineScope
        val who = capture9 as MutableState<*>
        val status = capture10 as MutableState<*>
        val undo = capture12 as MutableState<*>
        val sheet = capture13 as MutableState<*>
        val sureDelete = capture14 as MutableState<*>
        val ctx = capture11 as VaultToolsSource1
        val promptWhoAfterImport = capture15 as MutableState<*>
        val fillStatus = capture16 as MutableState<*>
        val id = it as String

        // The fill menu is closed first, whichever path runs below.
        showFill.value = false
        val field = fillFocus.value
        val next = signInNext.value
        // signInNext is consumed: it is read and then reset, so one pick honors it only once.
        signInNext.value = false

        // Fills directly unless sign-in was asked for or the page seems to want a login with
        // nothing to fill. For example, with next false, field null, offer null and Ask.Login in
        // asks, the id goes to the sign-in flow. With a focused field it fills instead.
        if (!next && (field != null || offer != null || Ask.Login !in tab.asks)) {
          // Uses the same domain rule as the FillOption path: null for an unparsable URL or that
          // PDF host, the raw host for an IP address, and otherwise the registrable domain.
          val here = t.state.value.url.toHttpUrlOrNull()?.let { url ->
            if (url.host == "pdf.viewer.example") null else
              (if (url.host.canParseAsIpAddress()) null
              else PublicSuffixDatabase.get().getEffectiveTldPlusOne(url.host)) ?: url.host
          }
          val meta = wiring.vault.item(id)
          val whoName = if (meta != null) SignInLine.who(meta) else "it"
          cached[0] = "Fill $whoName on ${pageSite(t)}"
          rememberPageVaultFill(scope, fillFocus, wiring, fillStatus, field,
            LiveFillKtRememberPageVault1516(wiring, t, id, ctx, here, field, null, 1))
        } else {
          // The sign-in path also gets the label array and the states it may change.
          signIn(cached, wiring, scope, t, who, status, undo, sheet, sureDelete, ctx,
            promptWhoAfterImport, id)
        }
      }

      else -> {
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
    }
    return Unit
  }
}

/*
 * One Function1 class does three jobs, chosen by classId. Case 0 handles a picked FillOption, case
 * 1 handles a chosen vault item id, and the remaining case adds the passwords list items to a
 * LazyListScope. The two capture constructors take the same kinds of values in different orders.
 * They store them so that both fill cases read the offer, TabState, Wiring, Tab, label array,
 * scope and VaultToolsSource1 from the same slots. Both fill cases end in rememberPageVaultFill or
 * signIn and share the caller's MutableState objects. The no-argument constructor
 * selects the list case, whose captures the caller must assign before invoke runs.
 * Built: the fill cases, the strip's pick (LiveFill's onFill) running case 0; their fills, whose
 * classes exist nowhere, are the filler's, each leaving its line in the fill status. The list
 * case waits in LiveFillKtExternalLambda5Other.kt.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.app.ui.kit.FillOption
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.screens.GeneratorState
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.vault.JavaCrypto
import com.alvitec.core.vault.PasswordRules
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.VaultToolsSource1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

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
        val who = capture6 as MutableState<Job?>
        val status = capture7 as MutableState<String?>
        val undo = capture8 as MutableState<Pair<String, String>?>
        val pendingOffer = capture9 as MutableState<SignInLine.Ended?>
        val sheet = capture10 as MutableState<SignInLine.Working?>
        val ctx = capture11 as VaultToolsSource1
        val sureDelete = capture12 as MutableState<String?>
        val fillFocus = capture14 as MutableState<FieldFocus?>
        val gen = capture15 as MutableState<GeneratorState?>
        val fillStatus = capture16 as MutableState<LineState?>
        val opt = it as FillOption
        // The offer option only signs in with the offered login, and it does nothing when no offer
        // was captured. (The offer's own sign-in work, whose pass, issue and consent exist nowhere,
        // is signIn with the offered login, as LiveFillSignInAction's is.)
        if (opt.id == "offer") {
          if (offer != null) {
            signIn(cached, wiring, scope, t, who, status, undo, pendingOffer, sheet, ctx,
              sureDelete, offer.item)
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
              rememberPageVaultFill(scope, fillFocus, wiring, fillStatus, field) { w ->
                filledLine(w.filler.fillItem(t, id, ctx, PublicSuffixSites.site(tab.url), field, true), "code")
              }
              return Unit
            }

            "code" -> {
              // A code id with no stored code is ignored and nothing is filled.
              val code = wiring.codes.get(id)
              if (code != null) {
                rememberPageVaultFill(scope, fillFocus, wiring, fillStatus, field) { w ->
                  filledLine(w.filler.fillCode(t, code.code, field), "code")
                }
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
            if (url.host == "pdf.viewer.example") null else url.topPrivateDomain() ?: url.host
          }
          val meta = wiring.vault.item(id)
          // Uses the word "it" when the id has no vault item, so a label is still built.
          val whoName = if (meta != null) SignInLine.who(meta) else "it"
          // Writing slot 0 of the shared array updates the label the caller holds without a return
          // value.
          cached[0] = "Fill $whoName on ${pageSite(t)}"
          // The fill is built with a final argument of 0, where the item-id case passes 1 for the
          // same kind of fill.
          rememberPageVaultFill(scope, fillFocus, wiring, fillStatus, field) { w ->
            filledLine(w.filler.fillItem(t, id, ctx, here, field, true), whoName)
          }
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
        val who = capture9 as MutableState<Job?>
        val status = capture10 as MutableState<String?>
        val undo = capture12 as MutableState<Pair<String, String>?>
        val sheet = capture13 as MutableState<SignInLine.Ended?>
        val sureDelete = capture14 as MutableState<SignInLine.Working?>
        val ctx = capture11 as VaultToolsSource1
        val promptWhoAfterImport = capture15 as MutableState<String?>
        val fillStatus = capture16 as MutableState<LineState?>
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
            if (url.host == "pdf.viewer.example") null else url.topPrivateDomain() ?: url.host
          }
          val meta = wiring.vault.item(id)
          val whoName = if (meta != null) SignInLine.who(meta) else "it"
          cached[0] = "Fill $whoName on ${pageSite(t)}"
          rememberPageVaultFill(scope, fillFocus, wiring, fillStatus, field) { w ->
            filledLine(w.filler.fillItem(t, id, ctx, here, field, true), whoName)
          }
        } else {
          // The sign-in path also gets the label array and the states it may change.
          signIn(cached, wiring, scope, t, who, status, undo, sheet, sureDelete, ctx,
            promptWhoAfterImport, id)
        }
      }

      // Kind 2, the passwords list's items, names item classes that exist nowhere: it waits in
      // LiveFillKtExternalLambda5Other.kt, and PasswordsScreen adds the items.
      else -> {}
    }
    return Unit
  }
}

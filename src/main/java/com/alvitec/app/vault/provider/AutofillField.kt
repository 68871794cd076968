/*
 * One field of an autofill form: the framework's id for the view, the slot it was sorted into,
 * and, for a selector, the texts of its options.
 */
package com.alvitec.app.vault.provider

import android.view.autofill.AutofillId
import com.alvitec.core.vault.Slot

/** A fillable view of another app's form; [options] is set only for list selectors. */
class AutofillField(val id: AutofillId, val slot: Slot, val options: List<String>?)

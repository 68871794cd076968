/*
 * Binds a FillOption to a callback as a no-argument action.
 */
package com.alvitec.app.ui.kit

private class FillOptionAction(private val opt: FillOption, private val onSelect: (FillOption) -> Unit) : () -> Unit { override fun invoke() = onSelect(opt) }

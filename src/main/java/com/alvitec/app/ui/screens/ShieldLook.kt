/*
 * The verdict the page-things shield shows: a safe page, a plain (unencrypted) one, or one that
 * failed the security check. Each look names the symbol its button draws.
 */
package com.alvitec.app.ui.screens

/** How safe the shown page looks, with the symbol of its shield button. */
enum class ShieldLook(val glyph: String) {
    Safe("gpp_good"),
    Warning("gpp_maybe"),
    Bad("gpp_bad"),
}

/*
 * Reads and writes string settings by key in the database's setting table, and keeps state flows
 * as fields for individual settings. get returns the stored value, or null when no row has the
 * key. put with a null value deletes the row; any other value goes through the generated put
 * query.
 */
package com.alvitec.core.system;

import com.alvitec.core.db.core.AlviTecDbImpl;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

/** Key-value settings kept in the database's setting table. */
public final class Settings {

    public StateFlow<Boolean> bandTabLeft;
    public StateFlow<Boolean> codesPanel;
    public MutableStateFlow<Boolean> codesValue;
    public AlviTecDbImpl db;
    public StateFlow<Boolean> directCommands;
    public StateFlow<Boolean> directNotice;
    public MutableStateFlow<Boolean> directNoticeValue;
    public MutableStateFlow<Boolean> directValue;
    public MutableStateFlow<StartIntro> introValue;
    public MutableStateFlow provider;
    public StateFlow<com.alvitec.core.browser.SearchProvider> searchProvider;
    public StateFlow<StartIntro> startIntro;
    public MutableStateFlow<Boolean> tabLeft;
    public StateFlow<Theme> theme;
    public MutableStateFlow<Theme> themeValue;
    public StateFlow<String> translateTo;
    public MutableStateFlow<String> translateValue;

    public final String get(String key) {
        // executeAsOneOrNull yields null when the key has no row, which callers see as an unset
        // setting.
        return db.getSettingsQueries().get(key).executeAsOneOrNull();
    }

    /** Stores [value] under [key]; a null value deletes the key. */
    public final void put(String key, String value) {
        if (value == null) {
            db.getSettingsQueries().unset(key);
            return;
        }
        db.getSettingsQueries().put(key, value);
    }

    /** Shows or hides the two-step code panel; stored as "codes_panel", read back as off or not. */
    public final void setCodesPanel(boolean on) {
        put("codes_panel", on ? "on" : "off");
        codesValue.setValue(on);
    }

    /** Puts the page band's tab on the left or the right; stored as "band_tab", "left" or unset. */
    public final void setBandTabLeft(boolean on) {
        put("band_tab", on ? "left" : null);
        tabLeft.setValue(on);
    }

    /** Translates pages into the language [id]; English is stored as unset, the default. */
    public final void setTranslateTo(String id) {
        put("translate_to", "en".equals(id) ? null : id);
        translateValue.setValue(id);
    }

    /** Turns direct voice commands on or off; stored as "direct_commands", read back as off or not. */
    public final void setDirectCommands(boolean on) {
        put("direct_commands", on ? "on" : "off");
        directValue.setValue(on);
    }
}

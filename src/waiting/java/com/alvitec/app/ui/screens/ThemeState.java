/*
 * Holds a theme choice, a brightness and two booleans with value equality, so two states with the
 * same four fields are equal and hash alike.
 */
package com.alvitec.app.ui.screens;

import com.alvitec.app.ui.Brightness;
import com.alvitec.app.ui.ThemeChoice;

public final class ThemeState {
    public ThemeChoice choice;
    public Brightness brightness;
    public boolean dark;
    public boolean intro;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ThemeState)) return false;
        ThemeState athat = (ThemeState) other;
        // choice and brightness are compared by reference with ==; hashCode calls methods on them,
        // so both must be non-null.
        return choice == athat.choice && brightness == athat.brightness && dark == athat.dark && intro == athat.intro;
    }

    @Override
    public int hashCode() {
        int athat = choice.hashCode();
        athat = 31 * athat + brightness.hashCode();
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        athat = 31 * athat + Boolean.hashCode(dark);
        athat = 31 * athat + Boolean.hashCode(intro);
        return athat;
    }

    @Override
    public String toString() {
        return "ThemeState(choice=" + choice + ", brightness=" + brightness + ", dark=" + dark + ", intro=" + intro + ")";
    }
}

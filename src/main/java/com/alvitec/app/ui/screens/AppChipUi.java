/*
 * Pairs a package name with a label and compares chips by both strings, so equal chips also hash
 * alike.
 */
package com.alvitec.app.ui.screens;

/** An app chip: the app's package name and its label. */
public final class AppChipUi {
    public String pkg;
    public String name;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppChipUi)) return false;
        AppChipUi that = (AppChipUi) other;
        // Both fields must be non-null, since equals and hashCode call methods on them directly.
        return pkg.equals(that.pkg) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        int result = pkg.hashCode();
        result = 31 * result + name.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AppChipUi(pkg=" + pkg + ", name=" + name + ")";
    }
}

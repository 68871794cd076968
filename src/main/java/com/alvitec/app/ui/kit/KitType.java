/*
 * Defines the shared text styles as static constants built once when the class loads, so every
 * reader gets the same TextStyle instance. Most go through ColumnsKt.sans_C3pnCVY with two sizes
 * and a weight; Written and Value build a TextStyle directly with a serif family taken from
 * ColumnsKt.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;

import androidx.compose.ui.unit.TextUnitKt;

public abstract class KitType {
    /**
     * Word and RowTitle pass identical arguments (14, 18, 500), as do Menu and ListTitle (15, 20,
     * 400), so changing one style of a pair leaves the other as it was.
     */
    public static final TextStyle Word = ColumnsKt.sans_C3pnCVY(TextUnitKt.getSp(14), TextUnitKt.getSp(18), 500);
    /**
     * Same constructor shape as Value: Written uses 15, 20, weight 500 and ColumnsKt.SerifText,
     * while Value uses 28, 34, 600 and SerifDisplay.
     */
    public static final TextStyle Written = ColumnsKt.serifStyle(15f, 20f, 500, ColumnsKt.SerifText);
    public static final TextStyle Question = ColumnsKt.sans_C3pnCVY(TextUnitKt.getSp(14), TextUnitKt.getSp(20), 400);
    public static final TextStyle Body = ColumnsKt.sans_C3pnCVY(TextUnitKt.getSp(15), TextUnitKt.getSp(22), 400);
    public static final TextStyle Field = ColumnsKt.sans_C3pnCVY(TextUnitKt.getSp(17), TextUnitKt.getSp(24), 400);
    public static final TextStyle Menu = ColumnsKt.sans_C3pnCVY(TextUnitKt.getSp(15), TextUnitKt.getSp(20), 400);
    public static final TextStyle RowTitle = ColumnsKt.sans_C3pnCVY(TextUnitKt.getSp(14), TextUnitKt.getSp(18), 500);
    public static final TextStyle ListTitle = ColumnsKt.sans_C3pnCVY(TextUnitKt.getSp(15), TextUnitKt.getSp(20), 400);
    public static final TextStyle Value = ColumnsKt.serifStyle(28f, 34f, 600, ColumnsKt.SerifDisplay);
    /**
     * Second and SecondMedium differ only in weight, 400 against 500, and are the only styles
     * given a fractional size.
     */
    public static final TextStyle Second = ColumnsKt.sans_C3pnCVY(TextUnitKt.getSp(12.5), TextUnitKt.getSp(16), 400);
    public static final TextStyle SecondMedium = ColumnsKt.sans_C3pnCVY(TextUnitKt.getSp(12.5), TextUnitKt.getSp(16), 500);

    /**
     * Returns the Value constant itself, not a copy.
     */
    public static TextStyle getValue() {
        return Value;
    }
}

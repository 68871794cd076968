/*
 * The shell sheet's resting stops and the layers it shows. ShellSheetState moves between the
 * stops and keeps the layer in step: Things shows the page's things list, Full the AlviTec sheet
 * (or both, when the things list was up as it rose).
 */
package com.alvitec.app.ui.kit

/** Where the shell sheet rests, from lowest to highest. */
enum class SheetStop {
    /** Hidden below the screen. */
    Closed,

    /** Risen by the height of the things list. */
    Things,

    /** At the full top. */
    Full,
}

/** Which layers the shell sheet shows. */
enum class SheetLayer {
    /** Nothing: the sheet is closed. */
    None,

    /** The AlviTec sheet alone. */
    AlviTec,

    /** The page's things list alone. */
    Things,

    /** The AlviTec sheet over the things list. */
    Both,
}

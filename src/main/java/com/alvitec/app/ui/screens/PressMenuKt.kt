/*
 * Holds a fixed set of composable lambda instances for the press menu screen, each exposed as a
 * top-level value that other code reads directly. Every field is built once, when the PressMenuKt
 * class is initialized, by passing composableLambdaInstance a numeric key, a false tracked flag
 * and a wrapper object whose integer argument selects the body it runs. The kit's RowsComposableLambda
 * and surfacesBody supply the bodies (six more fields, whose bodies no file holds, are in PressMenuKtExternal.kt), and within this file each class and index pair appears only once, so no two
 * fields share a body. The fields hold no mutable state and need no call order beyond class
 * initialization. The file is one part of the PressMenuKt class with PressMenu.kt, so its fields
 * are read through their getters.
 */
@file:JvmMultifileClass
@file:JvmName("PressMenuKt")

package com.alvitec.app.ui.screens

import androidx.compose.runtime.internal.composableLambdaInstance
import com.alvitec.app.ui.kit.RowsComposableLambda

// Composable lambda singletons for the press menu screen. Each one wraps a shared
// lambda, picked by its index, under a fixed composition key.

val `_lambda$_649236081` =
    composableLambdaInstance(
        -649236081,
        false,
        RowsComposableLambda(7),
    )

/**
 * Field names mirror their keys: an underscore before lambda and before the digits stands for a
 * minus sign, so this field carries key -473568300 and lambda$1464194794 below carries 1464194794.
 */
val `_lambda$_473568300` =
    composableLambdaInstance(
        -473568300,
        false,
        surfacesBody(3),
    )

/**
 * The key lets Compose tell this lambda's group apart from the others, so it must stay distinct
 * from every key in this file. All keys shown here are different.
 */
val `lambda$1464194794` =
    composableLambdaInstance(
        1464194794,
        false,
        RowsComposableLambda(8),
    )

/**
 * With tracked set to false, the instance records no readers to invalidate if its block is
 * replaced. Here the block is passed once at initialization, and the val is never reassigned.
 */
val `lambda$1024329090` =
    composableLambdaInstance(
        1024329090,
        false,
        surfacesBody(4),
    )

val `_lambda$_1771482327` =
    composableLambdaInstance(
        -1771482327,
        false,
        RowsComposableLambda(9),
    )

val `_lambda$_1408166334` =
    composableLambdaInstance(
        -1408166334,
        false,
        surfacesBody(5),
    )

/**
 * Index 10 picks one body from the wrapper's shared set. Changing it silently changes what this
 * instance runs, because nothing else ties a field to its body.
 */
val `lambda$1319614315` =
    composableLambdaInstance(
        1319614315,
        false,
        RowsComposableLambda(10),
    )

val `_lambda$_885301496` =
    composableLambdaInstance(
        -885301496,
        false,
        surfacesBody(6),
    )

val `_lambda$_1834807821` =
    composableLambdaInstance(
        -1834807821,
        false,
        RowsComposableLambda(11),
    )

val `lambda$2098216668` =
    composableLambdaInstance(
        2098216668,
        false,
        RowsComposableLambda(12),
    )

val `lambda$1928042540` =
    composableLambdaInstance(
        1928042540,
        false,
        RowsComposableLambda(13),
    )

val `lambda$275366911` =
    composableLambdaInstance(
        275366911,
        false,
        RowsComposableLambda(14),
    )

val `lambda$270921738` =
    composableLambdaInstance(
        270921738,
        false,
        RowsComposableLambda(15),
    )

val `_lambda$_1294159332` =
    composableLambdaInstance(
        -1294159332,
        false,
        RowsComposableLambda(16),
    )

val `lambda$1425591541` =
    composableLambdaInstance(
        1425591541,
        false,
        surfacesBody(7),
    )

val `lambda$150195048` =
    composableLambdaInstance(
        150195048,
        false,
        RowsComposableLambda(17),
    )

val `lambda$1164098095` =
    composableLambdaInstance(
        1164098095,
        false,
        surfacesBody(8),
    )

val `lambda$959830950` =
    composableLambdaInstance(
        959830950,
        false,
        surfacesBody(9),
    )

val `lambda$1909118951` =
    composableLambdaInstance(
        1909118951,
        false,
        surfacesBody(10),
    )

val `_lambda$_1930117124` =
    composableLambdaInstance(
        -1930117124,
        false,
        RowsComposableLambda(18),
    )

val `_lambda$_128951506` =
    composableLambdaInstance(
        -128951506,
        false,
        RowsComposableLambda(19),
    )

val `lambda$167885727` =
    composableLambdaInstance(
        167885727,
        false,
        RowsComposableLambda(20),
    )

val `lambda$1870883500` =
    composableLambdaInstance(
        1870883500,
        false,
        RowsComposableLambda(21),
    )

val `lambda$1135014984` =
    composableLambdaInstance(
        1135014984,
        false,
        surfacesBody(11),
    )

val `_lambda$_172292016` =
    composableLambdaInstance(
        -172292016,
        false,
        surfacesBody(12),
    )

val `_lambda$_1767207370` =
    composableLambdaInstance(
        -1767207370,
        false,
        RowsComposableLambda(22),
    )

val `_lambda$_432064681` =
    composableLambdaInstance(
        -432064681,
        false,
        surfacesBody(13),
    )

/**
 * The SurfacesKt index jumps here from 13 to 21. Indices 14 to 20 are assigned further down, out
 * of declaration order.
 */
val `lambda$1284685326` =
    composableLambdaInstance(
        1284685326,
        false,
        surfacesBody(21),
    )

val `lambda$1335370319` =
    composableLambdaInstance(
        1335370319,
        false,
        surfacesBody(22),
    )

/**
 * Rows indices also break order here: 27 appears before 28 and 29, and 23 to 26 are assigned later
 * in the file.
 */
val `_lambda$_358518418` =
    composableLambdaInstance(
        -358518418,
        false,
        RowsComposableLambda(27),
    )

val `lambda$1014690683` =
    composableLambdaInstance(
        1014690683,
        false,
        surfacesBody(23),
    )

val `lambda$1354852497` =
    composableLambdaInstance(
        1354852497,
        false,
        RowsComposableLambda(28),
    )

val `lambda$134468953` =
    composableLambdaInstance(
        134468953,
        false,
        surfacesBody(24),
    )

val `lambda$208015216` =
    composableLambdaInstance(
        208015216,
        false,
        RowsComposableLambda(29),
    )

val `lambda$701002587` =
    composableLambdaInstance(
        701002587,
        false,
        surfacesBody(25),
    )

val `_lambda$_1163214244` =
    composableLambdaInstance(
        -1163214244,
        false,
        surfacesBody(20),
    )

val `lambda$553535763` =
    composableLambdaInstance(
        553535763,
        false,
        surfacesBody(26),
    )

val `lambda$604220756` =
    composableLambdaInstance(
        604220756,
        false,
        surfacesBody(27),
    )

val `lambda$654905749` =
    composableLambdaInstance(
        654905749,
        false,
        surfacesBody(28),
    )

val `lambda$705590742` =
    composableLambdaInstance(
        705590742,
        false,
        surfacesBody(29),
    )

val `_lambda$_1797226154` =
    composableLambdaInstance(
        -1797226154,
        false,
        RowsComposableLambda(23),
    )

/**
 * The SurfacesKt sequence resumes at 14. Counting the earlier entries, each index from 3 to 29 is
 * then used exactly once for that class in this file.
 */
val `_lambda$_531058357` =
    composableLambdaInstance(
        -531058357,
        false,
        surfacesBody(14),
    )

val `lambda$370009578` =
    composableLambdaInstance(
        370009578,
        false,
        surfacesBody(15),
    )

val `lambda$1644221909` =
    composableLambdaInstance(
        1644221909,
        false,
        surfacesBody(16),
    )

val `_lambda$_570514367` =
    composableLambdaInstance(
        -570514367,
        false,
        RowsComposableLambda(24),
    )

val `lambda$1035473250` =
    composableLambdaInstance(
        1035473250,
        false,
        surfacesBody(17),
    )

val `_lambda$_1747176423` =
    composableLambdaInstance(
        -1747176423,
        false,
        surfacesBody(18),
    )

val `_lambda$_1483352353` =
    composableLambdaInstance(
        -1483352353,
        false,
        surfacesBody(19),
    )

val `_lambda$_922383743` =
    composableLambdaInstance(
        -922383743,
        false,
        RowsComposableLambda(25),
    )

/**
 * Index 26 completes the rows set, so every index from 7 to 29 is used once for that class here.
 * Reusing one would give two fields the same body.
 */
val `lambda$660043193` =
    composableLambdaInstance(
        660043193,
        false,
        RowsComposableLambda(26),
    )

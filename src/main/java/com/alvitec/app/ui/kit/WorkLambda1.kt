/*
 * Acts as a one-argument function whose result depends on classId. Most cases do nothing and
 * return Unit. Others set an accessibility description on a semantics receiver, divide an Int,
 * read an item id, or return a changed copy of a VideoRun.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.alvitec.app.video.VideoRun
import com.alvitec.core.vault.ItemMeta

/**
 * Any classId outside 0 to 28 falls to the last branch, which expects a VideoRun.
 */
class WorkLambda1(
  private val classId: Int,
) : (Any?) -> Any? {
  override operator fun invoke(p1: Any?): Any? = when (classId) {
    0 -> Unit

    1 -> Unit

    2 -> Unit

    3 -> {
      (p1 as SemanticsPropertyReceiver).contentDescription = "Close"
      Unit
    }

    4 -> Unit

    // Integer division truncates toward zero: 10 gives 3 and -7 gives -2.
    5 -> (p1 as Int) / 3

    6 -> {
      (p1 as SemanticsPropertyReceiver).contentDescription = "Close"
      Unit
    }

    7 -> Unit

    8 -> Unit

    9 -> Unit

    10 -> Unit

    11 -> {
      (p1 as SemanticsPropertyReceiver).contentDescription = "Remove field"
      Unit
    }

    12 -> Unit

    13 -> Unit

    14 -> Unit

    15 -> Unit

    16 -> Unit

    17 -> Unit

    18 -> Unit

    19 -> Unit

    20 -> Unit

    21 -> Unit

    22 -> Unit

    23 -> Unit

    24 -> Unit

    25 -> Unit

    26 -> {
      (p1 as SemanticsPropertyReceiver).contentDescription = "Always translate this language"
      Unit
    }

    27 -> (p1 as ItemMeta).id

    // copy changes only the named field and keeps the others.
    28 -> (p1 as VideoRun).copy(failure = "Downloading videos works on TikTok, Instagram and X")

    else -> (p1 as VideoRun).copy(saved = null)
  }
}

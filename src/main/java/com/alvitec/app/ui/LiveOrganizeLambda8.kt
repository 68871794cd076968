/*
 * Each instance casts its two arguments by classId, packs them with organize into a fresh choice
 * (one change or a group on or off, a code or password pick, or a whole round) and passes that to
 * organize.choose for key. The casts are unchecked, so an argument of the wrong type throws
 * ClassCastException.
 */
package com.alvitec.app.ui

import com.alvitec.core.trails.Organize
import com.alvitec.core.trails.OrganizeLambda0
import com.alvitec.core.trails.OrganizeLambda1
import com.alvitec.core.trails.OrganizeLambda2
import com.alvitec.core.trails.OrganizeGroupLambda
import com.alvitec.core.trails.OrganizePasswordLambda
import com.alvitec.core.vault.Round

// Hands one of several two-argument choices to Organize.choose, picked by classId.
class LiveOrganizeLambda8(val classId: Int) : (Any?, Any?) -> Unit {
  lateinit var organize: Organize
  lateinit var key: String
  
  override fun invoke(p1: Any?, p2: Any?) {
    when (classId) {
      0 -> {
        val text = p1 as String
        val flag = p2 as Boolean
        // Branch 0 turns one change on or off; branch 1 does so for a whole group.
        val lambda = OrganizeLambda1(organize, text, flag)
        organize.choose(key, lambda)
      }
      1 -> {
        // Only this branch accepts a null text; branch 0 requires a non-null String.
        val text = p1 as String?
        val flag = p2 as Boolean
        val lambda = OrganizeGroupLambda(organize, flag, text.orEmpty())
        organize.choose(key, lambda)
      }
      2 -> {
        val first = p1 as String
        val second = p2 as String
        val lambda = OrganizeLambda2(organize, first, second)
        organize.choose(key, lambda)
      }
      3 -> {
        val first = p1 as String
        val second = p2 as String
        val lambda = OrganizePasswordLambda(organize, first, second)
        organize.choose(key, lambda)
      }
      else -> {
        val round = p1 as Round
        val flag = p2 as Boolean
        // Here the Round comes first and the flag second, unlike the text-first branches.
        val lambda = OrganizeLambda0(round, organize, flag)
        organize.choose(key, lambda)
      }
    }
  }
}

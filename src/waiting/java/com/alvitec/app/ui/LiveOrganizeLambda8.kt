/*
 * Each instance casts its two arguments by classId, packs them with organize into a fresh
 * OrganizeLambda0, 1 or 2 whose own classId picks its variant, and passes that to organize.choose
 * for key. The casts are unchecked, so an argument of the wrong type throws ClassCastException.
 */
package com.alvitec.app.ui

import com.alvitec.core.trails.Organize
import com.alvitec.core.trails.OrganizeLambda0
import com.alvitec.core.trails.OrganizeLambda1
import com.alvitec.core.trails.OrganizeLambda2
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
        // Branches 0 and 1 differ only in whether text may be null and in the variant number given
        // to OrganizeLambda1.
        val lambda = OrganizeLambda1(0)
        lambda.flag = flag
        lambda.text = text
        lambda.organize = organize
        organize.choose(key, lambda)
      }
      1 -> {
        // Only this branch accepts a null text; branch 0 requires a non-null String.
        val text = p1 as String?
        val flag = p2 as Boolean
        val lambda = OrganizeLambda1(1)
        lambda.organize = organize
        lambda.flag = flag
        lambda.text = text
        organize.choose(key, lambda)
      }
      2 -> {
        val first = p1 as String
        val second = p2 as String
        val lambda = OrganizeLambda2(0)
        lambda.organize = organize
        lambda.first = first
        lambda.second = second
        organize.choose(key, lambda)
      }
      3 -> {
        val first = p1 as String
        val second = p2 as String
        val lambda = OrganizeLambda2(1)
        lambda.organize = organize
        lambda.first = first
        lambda.second = second
        organize.choose(key, lambda)
      }
      else -> {
        val round = p1 as Round
        val flag = p2 as Boolean
        // Here the Round comes first and the flag second, unlike the text-first branches.
        val lambda = OrganizeLambda0(0)
        lambda.round = round
        lambda.organize = organize
        lambda.flag = flag
        organize.choose(key, lambda)
      }
    }
  }
}

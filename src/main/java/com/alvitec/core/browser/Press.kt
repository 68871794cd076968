/*
 * Scores how well a control's text matches a press target after both are reduced to lowercase
 * words; PRESSABLE lists the roles that may be pressed, and pressTarget picks the best control.
 */
package com.alvitec.core.browser

// Roles of controls that can be pressed.
val PRESSABLE =
  setOf(
    "button",
    "link",
    "checkbox",
    "switch",
    "radio",
    "tab",
    "menuitem",
    "menuitemcheckbox",
    "menuitemradio",
    "option",
    "treeitem",
  )

// How well a control's text matches the target: 3 for an exact match, 2 when
// it starts with the target, 1 when it holds every required word (a trailing
// "s" on longer words is ignored), null otherwise.
internal fun pressTargetScore(
  target: String,
  requiredWords: ArrayList<String>,
  text: String,
): Int? {
  // Only the control text is normalized here, so target must already be in words() form for the
  // exact and prefix checks to match.
  val name = words(text)
  if (name == target) return 3
  if (name.startsWith("$target ")) return 2

  // Example: "Saves" becomes "save", while "bus" keeps its "s" because it has only three letters.
  val stemmed = name.split(' ').map { if (it.length > 3) it.removeSuffix("s") else it }
  // An empty requiredWords list makes every text score 1.
  return if (requiredWords.all { it in stemmed }) 1 else null
}

/**
 * Example: "Sign-In, now!" becomes "sign in now".
 */
fun words(text: String): String = text.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

/**
 * The pressable control in [frames] whose text best matches [name], first in page order among
 * equals, and whether its frame holds a secret field, which refuses the press. With [linksOnly]
 * only links count.
 */
internal fun pressTarget(frames: List<FrameSnapshot>, name: String, linksOnly: Boolean): Pair<Target?, Boolean> {
  val target = words(name)
  val required = ArrayList(target.split(' ').filter { it.isNotEmpty() }.map { if (it.length > 3) it.removeSuffix("s") else it })
  var best: Pair<FrameSnapshot, Node>? = null
  var bestScore = 0
  for (frame in frames) for (node in frame.nodes) {
    if (node.id == null || node.role !in PRESSABLE || linksOnly && node.role != "link") continue
    val score = pressTargetScore(target, required, node.text ?: node.name) ?: continue
    if (score > bestScore) {
      best = frame to node
      bestScore = score
    }
  }
  val (frame, node) = best ?: return null to false
  return Target(frame = frame.frame, id = node.id!!, role = node.role, name = node.name) to frame.nodes.any { it.secret }
}

/*
 * Each instance dispatches on classId to one action for the Organize session under key: 0 removes
 * and cancels its job, 1 hands saved words to turn, and any other value advances the review round.
 * Both organize and key are lateinit and must be set before invoke, or it throws.
 */
package com.alvitec.app.ui

import com.alvitec.core.trails.Organize
import com.alvitec.core.vault.Round
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Runs one of several no-argument Organize callbacks, picked by classId.
class LiveOrganizeLambda1(val classId: Int) : () -> Unit {
  lateinit var organize: Organize
  lateinit var key: String
  
  override fun invoke() {
    when (classId) {
      0 -> {
        // Removing before cancelling means a repeated call finds no entry and does nothing.
        val job = organize.jobs.remove(key)
        if (job != null) {
          job.cancel()
        }
      }
      1 -> {
        val saved = organize.work(key)
        if (saved != null) {
          organize.turn(key, saved.words)
        }
      }
      else -> {
        // Skips the whole step while an apply for key is already marked in flight.
        if (key !in organize.applyingNow.value) {
          val st = organize.work(key)
          if (st != null) {
            val re = organize.review(key)
            val round = re?.round
            if (round == Round.You) {
              val app = organize.vault
              var id = st.you
              // Falls back to vault.own() when the saved state names no one; with neither, nothing
              // happens.
              if (id == null) {
                id = app.own()
                if (id == null) return
              }
              app.setOwn(id)
              app.item(id)?.let {
                organize.next(key, st.copy(done = st.done + Round.You), Round.You,
                  "\u201c" + it.title + "\u201d is you \u00b7 words like \u201center my email\u201d fill from it"
                )
              }
            } else if (!organize.runs.value.containsKey(key)) {
              val proposal = st.proposal
              if (proposal != null) {
                if (round == null) organize.finish(key, st, null) else {
                  // Marking key before launching lets the guard above reject a repeat call while
                  // the launched apply is pending.
                  organize.applyingNow.update { it + key }
                  organize.scope.launch { organize.doApply(key, st, proposal, round) }
                }
              }
            }
          }
        }
      }
    }
  }
}

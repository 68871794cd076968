/*
 * Immutable value for one task row with nineteen fields. Equality, hashing and printing are
 * defined over every field, in declaration order. Only running, summary and follow_up may be null,
 * and each of the three compares equal to another null and adds 0 to the hash. Any two instances
 * with matching columns are interchangeable as map keys or set members.
 */
package com.alvitec.core.db

/**
 * @property id The id of the Task.
 * @property title The title of the Task.
 * @property agent The agent of the Task.
 * @property feature The feature of the Task.
 * @property input The input of the Task.
 * @property state The state of the Task.
 * @property calls The calls of the Task.
 * @property results The results of the Task.
 * @property running The running of the Task.
 * @property tabs The tabs of the Task.
 * @property turns The turns of the Task.
 * @property said The said of the Task.
 * @property base The base of the Task.
 * @property summary The summary of the Task.
 * @property started The started of the Task.
 * @property updated The updated of the Task.
 */
class Task(
  val id: String,
  val title: String,
  val agent: String,
  val feature: String,
  val input: String,
  val state: String,
  val calls: String,
  val results: String,
  val running: String?,
  val tabs: String,
  val turns: Long,
  val said: String,
  val base: Long,
  val summary: String?,
  val steps: String,
  val run_started: Long,
  val follow_up: String?,
  val started: Long,
  val updated: Long
) {
  /**
   * Returns true for the same instance and false for any non-Task. It then compares all nineteen
   * fields from id to updated and returns false at the first difference. Every field counts,
   * including the timestamps, so one copy with a newer updated value is not equal to an older copy
   * of the same task.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Task) return false
    if (id != other.id) return false
    if (title != other.title) return false
    if (agent != other.agent) return false
    if (feature != other.feature) return false
    if (input != other.input) return false
    if (state != other.state) return false
    if (calls != other.calls) return false
    if (results != other.results) return false
    if (running != other.running) return false
    if (tabs != other.tabs) return false
    if (turns != other.turns) return false
    if (said != other.said) return false
    if (base != other.base) return false
    if (summary != other.summary) return false
    if (steps != other.steps) return false
    if (run_started != other.run_started) return false
    if (follow_up != other.follow_up) return false
    if (started != other.started) return false
    if (updated != other.updated) return false
    return true
  }

  /**
   * Starts from id's hash and, for each later field, multiplies by 31 and adds that field's hash,
   * with Int overflow wrapping. For the Long fields turns, base, run_started, started and updated,
   * a small non-negative value hashes to itself, so turns = 2 adds 2 at its step. Null running,
   * summary or follow_up add 0.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + title.hashCode()
    result = 31 * result + agent.hashCode()
    result = 31 * result + feature.hashCode()
    result = 31 * result + input.hashCode()
    result = 31 * result + state.hashCode()
    result = 31 * result + calls.hashCode()
    result = 31 * result + results.hashCode()
    result = 31 * result + (running?.hashCode() ?: 0)
    result = 31 * result + tabs.hashCode()
    result = 31 * result + turns.hashCode()
    result = 31 * result + said.hashCode()
    result = 31 * result + base.hashCode()
    result = 31 * result + (summary?.hashCode() ?: 0)
    result = 31 * result + steps.hashCode()
    result = 31 * result + run_started.hashCode()
    result = 31 * result + (follow_up?.hashCode() ?: 0)
    result = 31 * result + started.hashCode()
    result = 31 * result + updated.hashCode()
    return result
  }

  /**
   * Prints all nineteen fields with no truncation, so large values such as calls, results or said
   * appear whole.
   */
  override fun toString(): String =
    "Task(id=$id, title=$title, agent=$agent, feature=$feature, input=$input, " +
      "state=$state, calls=$calls, results=$results, running=$running, tabs=$tabs, " +
      "turns=$turns, said=$said, base=$base, summary=$summary, steps=$steps, " +
      "run_started=$run_started, follow_up=$follow_up, started=$started, updated=$updated)"
}

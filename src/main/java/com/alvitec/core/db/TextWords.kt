/*
 * Holds one nullable words string; equality, hashing and printing all depend on it alone.
 */
package com.alvitec.core.db

class TextWords(
  val words: String?
) {
  /**
   * Two instances whose words are both null are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TextWords) return false
    if (words != other.words) return false
    return true
  }

  /**
   * A null words value yields 0.
   */
  override fun hashCode(): Int {
    return words?.hashCode() ?: 0
  }

  /**
   * A null value prints as "words=null".
   */
  override fun toString(): String = "TextWords(words=$words)"
}

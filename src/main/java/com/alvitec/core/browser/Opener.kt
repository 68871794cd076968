/*
 * Who opened a tab: the person, or an agent task.
 */
package com.alvitec.core.browser

/** Who opened a tab. */
enum class Opener { User, Agent }

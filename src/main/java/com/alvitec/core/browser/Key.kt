/*
 * The keys an agent may press on a page.
 */
package com.alvitec.core.browser

/** A key an agent can press; Back deletes a character. */
enum class Key { Enter, Tab, Escape, Back, Up, Down }

/*
 * Empty marker interface; it declares no members for implementers to supply.
 */
package com.alvitec.core.shell;

public interface WrittenPort {}

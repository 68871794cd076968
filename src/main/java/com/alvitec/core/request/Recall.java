/*
 * Declares no members; it serves only as a common type for its implementers.
 */
package com.alvitec.core.request;

public interface Recall {}

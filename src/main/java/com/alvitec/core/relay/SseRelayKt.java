/*
 * Shared patterns limiting codes and field strings to fixed character sets and lengths.
 */
package com.alvitec.core.relay;

import kotlin.text.Regex;

public abstract class SseRelayKt {
    public static final Regex CODE = new Regex("[a-z_]{1,40}");
    public static final Regex FIELD = new Regex("[A-Za-z0-9_.*\\[\\]]{1,200}");
}

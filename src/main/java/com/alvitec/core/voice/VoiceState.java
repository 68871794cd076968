package com.alvitec.core.voice;

/** The voice layer's lifecycle states. */
public interface VoiceState {}

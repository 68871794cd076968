package com.alvitec.app.voice;

/** Where the speech model stands: waiting, downloading, or ready. */
public interface ModelStatus {}

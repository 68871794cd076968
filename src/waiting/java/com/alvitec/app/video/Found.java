package com.alvitec.app.video;

/** What a video source found. */
public interface Found {}

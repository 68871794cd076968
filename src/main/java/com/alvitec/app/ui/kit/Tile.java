package com.alvitec.app.ui.kit;

// A tile's surface style: Clear, Bleed, or Filled with a color.
public interface Tile {}

package com.alvitec.app

/** Wall-clock time source handed to the sheet. */
internal object SheetClock : () -> Long by System::currentTimeMillis

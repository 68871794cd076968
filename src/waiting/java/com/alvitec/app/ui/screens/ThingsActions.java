/*
 * Bundles the screen's action callbacks into one holder, built in a single constructor call with
 * final fields. Bit n of defaults matches the nth constructor argument, so defaults 0x41 (bits 0
 * and 6) replaces onCopyAddress and onDesktop with default handlers and keeps every other argument
 * as passed. The bits for onShare, onPrint, onTextSize and onBack (0x8, 0x10, 0x20, 0x4000) are
 * never tested, so those arguments are always stored as given.
 */
package com.alvitec.app.ui.screens;

import androidx.compose.material3.RippleKt$$ExternalSyntheticLambda0;

import com.alvitec.app.ui.LiveThingsKt$$ExternalSyntheticLambda24;
import com.alvitec.app.ui.kit.WorkKt$$ExternalSyntheticLambda1;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * One handler per action. Each bit set in {@code defaults} swaps the matching argument for a
 * default handler; onShare, onPrint, onTextSize, onBack, onClose and onAlviTec have none.
 */
public final class ThingsActions {
    public final Function0 onAlviTec;

    public final Function0 onCopyAddress;

    public final Function1 onTyped;

    public final Function1 onGo;

    public final Function0 onShare;

    public final Function0 onPrint;

    public final Function1 onTextSize;

    public final Function0 onDesktop;

    public final Function0 onCopyLink;

    public final Function0 onHomeScreen;

    public final Function0 onVideo;

    public final Function0 onTranslate;

    public final Function0 onAlways;

    public final Function1 onLanguage;

    public final Function1 onSource;

    public final Function0 onBack;

    public final Function0 onForward;

    public final Function0 onReload;

    public final Function0 onClose;

    public ThingsActions(Function0 onCopyAddress, Function1 onTyped, Function1 onGo,
            Function0 onShare, Function0 onPrint, Function1 onTextSize,
            Function0 onDesktop, Function0 onCopyLink, Function0 onHomeScreen,
            LiveThingsKt$$ExternalSyntheticLambda24 onVideo, Function0 onTranslate, Function0 onAlways,
            Function1 onLanguage, Function1 onSource, Function0 onBack,
            LiveThingsKt$$ExternalSyntheticLambda24 onForward, LiveThingsKt$$ExternalSyntheticLambda24 onReload,
            Function0 onClose, Function0 onAlviTec, int defaults) {
        // The null check runs before any field is set, so a null onAlviTec throws
        // NullPointerException; no other argument is checked here.
        onAlviTec.getClass();
        this.onAlviTec = onAlviTec;
        // Every no-argument default is built the same way with argument 2, so those defaults all
        // behave alike.
        this.onCopyAddress = (defaults & 0x1) != 0 ? new RippleKt$$ExternalSyntheticLambda0(2) : onCopyAddress;
        // The one-argument defaults each get their own argument (24 for onTyped, 25 for onGo, 22
        // for onLanguage, 23 for onSource), so they are not interchangeable.
        this.onTyped = (defaults & 0x2) != 0 ? new WorkKt$$ExternalSyntheticLambda1(24) : onTyped;
        this.onGo = (defaults & 0x4) != 0 ? new WorkKt$$ExternalSyntheticLambda1(25) : onGo;
        this.onShare = onShare;
        this.onPrint = onPrint;
        this.onTextSize = onTextSize;
        this.onDesktop = (defaults & 0x40) != 0 ? new RippleKt$$ExternalSyntheticLambda0(2) : onDesktop;
        this.onCopyLink = (defaults & 0x80) != 0 ? new RippleKt$$ExternalSyntheticLambda0(2) : onCopyLink;
        this.onHomeScreen = (defaults & 0x100) != 0 ? new RippleKt$$ExternalSyntheticLambda0(2) : onHomeScreen;
        // onVideo, onForward and onReload take a narrower parameter type than their Function0
        // fields, so callers can't hand in an arbitrary Function0 for them.
        this.onVideo = (defaults & 0x200) != 0 ? new RippleKt$$ExternalSyntheticLambda0(2) : onVideo;
        this.onTranslate = (defaults & 0x400) != 0 ? new RippleKt$$ExternalSyntheticLambda0(2) : onTranslate;
        this.onAlways = (defaults & 0x800) != 0 ? new RippleKt$$ExternalSyntheticLambda0(2) : onAlways;
        this.onLanguage = (defaults & 0x1000) != 0 ? new WorkKt$$ExternalSyntheticLambda1(22) : onLanguage;
        this.onSource = (defaults & 0x2000) != 0 ? new WorkKt$$ExternalSyntheticLambda1(23) : onSource;
        this.onBack = onBack;
        this.onForward = (defaults & 0x8000) != 0 ? new RippleKt$$ExternalSyntheticLambda0(2) : onForward;
        this.onReload = (defaults & 0x10000) != 0 ? new RippleKt$$ExternalSyntheticLambda0(2) : onReload;
        this.onClose = onClose;
    }
}

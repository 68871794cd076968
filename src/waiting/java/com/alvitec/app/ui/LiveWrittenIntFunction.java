/*
 * Applies the single int field to one argument, chosen by kind. It can set a WebView's text zoom,
 * feed a focus call on a FocusTargetNode, or serve as a size threshold for an IconLink.
 */
package com.alvitec.app.ui;

import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.compose.ui.focus.FocusTargetNode;

import com.alvitec.core.browser.IconLink;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LiveWrittenIntFunction implements Function1 {
    public int textZoom;
    public final int kind;

    public LiveWrittenIntFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(final Object p1) {
        switch (kind) {
            case 0:
                WebView nativeviewP1 = (WebView) p1;
                WebSettings settings = nativeviewP1.getSettings();
                settings.setTextZoom(textZoom);
                return Unit.INSTANCE;
            case 1:
                FocusTargetNode p1F = (FocusTargetNode) p1;
                return p1F.requestFocus_3ESFkO8(textZoom);
            // Kinds 1, 2, 4 and 5 make the same request call; only kind 3 uses assignFocus.
            case 2:
                FocusTargetNode p1F1 = (FocusTargetNode) p1;
                return p1F1.requestFocus_3ESFkO8(textZoom);
            case 3:
                FocusTargetNode p1F2 = (FocusTargetNode) p1;
                return p1F2.assignFocus_3ESFkO8(textZoom);
            case 4:
                FocusTargetNode p1F3 = (FocusTargetNode) p1;

                return p1F3.requestFocus_3ESFkO8(textZoom);
            case 5:
                FocusTargetNode p1F4 = (FocusTargetNode) p1;

                return p1F4.requestFocus_3ESFkO8(textZoom);
            case 6:
                IconLink r = (IconLink) p1;
                int compare = r.size;
                // Ranks a link by size: at or above the threshold gives 0, below it but positive
                // gives 1, and zero or negative gives 2. With a threshold of 32, sizes 48, 16 and
                // 0 give 0, 1 and 2.
                return compare >= textZoom ? 0 : compare > 0 ? 1 : 2;
            default:
                IconLink r1 = (IconLink) p1;
                int n1 = r1.size;
                // Sizes below the threshold come back negated, so 16 under a threshold of 32 gives
                // -16.
                return n1 >= textZoom ? n1 : -n1;
        }
    }

}

/*
 * Replays four different composable calls from one captured set (an Object, a boolean, another
 * Object and an int flag word), chosen by $r8$classId. Because f$0 and f$2 are untyped, each case
 * casts them to what its target expects, so the creator must fill them to match the id or invoke
 * throws ClassCastException. Every case reads the GapComposer from the first argument, ORs 1 into
 * f$3 and returns Unit.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.foundation.text.selection.SimpleLayoutKt;
import androidx.compose.foundation.text.selection.TextFieldSelectionManager;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.style.ResolvedTextDirection;

import com.alvitec.app.ui.screens.PressMenuKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class PageBarKt$$ExternalSyntheticLambda3 implements Function2 {
    /**
     * 0 calls Kit.MarkButton, 1 calls SimpleLayoutKt.SelectionHandleIcon, 2 calls
     * SimpleLayoutKt.TextFieldSelectionHandle, and any other value calls PressMenuKt.SheetButton.
     */
    public final /* synthetic */ int $r8$classId;
    public /* synthetic */ Object f$0;
    public /* synthetic */ boolean f$1;
    public /* synthetic */ Object f$2;
    public /* synthetic */ int f$3;

    public /* synthetic */ PageBarKt$$ExternalSyntheticLambda3(int i) {
        this.$r8$classId = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.$r8$classId) {
            case 0:
                // Case 0: f$0 must be a KitInk and f$2 a Function0.
                KitInk kitInk = (KitInk) this.f$0;
                boolean z = this.f$1;
                Function0 function0 = (Function0) this.f$2;
                int i = this.f$3;
                GapComposer gapComposer = (GapComposer) obj;
                // With a captured f$3 of 6, the value passed is updateChangedFlags(7).
                Kit.MarkButton(kitInk, z, function0, gapComposer, Updater.updateChangedFlags(i | 1));
                return Unit.INSTANCE;
            case 1:
                // Case 1: f$0 is a Modifier and f$2 a Function0; in this call the flags come first
                // and the boolean comes last.
                Modifier modifier = (Modifier) this.f$0;
                Function0 function02 = (Function0) this.f$2;
                boolean z2 = this.f$1;
                int i2 = this.f$3;
                GapComposer gapComposer2 = (GapComposer) obj;
                SimpleLayoutKt.SelectionHandleIcon(Updater.updateChangedFlags(i2 | 1), gapComposer2, modifier, function02, z2);
                return Unit.INSTANCE;
            case 2:
                // Case 2: f$0 is a ResolvedTextDirection and f$2 a TextFieldSelectionManager, and
                // here the boolean comes first.
                boolean z3 = this.f$1;
                ResolvedTextDirection resolvedTextDirection = (ResolvedTextDirection) this.f$0;
                TextFieldSelectionManager textFieldSelectionManager = (TextFieldSelectionManager) this.f$2;
                int i3 = this.f$3;
                GapComposer gapComposer3 = (GapComposer) obj;
                SimpleLayoutKt.TextFieldSelectionHandle(z3, resolvedTextDirection, textFieldSelectionManager, gapComposer3, Updater.updateChangedFlags(i3 | 1));
                return Unit.INSTANCE;
            default:
                // Default case: f$0 must be a String.
                String str = (String) this.f$0;
                boolean z4 = this.f$1;
                Function0 function03 = (Function0) this.f$2;
                int i4 = this.f$3;
                GapComposer gapComposer4 = (GapComposer) obj;
                PressMenuKt.SheetButton(str, z4, function03, gapComposer4, Updater.updateChangedFlags(i4 | 1));
                return Unit.INSTANCE;
        }
    }
}

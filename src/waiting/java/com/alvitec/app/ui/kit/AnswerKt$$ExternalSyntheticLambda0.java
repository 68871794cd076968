/*
 * Adapts two composable calls to a two-argument function. The fields hold the arguments captured
 * at creation, and invoke replays them into either Kit.WorkLine or PressMenuKt.WordAction, chosen
 * by the id given to the constructor.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import com.alvitec.app.ui.screens.PressMenuKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class AnswerKt$$ExternalSyntheticLambda0 implements Function2 {
    /**
     * Fixed at construction: 0 routes to Kit.WorkLine and any other value routes to
     * PressMenuKt.WordAction, both fed from the same four fields.
     */
    public final /* synthetic */ int $r8$classId;
    public /* synthetic */ String f$0;
    public /* synthetic */ Modifier f$1;
    public /* synthetic */ Function0 f$2;
    public /* synthetic */ int f$3;

    public /* synthetic */ AnswerKt$$ExternalSyntheticLambda0(int i) {
        this.$r8$classId = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.$r8$classId) {
            case 0:
                Modifier modifier = this.f$1;
                Function0 function0 = this.f$2;
                int i = this.f$3;
                GapComposer gapComposer = (GapComposer) obj;
                // The flags come first and the string fourth, so the order f$0..f$3 does not match
                // the parameter order; f$3 is ORed with 1, so a captured 4 becomes 5 before
                // updateChangedFlags.
                Kit.WorkLine(Updater.updateChangedFlags(i | 1), gapComposer, modifier, this.f$0, function0);
                return Unit.INSTANCE;
            default:
                String str = this.f$0;
                Function0 function02 = this.f$2;
                Modifier modifier2 = this.f$1;
                int i2 = this.f$3;
                GapComposer gapComposer2 = (GapComposer) obj;
                PressMenuKt.WordAction(Updater.updateChangedFlags(i2 | 1), gapComposer2, modifier2, str, function02);
                return Unit.INSTANCE;
        }
    }
}

/*
 * Replays a captured string, modifier and two callbacks into Kit.QuestionLine or Kit.SignInBar,
 * picked by $r8$classId, with the composer taken from invoke's first argument. Both targets share
 * one parameter order, so the fields map straight across: f$0 is the string, f$1 the modifier, and
 * f$2 and f$3 the two callbacks in that order.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class AnswerKt$$ExternalSyntheticLambda2 implements Function2 {
    /**
     * 0 picks Kit.QuestionLine; any other id picks Kit.SignInBar.
     */
    public final /* synthetic */ int $r8$classId;
    public /* synthetic */ String f$0;
    public /* synthetic */ Modifier f$1;
    public /* synthetic */ Function0 f$2;
    public /* synthetic */ Function0 f$3;

    public /* synthetic */ AnswerKt$$ExternalSyntheticLambda2(int i) {
        this.$r8$classId = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.$r8$classId) {
            case 0:
                String str = this.f$0;
                Modifier modifier = this.f$1;
                Function0 function0 = this.f$2;
                Function0 function02 = this.f$3;
                GapComposer gapComposer = (GapComposer) obj;
                // The flags argument is the constant updateChangedFlags(1). Swapping f$2 and f$3
                // would swap which callback each target receives, with no type error to catch it.
                Kit.QuestionLine(str, modifier, function0, function02, gapComposer, Updater.updateChangedFlags(1));
                return Unit.INSTANCE;
            default:
                String str2 = this.f$0;
                Modifier modifier2 = this.f$1;
                Function0 function03 = this.f$2;
                Function0 function04 = this.f$3;
                GapComposer gapComposer2 = (GapComposer) obj;
                Kit.SignInBar(str2, modifier2, function03, function04, gapComposer2, Updater.updateChangedFlags(1));
                return Unit.INSTANCE;
        }
    }
}

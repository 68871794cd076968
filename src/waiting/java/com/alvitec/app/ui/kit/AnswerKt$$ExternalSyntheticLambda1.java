/*
 * Replays captured arguments into Kit.AnswerSource or Kit.SiteTile, chosen by $r8$classId. Both
 * take the same string, image, modifier and callback in the same order, so one set of four fields
 * serves either. invoke reads the GapComposer from its first argument and returns Unit.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.AndroidImageBitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class AnswerKt$$ExternalSyntheticLambda1 implements Function2 {
    /**
     * 0 selects Kit.AnswerSource; every other value selects Kit.SiteTile.
     */
    public final /* synthetic */ int $r8$classId;
    public /* synthetic */ String f$0;
    public /* synthetic */ AndroidImageBitmap f$1;
    public /* synthetic */ Modifier f$2;
    public /* synthetic */ Function0 f$3;

    public /* synthetic */ AnswerKt$$ExternalSyntheticLambda1(int i) {
        this.$r8$classId = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.$r8$classId) {
            case 0:
                AndroidImageBitmap androidImageBitmap = this.f$1;
                Modifier modifier = this.f$2;
                Function0 function0 = this.f$3;
                GapComposer gapComposer = (GapComposer) obj;
                // No flags are captured, so the value passed is always updateChangedFlags(1),
                // whatever the state at creation.
                Kit.AnswerSource(this.f$0, androidImageBitmap, modifier, function0, gapComposer, Updater.updateChangedFlags(1));
                return Unit.INSTANCE;
            default:
                String str = this.f$0;
                AndroidImageBitmap androidImageBitmap2 = this.f$1;
                Modifier modifier2 = this.f$2;
                Function0 function02 = this.f$3;
                GapComposer gapComposer2 = (GapComposer) obj;
                Kit.SiteTile(str, androidImageBitmap2, modifier2, function02, gapComposer2, Updater.updateChangedFlags(1));
                return Unit.INSTANCE;
        }
    }
}

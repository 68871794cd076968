/*
 * Replays either Kit.WordButton_iJQMabo or Kit.SecondLine_XO_JAsU from a captured string, long,
 * untyped object and int flag word, chosen by $r8$classId. f$2 is cast per case, to Function0 for
 * the first target and to List for the second, so a mismatch with the id throws ClassCastException
 * on invoke.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class PageBarKt$$ExternalSyntheticLambda6 implements Function2 {
    /**
     * 0 selects Kit.WordButton_iJQMabo; any other value selects Kit.SecondLine_XO_JAsU.
     */
    public final /* synthetic */ int $r8$classId;
    public /* synthetic */ String f$0;
    public /* synthetic */ long f$1;
    public /* synthetic */ Object f$2;
    public /* synthetic */ int f$3;

    public /* synthetic */ PageBarKt$$ExternalSyntheticLambda6(int i) {
        this.$r8$classId = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.$r8$classId) {
            case 0:
                String str = this.f$0;
                long j = this.f$1;
                Function0 function0 = (Function0) this.f$2;
                int i = this.f$3;
                GapComposer gapComposer = (GapComposer) obj;
                Kit.WordButton_iJQMabo(str, j, function0, gapComposer, Updater.updateChangedFlags(i | 1));
                return Unit.INSTANCE;
            default:
                String str2 = this.f$0;
                List list = (List) this.f$2;
                long j2 = this.f$1;
                int i2 = this.f$3;
                GapComposer gapComposer2 = (GapComposer) obj;
                // Here the list comes before the long, the reverse of field order, and f$3 gets
                // its low bit set, so 2 becomes 3.
                Kit.SecondLine_XO_JAsU(str2, list, j2, gapComposer2, Updater.updateChangedFlags(i2 | 1));
                return Unit.INSTANCE;
        }
    }
}

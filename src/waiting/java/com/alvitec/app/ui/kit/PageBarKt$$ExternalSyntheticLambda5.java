/*
 * Replays one Kit.PageBar call from twelve captured arguments, taking the composer from invoke's
 * first argument and returning Unit. There is no id to switch on, so the fields serve a single
 * target.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class PageBarKt$$ExternalSyntheticLambda5 implements Function2 {
    /**
     * The fields are listed out of argument order: f$10 and f$11 are the last two arguments, not
     * the ones right after f$1.
     */
    public /* synthetic */ String f$0;
    public /* synthetic */ Modifier f$1;
    public /* synthetic */ Function0 f$10;
    public /* synthetic */ Function0 f$11;
    public /* synthetic */ LineLead.Site f$2;
    public /* synthetic */ String f$3;
    public /* synthetic */ List f$4;
    public /* synthetic */ boolean f$5;
    public /* synthetic */ BarWord f$6;
    public /* synthetic */ boolean f$7;
    public /* synthetic */ Float f$8;
    public /* synthetic */ boolean f$9;

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        String str = this.f$0;
        Modifier modifier = this.f$1;
        LineLead.Site site = this.f$2;
        String str2 = this.f$3;
        List list = this.f$4;
        boolean z = this.f$5;
        BarWord barWord = this.f$6;
        boolean z2 = this.f$7;
        Float f = this.f$8;
        boolean z3 = this.f$9;
        Function0 function0 = this.f$10;
        Function0 function02 = this.f$11;
        GapComposer gapComposer = (GapComposer) obj;
        // The flags are the constant updateChangedFlags(513) rather than a captured value, and f$8
        // passes through as the boxed Float it holds.
        Kit.PageBar(str, modifier, site, str2, list, z, barWord, z2, f, z3, function0, function02, gapComposer, Updater.updateChangedFlags(513));
        return Unit.INSTANCE;
    }
}

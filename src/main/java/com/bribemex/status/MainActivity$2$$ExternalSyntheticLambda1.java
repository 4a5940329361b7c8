package com.bribemex.status;

import com.google.android.material.button.MaterialButton;

public final /* synthetic */ class MainActivity$2$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ MainActivity$2 f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ Row f$2;
    public final /* synthetic */ MaterialButton f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ boolean f$6;

    public /* synthetic */ MainActivity$2$$ExternalSyntheticLambda1(MainActivity$2 anonymousClass2, String str, Row row, MaterialButton materialButton,
                                                                   String str2, boolean z, boolean z2) {
        this.f$0 = anonymousClass2;
        this.f$1 = str;
        this.f$2 = row;
        this.f$3 = materialButton;
        this.f$4 = str2;
        this.f$5 = z;
        this.f$6 = z2;
    }

    @Override
    public final void run() {
        // Passes the captured string, row, button, string and two flags, in this order, to
        // MainActivity$2's other onSave lambda body. Field order must match its parameters.
        this.f$0._lambda$onSave$0$com_bribemex_status_MainActivity$2(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}

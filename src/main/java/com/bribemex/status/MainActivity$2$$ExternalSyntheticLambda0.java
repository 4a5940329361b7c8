package com.bribemex.status;

import com.google.android.material.button.MaterialButton;

public final /* synthetic */ class MainActivity$2$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ MainActivity$2 f$0;
    public final /* synthetic */ Row f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ MaterialButton f$5;

    public /* synthetic */ MainActivity$2$$ExternalSyntheticLambda0(MainActivity$2 anonymousClass2, Row row, long j, boolean z, String str,
                                                                   MaterialButton materialButton) {
        this.f$0 = anonymousClass2;
        this.f$1 = row;
        this.f$2 = j;
        this.f$3 = z;
        this.f$4 = str;
        this.f$5 = materialButton;
    }

    @Override
    public final void run() {
        // Passes the captured row, long, flag, string and button, in this order, to
        // MainActivity$2's onSave lambda body. Field order must match its parameters.
        this.f$0._lambda$onSave$3$com_bribemex_status_MainActivity$2(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}

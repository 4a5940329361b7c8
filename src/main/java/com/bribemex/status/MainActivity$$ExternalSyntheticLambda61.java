package com.bribemex.status;

import java.util.List;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda61 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ double f$3;
    public final /* synthetic */ List f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda61(MainActivity mainActivity, int i, int i2, double d, List list, String str,
                                                                  String str2) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = d;
        this.f$4 = list;
        this.f$5 = str;
        this.f$6 = str2;
    }

    @Override
    public final void run() {
        // Passes the six captured values, in this order, to MainActivity's generateReport lambda
        // body. Field order must match that method's parameter order.
        this.f$0._lambda$generateReport$163$com_bribemex_status_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}

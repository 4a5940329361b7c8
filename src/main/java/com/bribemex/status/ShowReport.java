package com.bribemex.status;

import java.util.List;

public final class ShowReport implements Runnable {
    public final MainActivity activity;
    public final int total;
    public final int conn;
    public final double amount;
    public final List<Integer> counts;
    public final String date;
    public final String at;

    public ShowReport(MainActivity activity, int total, int conn, double amount, List<Integer> counts, String date,
                      String at) {
        this.activity = activity;
        this.total = total;
        this.conn = conn;
        this.amount = amount;
        this.counts = counts;
        this.date = date;
        this.at = at;
    }

    @Override
    public final void run() {
        // Passes the six captured values, in this order, to MainActivity's showReport. Field order
        // must match that method's parameter order.
        this.activity.showReport(this.total, this.conn, this.amount, this.counts, this.date, this.at);
    }
}

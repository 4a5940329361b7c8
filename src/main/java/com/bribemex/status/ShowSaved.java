package com.bribemex.status;

import com.google.android.material.button.MaterialButton;

public final class ShowSaved implements Runnable {
    public final RowSaver saver;
    public final Row row;
    public final long ts;
    public final boolean cleared;
    public final String status;
    public final MaterialButton btn;

    public ShowSaved(RowSaver saver, Row row, long ts, boolean cleared, String status,
                     MaterialButton btn) {
        this.saver = saver;
        this.row = row;
        this.ts = ts;
        this.cleared = cleared;
        this.status = status;
        this.btn = btn;
    }

    @Override
    public final void run() {
        // Passes the captured row, long, flag, string and button, in this order, to
        // RowSaver's onSaved. Field order must match its parameters.
        this.saver.onSaved(this.row, this.ts, this.cleared, this.status, this.btn);
    }
}

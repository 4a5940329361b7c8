package com.bribemex.status;

import com.google.android.material.button.MaterialButton;

public final class ShowSaveFailed implements Runnable {
    public final RowSaver saver;
    public final String msg;
    public final Row row;
    public final MaterialButton btn;
    public final String status;
    public final boolean queued;
    public final boolean cleared;

    public ShowSaveFailed(RowSaver saver, String msg, Row row, MaterialButton btn,
                          String status, boolean queued, boolean cleared) {
        this.saver = saver;
        this.msg = msg;
        this.row = row;
        this.btn = btn;
        this.status = status;
        this.queued = queued;
        this.cleared = cleared;
    }

    @Override
    public final void run() {
        // Passes the captured string, row, button, string and two flags, in this order, to
        // RowSaver's onSaveFailed. Field order must match its parameters.
        this.saver.onSaveFailed(this.msg, this.row, this.btn, this.status, this.queued, this.cleared);
    }
}

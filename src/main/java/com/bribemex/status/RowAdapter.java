/*
 * Shows phone-number rows as editable cards in two tabs, with search and a sub-filter on the
 * second tab. Pending holds rows with no savedStatus. Called holds rows with a savedStatus, or a
 * date-specific list when one is set. `all`, the optional `calledRows` and
 * `tab`/`typeFilter`/`lastQ` feed `filter()`, which rebuilds `shown` and refreshes the list; every
 * setter ends by calling it. Binding wires each card: chip toggles and remark edits go straight to
 * DraftStore, Save passes the row to the OnSave callback after an optional confirmation, and
 * Call/Copy ask which number to use when the Others field holds a different one.
 */
package com.bribemex.status;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

public class RowAdapter extends RecyclerView.Adapter<RowAdapter.Holder> {
    /**
     * onSave gets the edited row plus the save button. needsClearConfirm defaults to false, so
     * Save calls onSave directly unless an implementation overrides it.
     */
    public interface OnSave {
        void onSave(Row row, com.google.android.material.button.MaterialButton btn);

        /** true হলে সেভের আগে কনফার্ম ডায়ালগ দেখাবে. */
        default boolean needsClearConfirm(Row row) { return false; }
    }
    private final OnSave onSave;
    public interface OnRemind { void onRemind(Row row); }
    /**
     * Optional listener; while it is null, tapping the remind button does nothing.
     */
    private OnRemind onRemind;
    /**
     * Copy of the list given to setRows; it is the source for both tabs unless `calledRows` is set
     * on tab 1.
     */
    private List<Row> all = new ArrayList<>();
    /**
     * The rows actually on screen, rebuilt by filter(); adapter positions in onBindViewHolder and
     * getItemCount index into this list.
     */
    private List<Row> shown = new ArrayList<>();
    /**
     * When non-null and tab is 1, this replaces `all` as the source and every row in it counts as
     * part of the tab, whatever its savedStatus.
     */
    private List<Row> calledRows = null; // যে তারিখে কলড নম্বর আনা হয়েছে
    private String calledDate = null;
    private int tab = 0; // 0=পেন্ডিং, 1=কল করা
    private String typeFilter = null; // Called-ট্যাবের সাব-ফিল্টার: null/connected/notconnected/valid/invalid
    /**
     * Keys must be in dialNumber() form, because binding looks history up with
     * dialNumber(row.number).
     */
    private java.util.Map<String, List<Hist>> history = new java.util.HashMap<>(); // dialNum → আগের লগ
    /**
     * `date` is compared as a plain string against calledDate during binding, so dates must sort
     * correctly as text.
     */
    public static class Hist { public final String date; public final String label; public Hist(String d, String l){ date=d; label=l; } }

    /** Main শিটে নম্বর যে কোনো ঘর/ফরম্যাটে থাকুক, ক্লিক করলে ডায়ালার স্ক্রিনে
     *  যেন 0 দিয়ে শুরু নম্বরটাই আসে — তাই সাধারণ করি:
     *  • ফাঁকা ও হাইফেন বাদ দিই
     *  • প্লাস বা 0 ছাড়া শুরু হলে → আগে "0" জুড়ি
     *  • প্লাস কান্ট্রি কোড (+880…) বা 0 দিয়েই শুরু → যেমন আছে তেমনই */
    public static String dialNumber(String raw) {
        if (raw == null) return "";
        // Strips whitespace and hyphens anywhere in the string. For example, " 17 11-222333 "
        // becomes "1711222333", which gets "0" prepended to give "01711222333"; "+880 17…" stays
        // "+88017…".
        String n = raw.trim().replaceAll("[\\s\\-]", "");
        if (n.isEmpty()) return "";
        if (!n.startsWith("0") && !n.startsWith("+")) {
            return "0" + n;   // যেমন 17… → 017…
        }
        return n;
    }

    public void setOnRemind(OnRemind l) { onRemind = l; }

    public RowAdapter(OnSave onSave) {
        this.onSave = onSave;
    }

    /** Called-ট্যাবের জন্য তারিখ-ধরা আলাদা তালিকা; সার্চও এখান থেকেই হবে */
    public void setCalledRows(List<Row> rows, String date) {
        // Copied so moveCalledToTop/removeCalledRow never change the caller's list; null drops
        // back to `all` filtered by savedStatus.
        calledRows = rows == null ? null : new ArrayList<>(rows);
        calledDate = date;
        // Re-runs the last search so the visible list reflects the new source immediately.
        filter(lastQ);
    }

    public String getCalledDate() { return calledDate; }

    /** কলড তালিকায় রো-টা একদম উপরে তুলে ধরি।
     *  calledRows নিজের অর্ডার (উপরে = সাম্প্রতিক)। */
    public void moveCalledToTop(Row r, String q) {
        // remove() takes out the first equal element, then add(0) inserts at the top, so a row not
        // already present is still inserted.
        if (calledRows != null && r != null) {
            calledRows.remove(r);
            calledRows.add(0, r);
        }
        // Passing q also makes it the new lastQ.
        filter(q);
    }

    /** কলড তালিকা থেকে রো-টা সরিয়ে আবার ফিল্টার করি। */
    public void removeCalledRow(Row r, String q) {
        if (calledRows != null && r != null) calledRows.remove(r);
        filter(q);
    }

    public void setRows(List<Row> rows) {
        // Copied so later changes to the caller's list don't affect filtering.
        all = new ArrayList<>(rows);
        filter(lastQ);
    }

    public void setHistory(java.util.Map<String, List<Hist>> h) {
        // Null becomes an empty map so the get() during binding never runs on null; no re-filter
        // is needed because history only changes card text.
        history = h == null ? new java.util.HashMap<>() : h;
        notifyDataSetChanged();
    }

    /**
     * Switching tabs always clears the sub-filter before filtering again.
     */
    public void setTab(int t) { typeFilter = null; tab = t; filter(lastQ); }

    /** Called-ট্যাবের সাব-ফিল্টার: null=সব, connected, notconnected, valid, invalid. */
    public void setTypeFilter(String t) { typeFilter = t; filter(lastQ); }

    /**
     * Status is matched case-insensitively, but "valid" needs exactly "Yes". "invalid" needs both
     * not connected and No; any unknown filter value lets every row through.
     */
    private boolean matchesTypeFilter(Row r) {
        if (typeFilter == null) return true;
        String s = r.status == null ? "" : r.status;
        String v = r.valid == null ? "" : r.valid;
        if ("connected".equals(typeFilter)) return "call connected".equalsIgnoreCase(s);
        if ("notconnected".equals(typeFilter)) return "not connected".equalsIgnoreCase(s);
        if ("valid".equals(typeFilter)) return "Yes".equals(v);
        if ("invalid".equals(typeFilter)) return "not connected".equalsIgnoreCase(s) && "No".equalsIgnoreCase(v);
        return true;
    }

    public int getTab() { return tab; }

    private String lastQ = "";

    public void filter(String q) {
        // Remembered so setters that refilter keep the current search; null counts as no search.
        lastQ = q == null ? "" : q;
        shown.clear();
        // Two forms of the query: `qn` for numbers, with spaces/hyphens removed like dialNumber,
        // and `qt` lowercased for text. For example, "017-11" gives qn "01711".
        String qn = lastQ.trim().replaceAll("[\\s\\-]", "");
        String qt = lastQ.trim().toLowerCase(java.util.Locale.ROOT);
        // The date-specific called list is used only on tab 1; tab 0 always reads `all`.
        List<Row> src = (tab == 1 && calledRows != null) ? calledRows : all;
        for (Row r : src) {
            // Tab 0 keeps rows with null/empty savedStatus. Otherwise rows qualify when a called
            // list is loaded or savedStatus is non-empty.
            boolean inTab = tab == 0
                    ? (r.savedStatus == null || r.savedStatus.isEmpty())
                    : (calledRows != null
                        || (r.savedStatus != null && !r.savedStatus.isEmpty()));
            // A row is dropped by search only if qn is non-empty, neither the raw nor the
            // dial-form number contains it, and no remark/others field contains qt. For example,
            // "1711" matches "01711222333".
            if (!inTab) continue;
            // ট্যাব 1 (Called) — সাব-ফিল্টার: শুধু কানেক্টেড/নট কানেক্টেড/ভ্যালিড/ইনভ্যালিড
            if (tab == 1 && !matchesTypeFilter(r)) continue;
            // সার্চ — নাম্বার, যেকোনো রিমার্ক/আলাদা ঘর
            if (!qn.isEmpty() && !r.number.contains(qn)
                    && !dialNumber(r.number).contains(qn)
                    && (qt.isEmpty() || !((r.remark1 != null && r.remark1.toLowerCase(java.util.Locale.ROOT).contains(qt))
                    || (r.remark2 != null && r.remark2.toLowerCase(java.util.Locale.ROOT).contains(qt))
                    || (r.others != null && r.others.toLowerCase(java.util.Locale.ROOT).contains(qt))))) continue;
            // Order of `shown` follows the source list, so moveCalledToTop's reordering shows up
            // here.
            shown.add(r);
        }
        // Whole-list refresh, since membership and order can both change.
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so edits by the caller change what later filters see.
     */
    public List<Row> getAll() { return all; }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false);
        return new Holder(v);
    }

    /**
     * Caches the card's views; the watchers are kept so the next binding can detach the previous
     * row's ones.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView tvNumber, tvRow, tvHistory;
        TextView statusChipConn, statusChipNotConn, validChipYes, validChipNo;
        TextInputEditText etRemark1, etRemark2, etOthers;
        Button btnCall, btnCopy, btnRemind;
        com.google.android.material.button.MaterialButton btnSave;

        TextWatcher wRemark1, wRemark2, wOthers;

        Button phraseBtn1, phraseBtn2, phraseBtn3;

        Holder(View v) {
            super(v);
            tvNumber = v.findViewById(R.id.tvNumber);
            tvRow = v.findViewById(R.id.tvRow);
            tvHistory = v.findViewById(R.id.tvHistory);
            statusChipConn = v.findViewById(R.id.statusChipConn);
            statusChipNotConn = v.findViewById(R.id.statusChipNotConn);
            validChipYes = v.findViewById(R.id.validChipYes);
            validChipNo = v.findViewById(R.id.validChipNo);
            etRemark1 = v.findViewById(R.id.etRemark1);
            etRemark2 = v.findViewById(R.id.etRemark2);
            etOthers = v.findViewById(R.id.etOthers);
            btnCall = v.findViewById(R.id.btnCall);
            btnCopy = v.findViewById(R.id.btnCopy);
            btnRemind = v.findViewById(R.id.remindBtn);
            phraseBtn1 = v.findViewById(R.id.phraseBtn1);
            phraseBtn2 = v.findViewById(R.id.phraseBtn2);
            phraseBtn3 = v.findViewById(R.id.phraseBtn3);
            btnSave = v.findViewById(R.id.btnSave);
        }
    }

    // স্ট্যাটাস/ভ্যালিড চিপের সিলেকশন লুক আপডেট (হোল্ডার-ভিত্তিক হেল্পার,
    // ক্লিক-লিসনারে + onBind-এ দু-জায়গা থেকেই ব্যবহার হবে)
    private void refreshStatusChips(Holder h, String status) {
        // Exact, case-sensitive match, unlike the case-insensitive sub-filter; an unselected chip
        // falls back to the glass_field background.
        boolean conn = "call connected".equals(status);
        boolean notConn = "not connected".equals(status);
        h.statusChipConn.setBackgroundResource(conn ? R.drawable.chip_green : R.drawable.glass_field);
        h.statusChipNotConn.setBackgroundResource(notConn ? R.drawable.chip_rose : R.drawable.glass_field);
    }
    private void refreshValidChips(Holder h, String valid) {
        boolean yes = "Yes".equals(valid);
        boolean no = "No".equals(valid);
        h.validChipYes.setBackgroundResource(yes ? R.drawable.chip_blue : R.drawable.glass_field);
        h.validChipNo.setBackgroundResource(no ? R.drawable.chip_grey : R.drawable.glass_field);
    }

    @Override
    public void onBindViewHolder(Holder h, int pos) {
        // Listeners below capture this `row` and holder, so each binding must replace every
        // listener.
        Row row = shown.get(pos);
        h.tvNumber.setText(dialNumber(row.number));
        h.tvRow.setText(row.viewOnly ? "লগ থেকে" : ("রো " + row.row));

        // আগের কল/ফলাফলের ছোট ইতিহাস — কলড ট্যাবে কলের তারিখ ও পরের এন্ট্রি বাদ দিয়ে
        java.util.List<Hist> hist = history.get(dialNumber(row.number));
        StringBuilder hs = new StringBuilder();
        int hc = 0, older = 0;
        if (hist != null) {
            // Walks from the end, newest first. On the called tab it skips entries dated on or
            // after calledDate. The first three kept labels are joined with " • " and the rest
            // counted, so 5 kept entries show 3 labels plus " +2টা".
            for (int i = hist.size() - 1; i >= 0; i--) { // নতুন আগে
                Hist x = hist.get(i);
                if (tab == 1 && calledDate != null && x.date.compareTo(calledDate) >= 0) continue;
                if (hc < 3) { if (hs.length() > 0) hs.append(" • "); hs.append(x.label); hc++; }
                else older++;
            }
        }
        // Hidden when nothing is left after skipping, so a recycled card never shows another row's
        // history.
        if (hc == 0) h.tvHistory.setVisibility(View.GONE);
        else {
            h.tvHistory.setText("আগের কল: " + hs + (older > 0 ? " +" + older + "টা" : ""));
            h.tvHistory.setVisibility(View.VISIBLE);
        }
        // view-only (লগ) রো — এডিট সম্পূর্ণ বন্ধ
        h.statusChipConn.setEnabled(!row.viewOnly);
        h.statusChipNotConn.setEnabled(!row.viewOnly);
        h.validChipYes.setEnabled(!row.viewOnly);
        h.validChipNo.setEnabled(!row.viewOnly);
        // Views are recycled, so both enabled state and alpha are set on every binding; 0.55 only
        // makes disabled chips look faded.
        float disA = row.viewOnly ? 0.55f : 1f;
        h.statusChipConn.setAlpha(disA);
        h.statusChipNotConn.setAlpha(disA);
        h.validChipYes.setAlpha(disA);
        h.validChipNo.setAlpha(disA);
        h.etRemark1.setEnabled(!row.viewOnly);
        h.etRemark2.setEnabled(!row.viewOnly);
        h.etOthers.setEnabled(!row.viewOnly);
        h.phraseBtn1.setEnabled(!row.viewOnly);
        h.phraseBtn2.setEnabled(!row.viewOnly);
        h.phraseBtn3.setEnabled(!row.viewOnly);
        h.btnSave.setEnabled(!row.viewOnly);
        h.btnSave.setText(row.viewOnly ? "শুধু দেখা যাবে" : "সেভ করুন");

        // Redrawn from the row's values because the holder may last have shown a different row.
        refreshStatusChips(h, row.status);
        refreshValidChips(h, row.valid);

        // Each tap toggles: tapping the selected status chip clears status to "", otherwise sets
        // it. The two status chips exclude each other because they share one field. Then the full
        // draft is saved under the raw number.
        h.statusChipConn.setOnClickListener(v -> {
            if (row.viewOnly) return;
            row.status = "call connected".equals(row.status) ? "" : "call connected";
            refreshStatusChips(h, row.status);
            DraftStore.save(h.itemView.getContext(), row.number, row.status, row.valid,
                        row.remark1, row.remark2, row.others);
        });
        h.statusChipNotConn.setOnClickListener(v -> {
            if (row.viewOnly) return;
            row.status = "not connected".equals(row.status) ? "" : "not connected";
            refreshStatusChips(h, row.status);
            DraftStore.save(h.itemView.getContext(), row.number, row.status, row.valid,
                        row.remark1, row.remark2, row.others);
        });
        // Same toggle scheme as status, but on `valid`, so Yes and No exclude each other.
        h.validChipYes.setOnClickListener(v -> {
            if (row.viewOnly) return;
            row.valid = "Yes".equals(row.valid) ? "" : "Yes";
            refreshValidChips(h, row.valid);
            DraftStore.save(h.itemView.getContext(), row.number, row.status, row.valid,
                        row.remark1, row.remark2, row.others);
        });
        h.validChipNo.setOnClickListener(v -> {
            if (row.viewOnly) return;
            row.valid = "No".equals(row.valid) ? "" : "No";
            refreshValidChips(h, row.valid);
            DraftStore.save(h.itemView.getContext(), row.number, row.status, row.valid,
                        row.remark1, row.remark2, row.others);
        });

        // রিমার্ক টাইপ করলেই ড্রাফটে জমে যাবে
        if (h.wRemark1 != null) h.etRemark1.removeTextChangedListener(h.wRemark1);
        // Removing the previous binding's watchers first stops them writing into the old row when
        // the setText calls below change the text.
        if (h.wRemark2 != null) h.etRemark2.removeTextChangedListener(h.wRemark2);
        if (h.wOthers != null) h.etOthers.removeTextChangedListener(h.wOthers);
        h.wRemark1 = new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int c,int d){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable e){ row.remark1 = e.toString(); DraftStore.save(h.itemView.getContext(),row.number,row.status,row.valid,row.remark1,row.remark2,row.others);} };
        h.wRemark2 = new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int c,int d){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable e){ row.remark2 = e.toString(); DraftStore.save(h.itemView.getContext(),row.number,row.status,row.valid,row.remark1,row.remark2,row.others);} };
        h.wOthers = new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int c,int d){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable e){ row.others = e.toString(); DraftStore.save(h.itemView.getContext(),row.number,row.status,row.valid,row.remark1,row.remark2,row.others);} };
        // Watchers are attached before setText, so each setText below runs afterTextChanged, which
        // reassigns the field and calls DraftStore.save with the row's current values.
        h.etRemark1.addTextChangedListener(h.wRemark1);
        h.etRemark2.addTextChangedListener(h.wRemark2);
        h.etOthers.addTextChangedListener(h.wOthers);
        h.etRemark1.setText(row.remark1);
        h.etRemark2.setText(row.remark2);
        h.etOthers.setText(row.others);

        // Uses ACTION_DIAL, which opens the dialer with the number filled in, always through a
        // chooser. A second choice is offered only when Others, normalized, is non-empty and
        // differs from the main number, e.g. Others "1811 000000" gives "01811000000".
        h.btnCall.setOnClickListener(v -> {
            String main = dialNumber(row.number);
            // A null Editable counts as an empty Others field, which skips the choice dialog.
            String other = h.etOthers.getText() == null
                    ? "" : dialNumber(h.etOthers.getText().toString());
            if (!other.isEmpty() && !other.equals(main)) {
                final String[] nums = {main, other};
                new android.app.AlertDialog.Builder(h.itemView.getContext())
                        .setTitle("কোন নাম্বারে কল করবেন?")
                        .setItems(nums, (d, w) -> {
                            // সবসময় চুজার দেখাই
                            android.content.Intent dial = new android.content.Intent(
                                    android.content.Intent.ACTION_DIAL,
                                    android.net.Uri.parse("tel:" + nums[w]));
                            h.itemView.getContext().startActivity(android.content.Intent.createChooser(dial, "কল করার অ্যাপ বেছে নিন"));
                        })
                        .setNegativeButton("বাতিল", null).show();
                return;
            }
            android.content.Intent dial = new android.content.Intent(
                    android.content.Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + main));
            h.itemView.getContext().startActivity(android.content.Intent.createChooser(dial, "কল করার অ্যাপ বেছে নিন"));
        });
        // ==================== কপি বোতাম → ক্লিপবোর্ডে কপি ====================
        h.btnCopy.setOnClickListener(v -> {
            // Same choice rule as Call. Any exception from the clipboard service is caught and
            // reported with a toast instead of crashing.
            Context ctx = h.itemView.getContext();
            String main = dialNumber(row.number);
            String other = h.etOthers.getText() == null
                    ? "" : dialNumber(h.etOthers.getText().toString());
            // যদি আলাদা নাম্বার থাকে — কোনটা কপি করবেন জিজ্ঞাসা করুন
            if (!other.isEmpty() && !other.equals(main)) {
                final String[] nums = { main, other };
                new android.app.AlertDialog.Builder(ctx)
                        .setTitle("কোনটা কপি করবেন?")
                        .setItems(nums, (d, w) -> {
                            try {
                                android.content.ClipboardManager cm =
                                        (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Number", nums[w]);
                                cm.setPrimaryClip(clip);
                                Toast.makeText(ctx, "কপি হয়েছে: " + nums[w], Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(ctx, "কপি হয়নি, আবার চেষ্টা করুন", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("বাতিল", null)
                        .show();
            } else {
                // শুধু মূল নাম্বার থাকলে সরাসরি কপি
                try {
                    android.content.ClipboardManager cm =
                            (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Number", main);
                    cm.setPrimaryClip(clip);
                    Toast.makeText(ctx, "কপি হয়েছে: " + main, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(ctx, "কপি হয়নি, আবার চেষ্টা করুন", Toast.LENGTH_SHORT).show();
                }
            }
        });
        h.btnSave.setOnClickListener(v -> {
            // Save stores trimmed text, whereas the watchers store text as typed.
            row.remark1 = h.etRemark1.getText() == null ? "" : h.etRemark1.getText().toString().trim();
            row.remark2 = h.etRemark2.getText() == null ? "" : h.etRemark2.getText().toString().trim();
            row.others = h.etOthers.getText() == null ? "" : h.etOthers.getText().toString().trim();
            // The row's fields are already updated before the dialog; choosing "না" only skips the
            // onSave call.
            if (onSave.needsClearConfirm(row)) {
                new android.app.AlertDialog.Builder(h.itemView.getContext())
                        .setTitle("নিশ্চিত করুন")
                        .setMessage("এই রো-র আজকের হিসাব (লগ রো) মুছে যাবে। ঠিক আছে?")
                        .setPositiveButton("হ্যাঁ, মুছুন", (d, w) -> onSave.onSave(row, h.btnSave))
                        .setNegativeButton("না", null).show();
            } else {
                onSave.onSave(row, h.btnSave);
            }
        });
        // রিমাইন্ড বোতাম — লিসেনার থাকলে জানাই
        h.btnRemind.setOnClickListener(v -> { if (onRemind != null) onRemind.onRemind(row); });

        // সাজেশন চিপ — ট্যাপ করলে Remark1-এ যোগ হয়
        View.OnClickListener phraseTap = v -> {
            // The phrase text comes from the view's tag, set below. It is appended to Remark1 with
            // a space, and through the watcher that also saves a draft.
            String phrase = (String) v.getTag();
            if (phrase == null) return;
            String cur = h.etRemark1.getText() == null ? "" : h.etRemark1.getText().toString();
            h.etRemark1.setText(cur.isEmpty() ? phrase : cur + " " + phrase);
            // Puts the cursor at the end so typing continues after the added phrase.
            if (h.etRemark1.getText() != null) h.etRemark1.setSelection(h.etRemark1.getText().length());
        };
        // Tags are set on every binding so the shared click handler can tell the three buttons
        // apart.
        h.phraseBtn1.setTag("বিকেলে করবে");
        h.phraseBtn2.setTag("ফোন বন্ধ");
        h.phraseBtn3.setTag("পরে কল করতে বলেছে");
        h.phraseBtn1.setOnClickListener(phraseTap);
        h.phraseBtn2.setOnClickListener(phraseTap);
        h.phraseBtn3.setOnClickListener(phraseTap);
    }

    @Override
    public int getItemCount() { return shown.size(); }
}

/*
 * Groups transactions by their date text into a ListView: each distinct date gets a header row,
 * followed by the transactions that carry that date. createFinalList runs once, in the
 * constructor, on a copy of the given list and builds finalTransactionList, which getCount,
 * getItem and getView all read, so later changes to the caller's list do not appear. Group order
 * comes from sorting TransactionDateModel, and within a group transactions keep their input order.
 * getView inflates either a header or a row layout for each position.
 */
package me.ralrarex.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.ralrarex.classes.Transaction;
import me.ralrarex.classes.TransactionDateModel;
import me.ralrarex.onlinedelivery.R;

public class TransactionAdapter extends BaseAdapter {

    /**
     * Copy of the constructor's list, used only to build finalTransactionList.
     */
    private final List<Transaction> transactions = new ArrayList<>();
    /**
     * Distinct date texts in HashSet order; their display order comes from the sort, not from this
     * list.
     */
    private final List<String> headers = new ArrayList<>();

    private final Activity activity;
    /**
     * Flattened rows: each header marker followed by its transactions.
     */
    private List<Transaction> finalTransactionList;
    private LayoutInflater inflater;

    public TransactionAdapter(List<Transaction> list, Activity activity) {
        transactions.addAll(list);
        this.activity = activity;

        createFinalList();
    }

    private void createFinalList() {
        List<String> dateTexts = new ArrayList<>();

        for (int i = 0; i < transactions.size(); i++)
            dateTexts.add(transactions.get(i).getDateText());

        // Removes duplicates: dates A, B, A give the two headers A and B.
        Set<String> uniqueValues = new HashSet<>(dateTexts);
        headers.clear();
        headers.addAll(uniqueValues);

        List<TransactionDateModel> sortableList = new ArrayList<>();
        // For each header, the date of the first transaction with that text stands for the whole
        // group, so sorting compares one date per group.
        for (int i = 0; i < headers.size(); i++)
            for (int j = 0; j < transactions.size(); j++)
                if (headers.get(i).equals(transactions.get(j).getDateText())) {
                    TransactionDateModel tdate = new TransactionDateModel();
                    tdate.setDateText(headers.get(i));
                    tdate.setDate(transactions.get(j).getDate());
                    sortableList.add(tdate);
                    break;
                }

        // The order is set by TransactionDateModel's own comparison.
        Collections.sort(sortableList);

        // For example, t1 on A, t2 on B and t3 on A, with A sorted first, give [header A, t1, t3,
        // header B, t2].
        finalTransactionList = new ArrayList<>();
        for (int i = 0; i < sortableList.size(); i++) {
            // A header is a fresh Transaction with only the header flag and the date text set.
            Transaction transaction = new Transaction();
            transaction.setHeader(true);
            transaction.setDateText(sortableList.get(i).getDateText());
            finalTransactionList.add(transaction);

            for (int j = 0; j < transactions.size(); j++)
                if (transactions.get(j).getDateText().equals(sortableList.get(i).getDateText()))
                    finalTransactionList.add(transactions.get(j));
        }
    }

    @Override
    public int getCount() {
        return finalTransactionList.size();
    }

    @Override
    public Object getItem(int position) {
        return finalTransactionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, since rows carry no stable key of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // The inflater is fetched once on first use and reused for later calls.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Typeface qFont = Typeface.createFromAsset(activity.getAssets(), "IRANSansMobile.ttf");
        Typeface lFont = Typeface.createFromAsset(activity.getAssets(), "IRANSansMobile_Light.ttf");

        // The layout is inflated to match this row's kind, so a header layout is never filled with
        // row fields or the reverse.
        if (finalTransactionList.get(position).isHeader()) {
            vi = inflater.inflate(R.layout.transaction_header, null);

            TextView txtDate = vi.findViewById(R.id.txtDate);
            txtDate.setTypeface(qFont);
            txtDate.setText(finalTransactionList.get(position).getDateText());
        } else {
            vi = inflater.inflate(R.layout.transaction_row, null);

            TextView txtCredits = vi.findViewById(R.id.txtCredits);
            TextView txtReason = vi.findViewById(R.id.txtReason);
            TextView txtTime = vi.findViewById(R.id.txtTime);

            txtCredits.setTypeface(qFont);
            txtReason.setTypeface(lFont);
            txtTime.setTypeface(lFont);

            // Increased credit uses the settle color and a trailing "+", and anything else uses
            // the removal color and a trailing "-", both after the amount and a literal currency
            // word.
            if (finalTransactionList.get(position).isIncreased()) {
                txtCredits.setTextColor(ContextCompat.getColor(activity, R.color.transactionSettle));
                txtCredits.setText(finalTransactionList.get(position).getCredits() + " تومان +");
            } else {
                txtCredits.setTextColor(ContextCompat.getColor(activity, R.color.transactionRemoval));
                txtCredits.setText(finalTransactionList.get(position).getCredits() + " تومان -");
            }

            txtTime.setText(finalTransactionList.get(position).getTime());
            txtReason.setText(finalTransactionList.get(position).getReason());
        }

        return vi;
    }
}

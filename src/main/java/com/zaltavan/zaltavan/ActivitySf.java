/*
 * Shows a list of choices passed in as JSON through the launching intent and sends the chosen one
 * on as a message. onCreate decodes the intent's string extra into JsonActivitySf and turns each
 * JsonListItem into a ListEntry whose payload is a small JSON object built from the item's id and
 * optional param. It also pre-selects the item whose f matches the decoded b. The decoded a sets
 * the mode: with 0 a tap applies the choice at once, and with 1 radio buttons plus Apply and
 * Cancel appear. applyCurrent asks for confirmation when the entry has a message, then
 * sendSelection packs the entry into a Bundle.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.dslplatform.json.DslJson;
import com.dslplatform.json.runtime.Settings;

public class ActivitySf extends Activity {

    // Field names are the JSON keys read by the decoder
    public static class JsonActivitySf {
        public int a;
        public JsonListItem[] c;
        public String b;
    }

    private static class ListEntry {
        String name, extendedName;
        String confirmMessage;
        int firstNumber, secondNumber;
        String payload;

        ListEntry(String name, String extendedName, String confirmMessage, int firstNumber, int secondNumber, String payload) {
            this.name = name;
            this.extendedName = extendedName;
            this.confirmMessage = confirmMessage;
            this.firstNumber = firstNumber;
            this.secondNumber = secondNumber;
            this.payload = payload;
        }
    }

    // Field names are the JSON keys read by the decoder
    public static class JsonListItem {
        public Long a;
        public String b="", c="", d="", e="", f="";
    }

    public static class ViewHolder {
        RadioButton radio;
        TextView nameView, extendedNameView;
        RelativeLayout rowLayout;
    }

    /**
     * Holds ListEntry objects and is shared with the adapter, so entries added in onCreate appear
     * in the list.
     */
    ArrayList items = new ArrayList();
    ItemAdapter adapter;
    /**
     * If decoding throws, this default stays in place, with a equal to 0 and no items.
     */
    JsonActivitySf data = new JsonActivitySf();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sf);
        ListView listItems = findViewById(R.id.activity_sf_list_items);
        Button cancelButton = findViewById(R.id.activity_sf_button_cancel);
        Button applyButton = findViewById(R.id.activity_sf_button_apply);
        adapter = new ItemAdapter(this, items, listItems);
        listItems.setAdapter(adapter);

        listItems.setOnItemClickListener((adapterView, view, i, l) -> onItemClick(adapterView, view, i, l));
        cancelButton.setOnClickListener((e) -> onCancelClick(e));
        applyButton.setOnClickListener((e) -> onApplyClick(e));

        Intent mainIntent = getIntent();
        // The JSON input is read from the extra stored under a null key.
        String input = mainIntent.getStringExtra(null);
        try {
            byte[] b = input.getBytes();
            DslJson parser = new DslJson(Settings.basicSetup());
            data = (JsonActivitySf) parser.deserialize(JsonActivitySf.class, b, b.length);
        } catch (Exception e) {
            Log.d("zaltavan", e.getMessage());
        }
        // Apply and Cancel are made visible only in mode 1, where a choice needs an explicit
        // Apply.
        if (null != data && 1 == data.a) {
            cancelButton.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.VISIBLE);
        }
        if (null != data && null != data.c && data.c.length > 0) {
            for (JsonListItem item : data.c) {
                // A name with a line break carries the extended name on its second line
                if (item.d.isEmpty() && item.c.contains("\n")) {
                    // Only the first two lines are used, for example "Main\nSub" gives name "Main"
                    // and extended name "Sub", and "Main\n" an empty one; this is skipped when an
                    // extended name was already given.
                    item.d = item.c.split("\n", -1)[1];
                    item.c = item.c.split("\n")[0];
                }
                // Both numbers are always 0. For example, id 7 with param "[1,2]" gives the
                // payload {"id":7,"param":[1,2]}, and an empty param gives {"id":7}. The param
                // text is inserted as is, so it must already be valid JSON.
                items.add(new ListEntry(
                        item.c,
                        item.d,
                        item.e,
                        0,
                        0,
                        "{\"id\":" + item.a + ((item.b.length() > 0)?",\"param\":" + item.b:"") + "}"
                ));
                // If several items match, the last one stays selected, since each match overwrites
                // the position.
                if (null != item.f && item.f.equals(data.b)) {
                    adapter.setSelectedPosition(items.size() - 1);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The dialog and button index are unused; the Yes button only forwards to sendSelection.
     */
    private void confirmSelected(ListEntry entry, DialogInterface dialog, int id){
        sendSelection(entry);
    }

    private void onItemClick(AdapterView adapterView, View view, int i, long l){
        adapter.setSelectedPosition(i);
        // Mode 0 applies on tap, while mode 1 only redraws so the radio buttons follow the
        // selection. Any other value just records the position.
        if (0 == data.a) {
            applyCurrent();
        } else if (1 == data.a) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onCancelClick(View view) {
        finish();
    }

    private void onApplyClick(View view) {
        // Nothing is sent until a row has been chosen, because position -1 would fail the list
        // lookup in applyCurrent.
        if (adapter.getSelectedPosition() >= 0) {
            applyCurrent();
        }
    }

    public void sendSelection(ListEntry entry) {
        try {
            // Message 160 carries both numbers and the payload as param1 to param3; any exception
            // while sending is swallowed.
            Message m = Cvtz50Fragment.M1.obtainMessage(160);
            Bundle b = new Bundle();
            b.putInt("param1", entry.firstNumber);
            b.putInt("param2", entry.secondNumber);
            b.putString("param3", entry.payload);
            m.setData(b);
            Cvtz50Fragment.M1.sendMessage(m);
        } catch (Exception ex) {
        }
    }

    public void applyCurrent() {
        // Needs a valid selected position, which onItemClick and onApplyClick provide.
        ListEntry e = (ListEntry) items.get(adapter.getSelectedPosition());
        if (null != e.confirmMessage && !e.confirmMessage.isEmpty()) {
            // The dialog cannot be dismissed by tapping outside it; only Yes sends, and Cancel
            // just closes it.
            new AlertDialog
                    .Builder(this)
                    .setMessage(e.confirmMessage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getString(R.string.button_yes), (d, i) -> confirmSelected(e, d, i))
                    .setNegativeButton(getString(R.string.button_cancel), null)
                    .setCancelable(false)
                    .show();
        } else {
            sendSelection(e);
        }
    }

    public class ItemAdapter extends ArrayAdapter {

        private final Activity activity;
        private final ListView listView;
        private ArrayList items;
        /**
         * -1 means no row is selected; getView compares each row's position against it.
         */
        int selectedPosition = -1;

        public ItemAdapter(Activity activity, ArrayList items, ListView listView) {
            super(activity, R.layout.activity_sf_list_item, items);
            this.activity = activity;
            this.items = items;
            this.listView = listView;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolder vh;
            // Rows are recycled: a view is inflated and its holder stored as the tag only when no
            // old view is passed in.
            if (view == null) {
                vh = new ViewHolder();
                view = inflater.inflate(R.layout.activity_sf_list_item, null, true);
                vh.radio = view.findViewById(R.id.activity_sf_list_item_radioButton);
                // Radio buttons are shown only in mode 1, read from the enclosing activity's data.
                if (1 == data.a) {
                    vh.radio.setVisibility(View.VISIBLE);
                }
                vh.nameView = view.findViewById(R.id.activity_sf_list_item_name);
                vh.extendedNameView = view.findViewById(R.id.activity_sf_list_item_extended_name);
                vh.rowLayout = view.findViewById(R.id.activity_sf_relative_layout);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }
            ListEntry item = (ListEntry) items.get(position);
            vh.nameView.setText(item.name);
            vh.extendedNameView.setText(item.extendedName);
            // Each row's check state is set on every call, so a recycled view does not keep a
            // stale check.
            vh.radio.setChecked(position == selectedPosition);
            return view;
        }
    }
}

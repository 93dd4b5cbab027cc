/*
 * Offers a fixed set of distance labels as radio buttons and saves the picked label as the string
 * preference "route_shakedistance". The row whose label equals the saved string (default "500米")
 * is shown checked. A click stores the label text and dismisses the dialog. switchRegion turns a
 * saved label back into a number of meters.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;

import java.util.ArrayList;
import java.util.List;

public class ShakeAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private Context context;
    private List<String> mData;
    private AlertDialog dialog;

    public ShakeAdapter(final Context context, AlertDialog dialog) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.dialog = dialog;
        // Each label is both the display text and the stored value, so it must match a case in
        // switchRegion exactly.
        mData = new ArrayList<String>();
        mData.add("20米");
        mData.add("50米");
        mData.add("200米");
        mData.add("500米");
        mData.add("1公里");
        mData.add("2公里");
        mData.add("5公里");
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.radioitem, null);
            holder = new ViewHolder();
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.itemradio);
            convertView.setTag(holder);
        }
        if (mData != null) {
            holder.radioButton.setText(mData.get(position));
            // The preference is read for each bound row and compared exactly, so stored text
            // outside this list matches no row.
            if (mData.get(position).equals(AppPrefs.getSharedString(context, "route_shakedistance", "500米"))) {
                holder.radioButton.setChecked(true);
            }
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton radioButton = (RadioButton) v;
                    radioButton.setChecked(true);
                    // Saves the button's text, which is the label set in this method, so the
                    // stored value is one of the seven entries.
                    AppPrefs.putSharedString(context, "route_shakedistance", radioButton.getText().toString());
                    dialog.dismiss();
                }
            });
        }
        return convertView;
    }

    public class ViewHolder {
        public RadioButton radioButton;

    }

    /**
     * Maps a label to meters; for example, "2公里" gives 2000. Any other string gives 0, and a null
     * region throws NullPointerException because a Java switch on a String dereferences it.
     */
    public static int switchRegion(String region) {
        switch (region) {
            case "20米":
                return 20;
            case "50米":
                return 50;
            case "200米":
                return 200;
            case "500米":
                return 500;
            case "1公里":
                return 1000;
            case "2公里":
                return 2000;
            case "5公里":
                return 5000;
            default:
                return 0;
        }
    }
}

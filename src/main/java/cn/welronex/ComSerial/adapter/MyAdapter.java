/*
 * Feeds a list view one row per string. getView inflates item_dialog only when no recycled row is
 * passed in, then casts that row to TextView and sets the string, so the root of item_dialog must
 * be a TextView. Item ids are the positions. The array is stored as given and is read on every
 * call.
 */
package cn.welronex.ComSerial.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.welronex.ComSerial.R;

/**
 * One row for each string of the picker list (serial port paths or baud rates).
 */
public class MyAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept by reference, not copied, and never null-checked: a null array makes getCount throw
     * NullPointerException.
     */
    private String[] items;

    public MyAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only its text is replaced, so any other change
        // made to a row would carry over to the next position shown in it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog, parent, false);
        }
        ((TextView) convertView).setText(items[position]);
        return convertView;
    }
}

/*
 * Binds MediaStore video rows to two-line list items, with the display name on top and a readable
 * size below. CursorAdapter calls newView to inflate a row and bindView to fill it from the
 * cursor's current row.
 */
package com.rentevan.tubevideocutter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Shows the MediaStore video rows, one row a video: its display name over its size.
 */
public class VideoAdapter extends CursorAdapter {

    public VideoAdapter(Context context, Cursor cursor) {
        // Flags 0 register no content observer and do no auto-requery, so the list refreshes only
        // when a new cursor is handed in.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The platform's two-line item has text1 and text2, which bindView fills.
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nameTV = (TextView) view.findViewById(android.R.id.text1);
        TextView sizeTV = (TextView) view.findViewById(android.R.id.text2);
        // getColumnIndexOrThrow throws if the cursor lacks the column, so the query must project
        // DISPLAY_NAME and SIZE.
        nameTV.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
        // Uses decimal units; for example, 1048576 bytes shows as "1.05 MB".
        sizeTV.setText(Formatter.formatFileSize(context, size));
    }
}

/*
 * Shows string items in a spinner and adds an icon from the assets folder "waffenart" to both the
 * selected view and each dropdown row. The icon is picked by the row's position. It is loaded once
 * per position into the icons cache, tinted to the row's text color and placed left of the text.
 */
package de.ixdavo.ipsctrainer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.InputStream;

public class IconSpinnerAdapter extends ArrayAdapter<String> {
    /**
     * Position i uses files[i], and the icons cache has one slot per entry, so items[i] must match
     * files[i].
     */
    private final String[] files = {
            "ic_kurzwaffe_pistole.png",
            "ic_langwaffe_gewehr.png",
            "ic_langwaffe_pcc.png",
            "ic_langwaffe_flinte.png",
            "ic_langwaffe_mini_rifle.png"
    };
    private final Drawable[] icons = new Drawable[5];

    public IconSpinnerAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_spinner_dropdown_item, items);
    }

    // Loads the icon from assets once and caches it
    private Drawable iconFor(int position) {
        // A cached icon is returned without touching the assets again.
        Drawable icon = icons[position];
        if (icon != null) return icon;
        try {
            Context context = getContext();
            // If opening or decoding fails, null is returned and nothing is cached, so the next
            // call tries to load again and the row shows no icon.
            InputStream inputStream = context.getAssets().open("waffenart/" + files[position]);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            icon = new BitmapDrawable(context.getResources(), bitmap);
            icons[position] = icon;
        } catch (Exception e) {
            return null;
        }
        return icon;
    }

    void applyIcon(View view, int position) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Drawable icon = iconFor(position);
            if (icon != null) {
                // SRC_IN keeps the icon's shape and replaces its colors with the text color. The
                // same cached Drawable serves every row at that position, so this filter and the
                // bounds apply to all of them.
                icon.setColorFilter(textView.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
                // 32 dp converted to pixels, for example 64 px at density 2; the padding below is
                // in raw pixels.
                int size = (int) (32 * textView.getResources().getDisplayMetrics().density);
                icon.setBounds(0, 0, size, size);
                // setCompoundDrawables uses the bounds set above, not the bitmap's own size.
                textView.setCompoundDrawables(icon, null, null, null);
                textView.setCompoundDrawablePadding(24);
            }
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Rows may be recycled views, so the icon is applied again on every call.
        View view = super.getDropDownView(position, convertView, parent);
        applyIcon(view, position);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        applyIcon(view, position);
        return view;
    }
}

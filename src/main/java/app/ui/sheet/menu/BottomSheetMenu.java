/*
 * Builds a vertical list of text rows from a menu resource. The optional title row comes first
 * because the constructor adds it before inflate runs. Each item row calls the listener with its
 * MenuItem when tapped, and the listener's return value is not used.
 */
package app.ui.sheet.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.leicester.news.football.R;

import java.util.List;

import app.util.DisplayUtils;

/** A menu resource shown as rows in a bottom sheet; tapping a row hands its item to the listener. */
public class BottomSheetMenu extends LinearLayout {
    public enum Style { LIST }

    public interface ItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final ItemClickListener listener;
    private final boolean dark;

    public BottomSheetMenu(Context context, Style style, CharSequence title, ItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
        if (title != null)
            addView(row(title));
    }

    /** Adds a row for each visible item of the menu resource, leaving out the hidden ids. */
    public void inflate(int menuRes, List<Integer> hiddenIds) {
        // A PopupMenu is made only to get an empty Menu to inflate the resource into; hiddenIds
        // must not be null.
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new android.view.MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId()))
                continue;
            TextView row = row(item.getTitle());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        // 16dp of padding on every side, for example 32 pixels at density 2.
        int padding = DisplayUtils.dpToPx(getContext(), 16);
        row.setPadding(padding, padding, padding, padding);
        row.setText(text);
        // The title colour of the dark or light theme, chosen once in the constructor.
        row.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
        return row;
    }
}

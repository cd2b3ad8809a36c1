// Small stand-in for the Cardslib library (it.gmariotti.cardslib), written for this app.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Vertical LinearLayout that holds the rows of a CardWithList. */
public class LinearListView extends LinearLayout {

    public LinearListView(Context context) {
        this(context, null);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}

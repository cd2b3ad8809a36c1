// Small stand-in for the Cardslib library (it.gmariotti.cardslib), written for this app.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A card header built from an inner layout resource. */
public class CardHeader {

    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Fills the inflated inner layout. By default a bare TextView gets the title. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view instanceof TextView && mTitle != null) {
            ((TextView) view).setText(mTitle);
        }
    }
}

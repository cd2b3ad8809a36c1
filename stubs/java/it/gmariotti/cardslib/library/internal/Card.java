// Small stand-in for the Cardslib library (it.gmariotti.cardslib), written for this app.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/** A card: a context plus an optional header. */
public class Card {

    protected Context mContext;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }
}

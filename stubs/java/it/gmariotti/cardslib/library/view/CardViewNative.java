// Small stand-in for the Cardslib library (it.gmariotti.cardslib), written for this app.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/** A CardView that renders a Card: its header, then its rows for a CardWithList. */
public class CardViewNative extends CardView {

    protected Card mCard;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardViewNative(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        render();
    }

    public void replaceCard(Card card) {
        setCard(card);
    }

    protected void render() {
        removeAllViews();
        if (mCard == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        CardHeader header = mCard.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getInnerLayout(), content, false);
            content.addView(headerView);
            header.setupInnerViewElements(content, headerView);
        }

        if (mCard instanceof CardWithList) {
            final CardWithList listCard = (CardWithList) mCard;
            final LinearListView listView = new LinearListView(getContext());
            List<CardWithList.ListObject> children = listCard.getLinearListAdapterItems();
            for (int i = 0; i < children.size(); i++) {
                final int position = i;
                final CardWithList.ListObject child = children.get(i);
                View convertView = inflater.inflate(listCard.getChildLayoutId(), listView, false);
                View row = listCard.setupChildView(position, child, convertView, listView);
                if (row == null) {
                    row = convertView;
                }
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CardWithList.OnItemClickListener l = child.getOnItemClickListener();
                        if (l != null) {
                            l.onItemClick(listView, v, position, child);
                        }
                    }
                });
                listView.addView(row);
            }
            content.addView(listView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}

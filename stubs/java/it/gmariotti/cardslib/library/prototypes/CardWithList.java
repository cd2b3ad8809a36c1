// Small stand-in for the Cardslib library (it.gmariotti.cardslib), written for this app.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/** A card with a header and a list of rows, rendered by CardViewNative. */
public abstract class CardWithList extends Card {

    protected List<ListObject> mChildren = new ArrayList<ListObject>();

    public CardWithList(Context context) {
        super(context);
    }

    public abstract CardHeader initCardHeader();

    public abstract void initCard();

    public abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();

    /** Builds the header, the card and the rows. */
    public void init() {
        CardHeader header = initCardHeader();
        if (header != null) {
            addCardHeader(header);
        }
        initCard();
        List<ListObject> children = initChildren();
        mChildren = children != null ? children : new ArrayList<ListObject>();
    }

    /** The rows to render. */
    public List<ListObject> getLinearListAdapterItems() {
        return mChildren;
    }

    public interface ListObject {
        Card getParentCard();

        OnItemClickListener getOnItemClickListener();

        void setOnItemClickListener(OnItemClickListener onItemClickListener);
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {

        protected Card mParentCard;
        protected OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        @Override
        public Card getParentCard() {
            return mParentCard;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }

        @Override
        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }
    }
}

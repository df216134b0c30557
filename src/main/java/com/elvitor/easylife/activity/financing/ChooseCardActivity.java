/*
 * Lets the user pick one bank card from a list passed in through the launching intent, and hands
 * the whole list back with the chosen card flagged. loadCards copies the serializable "chooseInfo"
 * extra into the shared cards list. setupCardList then attaches ChooseCardAdapter and a click
 * listener. A click clears every isChoose flag, sets the tapped card's flag, and finishes with
 * RESULT_OK, putting the same list back under the same "chooseInfo" key. The adapter and the
 * listener both read the cards field, so it must be filled before the adapter is attached.
 */
package com.elvitor.easylife.activity.financing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.myaccount.ChooseCardBean;

import java.util.ArrayList;

public class ChooseCardActivity extends BaseActivity {

    /**
     * Filled by ViewUtils.inject in onCreate and is null until then.
     */
    @ViewInject(R.id.card_lv)
    private ListView cardListView;

    /**
     * The adapter and the click listener share this list, and the listener sends this same
     * instance back as the result.
     */
    ArrayList<ChooseCardBean> cards = new ArrayList<ChooseCardBean>();

    ChooseCardAdapter cardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_card_layout);

        // Injection looks views up in the layout, so it has to follow setContentView. It also has
        // to come before loadCards, because setupCardList uses cardListView.
        ViewUtils.inject(this);

        loadCards();
    }

    private void loadCards() {
        Bundle b = getIntent().getExtras();

        ArrayList<ChooseCardBean> srcCards = new ArrayList<ChooseCardBean>();
        // A missing bundle, a missing key or a null value each leave srcCards empty. The cast that
        // follows is unchecked.
        if (b != null && b.containsKey("chooseInfo") && b.getSerializable("chooseInfo") != null) {
            srcCards = (ArrayList<ChooseCardBean>) getIntent().getExtras().getSerializable("chooseInfo");
        }

        // With no cards nothing is set up: no title, no back button, no adapter and no listener.
        if (srcCards.size() > 0) {
            // Clearing before addAll keeps a second call from duplicating entries.
            cards.clear();
            cards.addAll(srcCards);
            setupCardList();
        }
    }

    private void setupCardList() {
        setTitleText("选择银行卡");
        showBackButton();

        ChooseCardBean cBean = cards.get(0);

        cardAdapter = new ChooseCardAdapter();
        cardListView.setAdapter(cardAdapter);

        cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing every flag first leaves exactly one card chosen. For example, tapping
                // position 2 of three cards gives the flags false, false, true.
                for (int i = 0; i < cards.size(); i++) {
                    cards.get(i).isChoose = false;
                }

                cards.get(position).isChoose = true;

                cardAdapter.notifyDataSetChanged();

                Intent dataIntent = new Intent();
                Bundle bundle = new Bundle();
                // The caller gets back the list it sent, under the same key, and finds the chosen
                // card through its isChoose flag.
                bundle.putSerializable("chooseInfo", cards);
                dataIntent.putExtras(bundle);

                // setResult has to come before finish so the result reaches the caller.
                ChooseCardActivity.this.setResult(RESULT_OK, dataIntent);
                ChooseCardActivity.this.finish();
            }
        });
    }

    class ChooseCardAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int position) {
            return cards.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChooseCardBean cardInfo = cards.get(position);

            ViewHolder holder;
            // Rows are inflated and their child views looked up only when no recycled view is
            // offered. A recycled view brings its ViewHolder back through its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(ChooseCardActivity.this).inflate(R.layout.choose_card_item, null);

                holder = new ViewHolder();
                holder.bankImage = (ImageView) convertView.findViewById(R.id.bank_imv);
                holder.bankNameView = (TextView) convertView.findViewById(R.id.bank_tv);
                holder.cardTailView = (TextView) convertView.findViewById(R.id.bank_card_tv);
                holder.chooseImage = (ImageView) convertView.findViewById(R.id.choose_img);
                holder.bankLayout = (LinearLayout) convertView.findViewById(R.id.choose_bank_linear);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bankNameView.setText(cardInfo.cardBean.bankName);
            String card = cardInfo.cardBean.abkCard;
            // Only the last four digits are shown. For example, "12345678" (length 8) gives
            // substring(4, 8), which is "5678". A number of four or fewer digits is shown whole.
            if (card.length() > 4) {
                holder.cardTailView.setText("尾号(" + card.substring(card.length() - 4, card.length()) + ")");
            } else {
                holder.cardTailView.setText("尾号(" + card + ")");
            }

            // bitmapUtils comes from BaseActivity, because this class does not declare it.
            bitmapUtils.display(holder.bankImage, cardInfo.cardBean.bankImg);

            // Both branches set visibility, because a recycled row keeps the state of the card it
            // showed before.
            if (cardInfo.isChoose) {
                holder.chooseImage.setVisibility(View.VISIBLE);
            } else {
                holder.chooseImage.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView bankImage;
            TextView bankNameView;
            TextView cardTailView;
            LinearLayout bankLayout;
            ImageView chooseImage;
        }
    }
}

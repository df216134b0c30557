/*
 * Shows the passed history list and returns the index of the tapped entry as "position". The
 * caller has to look that index up in its own list.
 */
package com.elvitor.easylife.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.bank.BankItem;
import com.elvitor.easylife.model.bank.BankSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 缴费历史号码选择。传入 history（BankItem列表，checked为当前选中的号码），选中后返回 position（下标）。
 */
public class HistoryFlowActivity extends BaseActivity {

    private ArrayList<BankItem> historyList = new ArrayList<BankItem>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_flow);
        setTitleText("缴费历史");
        showBackButton();

        // The instanceof check also covers a missing extra, which leaves the list empty; the
        // elements' types are not checked.
        Object history = getIntent().getSerializableExtra("history");
        if (history instanceof List) {
            historyList.addAll((List<BankItem>) history);
        }

        ListView listView = (ListView) findViewById(R.id.lv_history_flow);
        listView.setAdapter(new BankSpinnerAdapter(this, historyList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the index is returned; leaving with back sets no result, so the caller gets
                // Activity's default canceled result.
                Intent data = new Intent();
                data.putExtra("position", position);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}

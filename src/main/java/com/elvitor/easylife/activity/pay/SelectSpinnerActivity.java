/*
 * Shows the passed option names as a checkable list, with the passed index marked, and returns the
 * tapped name and its index. The "postion" key is spelled the same way in both directions, and the
 * index goes both ways as a decimal string.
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
 * 缴费城市/单位选择。传入 lists（选项名称）、postion（当前选中的下标，字符串）、title；
 * 选中后返回 unitstr（选中的名称）和 postion（选中的下标，字符串）。
 */
public class SelectSpinnerActivity extends BaseActivity {

    /**
     * names keeps the plain strings for the result, and items wraps them for BankSpinnerAdapter at
     * the same indexes.
     */
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<BankItem> items = new ArrayList<BankItem>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_spinner);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        setTitleText(title == null ? "请选择" : title);
        showBackButton();

        Object lists = intent.getSerializableExtra("lists");
        // A missing or non-List extra leaves the list empty.
        if (lists instanceof List) {
            names.addAll((List<String>) lists);
        }
        int selected = -1;
        try {
            // Integer.parseInt throws NumberFormatException for null too, so a missing index is
            // handled by the same catch and stays -1.
            selected = Integer.parseInt(intent.getStringExtra("postion"));
        } catch (NumberFormatException e) {
            // 没有传入或不是数字时不勾选任何一项
        }
        // Example: "2" checks the third item; -1 or an index past the end checks none.
        for (int i = 0; i < names.size(); i++) {
            BankItem item = new BankItem();
            item.name = names.get(i);
            item.checked = (i == selected);
            items.add(item);
        }

        ListView listView = (ListView) findViewById(R.id.lv_select_spinner);
        listView.setAdapter(new BankSpinnerAdapter(this, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The name comes from names at the tapped index, and the index goes back as a
                // string, e.g. "2".
                data.putExtra("unitstr", names.get(position));
                data.putExtra("postion", String.valueOf(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}

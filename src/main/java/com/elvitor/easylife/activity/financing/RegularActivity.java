/*
 * Shows a fixed-term product's earnings from intent extras: held asset, yesterday's and total
 * earnings as strings, plus the rate and term of an optional serialized Product. The product name,
 * when passed, becomes the title.
 */
package com.elvitor.easylife.activity.financing;

import android.os.Bundle;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.Product;

/**
 * 定期产品收益。显示“我的定期”传入的持有资产（AllAssect）、昨日收益（YesterdayEarnings）、
 * 累计收益（AllEarnings）和产品（product）的年化收益率与起止日期。
 */
public class RegularActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regular);

        Bundle bundle = getIntent().getExtras();
        // An empty Bundle stands in for missing extras, so the getString calls below return null
        // instead of failing.
        if (bundle == null) {
            bundle = new Bundle();
        }
        String productName = bundle.getString("productName");
        setTitleText(productName == null ? "定期收益" : productName);
        showBackButton();

        ((TextView) findViewById(R.id.tv_regular_all_asset)).setText(bundle.getString("AllAssect"));
        ((TextView) findViewById(R.id.tv_regular_yesterday_earnings)).setText(bundle.getString("YesterdayEarnings"));
        ((TextView) findViewById(R.id.tv_regular_all_earnings)).setText(bundle.getString("AllEarnings"));

        // Rate and term are filled only when a Product was passed; otherwise those views keep
        // their layout text.
        Product product = (Product) bundle.getSerializable("product");
        if (product != null) {
            ((TextView) findViewById(R.id.tv_regular_rate)).setText(product.getAnnualizedRate());
            ((TextView) findViewById(R.id.tv_regular_term)).setText(product.getFncBegin() + " 至 " + product.getFncEnds());
        }
    }
}

/*
 * Runs a two-page mobile data top-up flow held in a ViewFlipper: a phone page where the user
 * enters or picks a number and sees a grid of data packages, and a confirm page showing the chosen
 * package before payment. Typing 11 or more characters sends the number to the server, and
 * PhoneQueryCallback refills the shared products list, redraws the grid and wires grid clicks to
 * the confirm page. Tapping pay bundles the selected product into an Intent for WebEcpay, and a
 * broadcast receiver registered in onCreate reports the payment outcome with a dialog.
 * selectedIndex and balance link the grid, the confirm page and the pay button, so a grid click
 * must come before payment.
 */
package com.elvitor.easylife.activity.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.model.ProductPrice;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.view.PriceItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 流量充值页面
 */
public class TrafficRechargeActivity extends BaseActivity implements View.OnClickListener {
    private ViewFlipper viewFlipper;
    private View phoneView;
    private View confirmView;
    private TableRow queryLine;
    private TableRow payLine;
    LinearLayout checkedImg;

    private TextView phoneInfo;
    private EditText phoneNumEdit;

    private GridView productGrid;
    TextView queryText;

    TextView userNoText;
    TextView oweBalanceText;
    TextView realityOweBalanceText;
    TextView oweOmenText;
    TextView userRangeText;
    TextView payQueryText;
    /**
     * Original price of the selected product, set by showConfirmDetails; onClick starts payment
     * only when it is above zero.
     */
    Double balance = 0.0;
    /**
     * Shared by the query callback, the grid adapter, the confirm page and the pay handler;
     * refreshProductList adds placeholder items to this same list when it is empty.
     */
    private List<ProductPrice> products = new ArrayList<ProductPrice>();
    /**
     * Stays -1 until a grid item is clicked, so showConfirmDetails and the pay handler rely on the
     * click having happened first.
     */
    private int selectedIndex = -1;
    /**
     * True after a query was sent for the current input, so shortening the number below 11
     * characters resets the grid only once.
     */
    private boolean phoneQueried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_flow);

        // Views must exist before the receiver can show dialogs that flip pages.
        initViews();
        IntentFilter filter = new IntentFilter("com.syncomni.elifechargefinish");
        registerAppReceiver(payFinishReceiver, filter);
    }

    public void initViews() {
        this.setTitle(R.string.game_charge);
        viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);

        phoneView = getLayoutInflater().inflate(R.layout.activity_phonerecharge, null);
        confirmView = getLayoutInflater().inflate(R.layout.activity_trafficrecharge_confirm, null);
        queryLine = (TableRow) findViewById(R.id.line_query);
        payLine = (TableRow) findViewById(R.id.line_pay);
        checkedImg = (LinearLayout) findViewById(R.id.checkedimg);
        // Adding phoneView first and confirmView second makes showNext move to confirm and
        // showPrevious move back to phone.
        viewFlipper.addView(phoneView);
        viewFlipper.addView(confirmView);

        queryText = (TextView) phoneView.findViewById(R.id.tv_query);
        phoneInfo = (TextView) findViewById(R.id.tv_phone_info);
        productGrid = (GridView) findViewById(R.id.grid_phone_recharge);

        phoneNumEdit = (EditText) phoneView.findViewById(R.id.edit_phone_num);

        phoneNumEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit that leaves 11 or more characters sends another query, not only the
                // edit that reaches 11.
                if (s.length() >= 11) {
                    queryPhone(phoneNumEdit.getText().toString().trim());
                    phoneQueried = true;
                } else if (phoneQueried) {
                    // Redraws whatever products currently holds in the disabled look; placeholders
                    // are added only if the list is empty.
                    refreshProductList(products, false);
                    productGrid.setEnabled(false);
                    phoneQueried = false;
                    phoneInfo.setText("");
                }
            }
        });
        // Setting the text fires the watcher above, so an account id of 11 or more characters
        // queries its packages as soon as the page opens.
        if (!loginModel.accountId.equals("")) {
            phoneNumEdit.setText(loginModel.accountId);
        }
        userNoText = (TextView) confirmView.findViewById(R.id.tv_userno);
        oweBalanceText = (TextView) confirmView.findViewById(R.id.tv_owebalance);
        oweOmenText = (TextView) confirmView.findViewById(R.id.tv_oweomen);
        userRangeText = (TextView) confirmView.findViewById(R.id.tv_user_range);
        realityOweBalanceText = (TextView) confirmView.findViewById(R.id.tv_realityowebalance);
        payQueryText = (TextView) confirmView.findViewById(R.id.tv_pay_query);

        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isFastClick()) {
                    return;
                }
                // On the confirm page back returns to the phone page; on the phone page it closes
                // the activity.
                View temp = viewFlipper.getCurrentView();
                if (temp == confirmView) {
                    viewFlipper.showPrevious();
                    updateTabHighlight(temp);
                } else {
                    finish();
                }
            }
        });
        refreshProductList(products, false);

    }

    @Override
    public void onClick(View v) {
        if (AppUtil.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.tv_pay_query) {
            // balance comes from the selected product's original price in showConfirmDetails, so
            // payment is blocked until a package with a positive price was chosen.
            if (balance > 0.0) {
                Bundle data = new Bundle();
                data.putString("channel", "易生活app");
                data.putString("userNo", phoneNumEdit.getText().toString().trim());
                // The amount charged is the discounted price, falling back to the original price
                // when the discounted one is blank; the callback stores "" when the server omits
                // it, so this check covers that case.
                if (products.get(selectedIndex).getFavorprice().trim().equals("")) {
                    data.putString("arrearage", products.get(selectedIndex).getPrice());
                } else {
                    data.putString("arrearage", products.get(selectedIndex).getFavorprice());
                }
                // Matches the productType value sent by queryPhone.
                data.putString("productType", "1");
                data.putString("productCode", products.get(selectedIndex).getProductCode());
                data.putString("priceVersion", products.get(selectedIndex).getPriceVersion());
                data.putString("costDiscount", products.get(selectedIndex).getCostdiscount());
                data.putString("saleDiscount", products.get(selectedIndex).getFavordiscount());
                data.putString("productName", products.get(selectedIndex).getProductName());
                data.putString("costprice", products.get(selectedIndex).getCostprice());//原价
                data.putString("saleprice", products.get(selectedIndex).getFavorprice());//优惠价
                Intent intent = new Intent();
                intent.setClass(this, WebEcpay.class);
                intent.putExtra("payInfo", data);
                // The payment page receives the confirm-pay URL as its action next to the bundled
                // order data.
                intent.putExtra("action", ServerUrls.getInstance().jsonConfirmPayWxUrl());
                startActivity(intent);
            }

        } else if (v.getId() == R.id.img_contact) {
            // Request code 1 is the one onActivityResult handles to fill the number from the
            // picked contact.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Passing confirmView, as the back paths do, fails the first test's negation and highlights
     * queryLine; passing phoneView, as a grid click does, falls to the second branch and
     * highlights payLine.
     */
    private void updateTabHighlight(View temp) {
        if (temp != phoneView) {
            queryLine.setBackgroundResource(R.color.mcline1);
            payLine.setBackgroundResource(R.color.mcline0);
        } else if (temp != confirmView) {
            payLine.setBackgroundResource(R.color.mcline1);
            queryLine.setBackgroundResource(R.color.mcline0);
        }
    }

    /**
     * Parses the number-lookup reply: a body that does not start with "{" gives a generic error
     * toast, result "T" rebuilds the product grid, and any other result shows a failure toast and
     * disables the grid.
     */
    class PhoneQueryCallback implements AsyncHttpRequest.ResultCallback {

        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            if (result != null && result.startsWith("{")) {
                try {
                    JSONObject jsonObject = new org.json.JSONObject(result);
                    JSONObject jsonObject2 = null;
                    // info is read only if present; the success branch then takes city and carrier
                    // name from it.
                    if (jsonObject.has("info")) {
                        jsonObject2 = jsonObject.getJSONObject("info");
                    }
                    if (jsonObject.optString("result").trim().equals("T")) {
                        phoneInfo.setText(jsonObject2.optString("city") + jsonObject2.optString("catName"));
                        JSONArray jsonArray = jsonObject.getJSONArray("productList");
                        // The old list, including any placeholders, is replaced in place so the
                        // adapter and other readers see the new products.
                        products.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject child = jsonArray.getJSONObject(i);
                            ProductPrice product = new ProductPrice();
                            product.setCostprice(child.optString("costprice"));
                            product.setId(child.optString("id"));
                            product.setOpenFlag(child.optString("openFlag"));
                            product.setPrice(child.optString("price"));
                            product.setPriceVersion(child.optString("priceVersion"));
                            product.setProductCode(child.optString("productCode"));
                            product.setProductName(child.optString("productName"));
                            product.setProductScale(child.optString("productScale"));
                            product.setProductType(child.optString("productType"));
                            product.setProvince(child.optString("province"));
                            product.setUnit(child.optString("unit"));
                            product.setCostdiscount(child.optString("costdiscount"));
                            product.setFavordiscount(child.optString("favordiscount"));
                            // A missing favorprice becomes "" so later blank checks fall back to
                            // the plain price instead of meeting a null.
                            if (child.has("favorprice")) {
                                product.setFavorprice(child.optString("favorprice"));
                            } else {
                                product.setFavorprice("");
                            }
                            products.add(product);
                        }
                        // With no products the call below still runs, but refreshProductList then
                        // fills placeholders and forces the grid disabled despite the true flag.
                        if (products.size() <= 0) {
                            Toast tost = Toast.makeText(getApplicationContext(), "此号码暂无法充值，请稍后重试！" + jsonObject2.optString("errorCode"), Toast.LENGTH_LONG);
                            tost.setGravity(Gravity.CENTER, 0, 0);
                            tost.show();
                            phoneInfo.setText(R.string.phone_operators_hint);
                        }
                        productGrid.setEnabled(true);
                        refreshProductList(products, true);

                        // Set after each successful query, so grid clicks only lead to the confirm
                        // page once real products are loaded.
                        setProductClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                selectedIndex = position;
                                // showNext is the confirm page because of the order views were
                                // added in initViews.
                                viewFlipper.showNext();
                                updateTabHighlight(phoneView);
                                showConfirmDetails();
                            }
                        });
                    } else {
                        Toast tost = Toast.makeText(getApplicationContext(), "手机号查询失败!", Toast.LENGTH_LONG);
                        tost.setGravity(Gravity.CENTER, 0, 0);
                        tost.show();
                        refreshProductList(products, false);
                        productGrid.setEnabled(false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showToast("请求出错，请稍后再试");
            }
        }
    }

    private void queryPhone(String phone) {
        if (phone.trim().equals("")) {
            return;
        }

        showLoadingDialogWithMessage("正在查询……");
        // Builds the name/value string for get2 with "#,#" between every token:
        // "userNo#,#<phone>#,#productType#,#1".
        String vecName = "userNo#,#";
        String stemp = "";
        stemp = phone + "#,#";
        vecName = vecName + stemp;
        vecName = vecName + String.format("productType#,#%s", "1");
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(this);
        asyncHttpRequest.get2(ServerUrls.getInstance().jsonGetByPhoneNumWxUrl(), vecName, new PhoneQueryCallback());
    }

    private void refreshProductList(final List<ProductPrice> proList, boolean isEnable) {
        // An empty list gets seven display-only packages with names and discounted prices but no
        // product codes, and the grid is disabled so they cannot be selected.
        if (proList.size() <= 0) {
            String[] productName = {"移动流量10M 3元", "移动流量30M 5元", "移动流量70M 10元", "移动流量150M 20元", "移动流量500M 30元", "移动流量1G 50元", "移动流量2G 70元"};
            String[] favPrice = {"3", "5", "10", "20", "30", "50", "70"};
            for (int i = 0; i < productName.length; i++) {
                ProductPrice product = new ProductPrice();
                product.setProductName(productName[i]);
                product.setFavorprice(favPrice[i]);
                proList.add(product);
            }
            productGrid.setEnabled(false);
            isEnable = false;
        }
        // The flag is copied into a final local so the anonymous adapter can read it.
        final boolean itemsEnabled = isEnable;
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return proList.size();
            }

            @Override
            public Object getItem(int position) {
                return proList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PriceItemView view;
                if (convertView == null) {
                    view = new PriceItemView(TrafficRechargeActivity.this);
                    // The disabled background is set only when an item view is first created; a
                    // recycled view keeps the look it was created with.
                    if (!itemsEnabled) {
                        view.setBackground(R.drawable.rectangle_disable_bg);
                    }
                } else {
                    view = (PriceItemView) convertView;
                }
                TextView textViewAbove = (TextView) view.findViewById(R.id.textViewAbove);
                TextView textViewBelow = (TextView) view.findViewById(R.id.textViewBelow);

                ProductPrice product = proList.get(position);

                textViewAbove.setText(extractDataSize(product));
                if (product.getFavorprice().trim().equals("")) {
                    // parseDouble then concatenation shows "3" as "3.0元".
                    textViewBelow.setText(Double.parseDouble(product.getPrice()) + "元");
                } else {
                    textViewBelow.setText(Double.parseDouble(product.getFavorprice()) + "元");
                }
                return view;
            }
        };
        productGrid.setAdapter(adapter);
    }

    private void setProductClickListener(AdapterView.OnItemClickListener listener) {
        productGrid.setOnItemClickListener(listener);
    }

    /**
     * Returns the size part of the product name: the text from the first digit up to and including
     * the first "M", or "G" if there is no "M". For "移动流量10M 3元" index1 is 6, str is "移动流量10M",
     * the first digit is at 4, and the result is "10M".
     */
    private String extractDataSize(ProductPrice product) {
        String productName = product.getProductName();
        int index1;
        if (productName.indexOf("M") == -1) {
            index1 = productName.indexOf("G");
        } else {
            index1 = productName.indexOf("M");
        }
        // If the name has neither letter, index1 is -1, the loop does not run, and an empty string
        // is returned.
        int leng = index1;
        String str = productName.substring(0, leng + 1);
        String omenNum = "";
        for (int i = 0; i < leng; i++) {
            if (StringUtils.startsWithDigit(str.substring(i, i + 1))) {
                omenNum = productName.substring(i, leng + 1);
                break;
            }
        }
        return omenNum;
    }

    private void showConfirmDetails() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard left open from typing the number before the confirm page is shown.
        imm.hideSoftInputFromWindow(userNoText.getWindowToken(), 0);

        userNoText.setText(phoneNumEdit.getText().toString());
        oweOmenText.setText(extractDataSize(products.get(selectedIndex)));
        // Scale "1" means the package is shown as valid across China; otherwise its province is
        // shown.
        if (products.get(selectedIndex).getProductScale().equals("1")) {
            userRangeText.setText("中国");
        } else {
            userRangeText.setText(products.get(selectedIndex).getProvince());
        }
        oweBalanceText.setText(Double.parseDouble(products.get(selectedIndex).getPrice()) + "元");
        if (products.get(selectedIndex).getFavorprice().trim().equals("")) {
            realityOweBalanceText.setText(Double.parseDouble(products.get(selectedIndex).getPrice()) + "元");
        } else {
            realityOweBalanceText.setText(Double.parseDouble(products.get(selectedIndex).getFavorprice()) + "元");
        }

        // Uses the original price, not the discounted one, to decide whether paying is allowed and
        // how the pay button is drawn.
        balance = Double.parseDouble(products.get(selectedIndex).getPrice());
        if (balance > 0.0) {
            payQueryText.setBackgroundResource(R.drawable.roundcornertv);
        } else {
            payQueryText.setBackgroundResource(R.drawable.btnclickfalse);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the title-bar back listener; the method returns true for every key, so no key
        // event reaches the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View temp = viewFlipper.getCurrentView();
            if (temp == confirmView) {
                viewFlipper.showPrevious();
                updateTabHighlight(temp);
            } else {
                finish();
            }
        }
        return true;
    }

    private BroadcastReceiver payFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is the same one the filter in onCreate registers for.
            if (intent.getAction().equals("com.syncomni.elifechargefinish")) {
                intent.getExtras().getString("msg");
                // Only the "succ" flag decides the dialog; both outcomes offer finishing the
                // activity or staying to recharge again.
                boolean su = intent.getExtras().getBoolean("succ");
                if (su) {
                    showConfirmDialog("", "充值成功", "完成", "继续充值", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Continuing returns to the phone page if the confirm page is still
                            // showing, so another package can be chosen.
                            View temp = viewFlipper.getCurrentView();
                            if (temp == confirmView) {
                                viewFlipper.showPrevious();
                                updateTabHighlight(temp);
                            }
                            dialog.dismiss();
                        }
                    });
                } else {
                    showConfirmDialog("", "充值失败", "完成", "继续充值", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            View temp = viewFlipper.getCurrentView();
                            if (temp == confirmView) {
                                viewFlipper.showPrevious();
                                updateTabHighlight(temp);
                            }
                            dialog.dismiss();
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (payFinishReceiver != null) {
            // Removes the receiver registered in onCreate so it does not outlive the activity.
            unregisterReceiver(payFinishReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 判断是哪一个申请码

        switch (requestCode) {
            // Result of the contact picker started from the img_contact click.
            case 1:
                // 判断请求是否成功
                if (resultCode == RESULT_OK) {

                    Uri uri = data.getData();
                    // 获取游标
                    Cursor cursor = managedQuery(uri, null, null, null, null);
                    // The picked contact's row is moved to before readContactPhone reads its
                    // columns.
                    cursor.moveToFirst();
                    String num = readContactPhone(cursor).replace(" ", "");
                    // Setting the text triggers the watcher, so a number of 11 or more characters
                    // is queried straight away.
                    phoneNumEdit.setText(num);
                }
                break;
        }
    }

    /**
     * Looks up the phone rows for the contact's _ID and keeps the last number found, or "" if the
     * contact has none.
     */
    private String readContactPhone(Cursor cursor) {
        // 取出联系人是否有电话的索引
        int columnIndex_hasPhoneNumber = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
        // 判断是否有值
        int hasPhoneNumber = cursor.getInt(columnIndex_hasPhoneNumber);
        String number = "";
        if (hasPhoneNumber > 0) {
            // 获取索引
            int columnIndex_id = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            // 根据联系人的索引取出联系人的ID
            String id = cursor.getString(columnIndex_id);

            // 查询联系人的电话
            Cursor cursor_number = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id=" + id, null, null);
            // 判断游标是否有内容
            if (cursor_number.moveToFirst()) {
                // 遍历整个游标
                while (!cursor_number.isAfterLast()) {
                    // 获取索引
                    int phoneIndex = cursor_number.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    // 根据索引取出联系人的电话号码
                    number = cursor_number.getString(phoneIndex);
                    // 游标进行下移
                    cursor_number.moveToNext();
                }
                // 关闭游标
                if (!cursor_number.isClosed()) {
                    cursor_number.close();
                }
            }
        }
        // A "+86" prefix is removed first; a number that then starts with "86" loses those two
        // characters as well.
        if (number.startsWith("+86")) {
            number = number.substring(number.indexOf("+86") + 3);
        }
        if (number.startsWith("86")) {
            number = number.substring(number.indexOf("86") + 2);
        }
        // Spaces are removed so the result can be compared by length in the text watcher.
        return number.replace(" ", "");
    }

}

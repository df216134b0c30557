/*
 * Lets the user pick contacts fetched from the server, and behaves differently depending on the
 * "flag" extra. With "gather" or "trans", tapping a contact opens GatherActivity or
 * CreateTransActivity for it. With "aa", "red_env_contact", "createGroup" or "invite_Group", the
 * list becomes a multi-select whose result goes back to the caller under "acclist". onCreate reads
 * the extras and any prior selection, then requests the list. ContactListCallback verifies and
 * parses the reply, fills contactList and the selection lists, and only then installs
 * ContactAdapter. The adapter and the "完成" button both read and change checkedAccounts, so the
 * check marks and the returned selection share one state.
 */
package com.elvitor.easylife.activity.transgather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ActInfo;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryContactsActivity extends BaseActivity {
    private TextView rightWordText;
    private ListView listView;
    List<ActInfo> contactList;
    QueryContactsActivity.ContactAdapter contactAdapter;
    ArrayList<String> selectedAccounts;//传入的已选择账号
    List<String> existingAccounts;//传入且在联系人列表中的账号
    ArrayList<String> checkedAccounts;//当前勾选的账号
    /**
     * Starts as "" and is then replaced by the intent extra; every branch in the activity, the
     * adapter and the callback compares against it.
     */
    String flag = "";

    /**
     * Called from onCreate before the intent is read; it empties the image caches of bitmapUtils
     * and gives every list a fresh, empty instance.
     */
    private void initData() {
        bitmapUtils.clearCache();
        bitmapUtils.clearDiskCache();
        bitmapUtils.clearMemoryCache();
        contactList = new ArrayList<ActInfo>();
        flag = "";
        selectedAccounts = new ArrayList<String>();
        existingAccounts = new ArrayList<>();
        checkedAccounts = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);
        ViewUtils.inject(this);
        initData();

        listView = (ListView) findViewById(R.id.query_list);
        rightWordText = (TextView) findViewById(R.id.tv_right_word);
        flag = getIntent().getStringExtra("flag");
        if (flag.equals("invite_Group")) {
            setTitleText("邀请");
            // In invite mode the right-hand word starts in the light colour and turns white once
            // at least one contact is checked, as handled in the adapter.
            rightWordText.setTextColor(getResources().getColor(R.color.friend_group_info_light_txt));
        } else if (flag.equals("createGroup")) {
            setTitleText("创建群组");
        } else {
            setTitleText("查询联系人");
        }
        showBackButton();
        // Only the four selection modes read "acclist" and get a done button; "gather", "trans"
        // and any other flag show a plain list.
        if (flag.equals("aa") || flag.equals("red_env_contact") || flag.equals("createGroup") || flag.equals("invite_Group")) {
            final ArrayList<String> list = (ArrayList<String>) this.getIntent().getExtras().getSerializable("acclist");
            if (list != null && list.size() > 0) {
                selectedAccounts.clear();
                selectedAccounts.addAll(list);
                // Null or "null" entries become "", which the done button treats as a free slot;
                // this also means the list callback never calls equals on a null entry.
                for (int i = 0; i < list.size(); i++) {
                    if (selectedAccounts.get(i) == null || "null".equals(selectedAccounts.get(i))) {
                        selectedAccounts.set(i, "");
                    }
                }
            }
            setRightButton("完成", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside invite mode, with nothing ticked and no prior slot found among the
                    // contacts, the caller's selection is handed back as it is.
                    if (!flag.equals("invite_Group") && (checkedAccounts.size() <= 0 && existingAccounts.size() <= 0)) {
                        finishWithSelection();
                    }
                    // availableCount counts the slots a ticked account may occupy: empty slots,
                    // plus slots holding an account that is in the contact list, ticked or not.
                    // Slots with accounts outside the list stay fixed. Example: slots
                    // ["A","","B"], with A in the contacts and ticked, B not in the contacts, and
                    // ticked [A, C]. The "" slot gives 1 and ticked A gives 1, so availableCount
                    // is 2 and both ticks fit.
                    int availableCount = 0;
                    for (int i = 0; i < selectedAccounts.size(); i++) {
                        if (!"".equals(selectedAccounts.get(i))) {
                            if (!existingAccounts.contains(selectedAccounts.get(i)) || checkedAccounts.contains(selectedAccounts.get(i))) {
                                continue;
                            }
                        }
                        availableCount++;
                    }
                    for (String checked : checkedAccounts) {
                        if (existingAccounts.contains(checked)) {
                            availableCount++;
                        }
                    }
                    // Group modes have no slot limit and skip the count; other modes go on only
                    // when the ticks fit, otherwise the toast at the end reports the limit.
                    if ((flag.equals("createGroup") || flag.equals("invite_Group")) || checkedAccounts.size() <= availableCount) {
                        Iterator<String> ito = checkedAccounts.iterator();
                        if (flag.equals("createGroup") || flag.equals("invite_Group")) {
                            // In invite mode an empty tick set does nothing, so the button stays
                            // inert until a contact is checked; creating a group may return an
                            // empty list.
                            if (!flag.equals("invite_Group") || checkedAccounts.size() > 0) {
                                // Collects ActInfo objects, not id strings, in contactList order,
                                // for each contact whose id is ticked, so in group modes "acclist"
                                // carries contacts rather than ids.
                                ArrayList<ActInfo> list11 = new ArrayList<>();
                                for (int i = 0; i < contactList.size(); i++) {
                                    ActInfo info = contactList.get(i);
                                    for (int j = 0; j < checkedAccounts.size(); j++) {
                                        if (info.getActId().equals(checkedAccounts.get(j))) {
                                            ((ArrayList) list11).add(contactList.get(i));
                                        }
                                    }
                                }
                                Intent i = new Intent();
                                Bundle b = new Bundle();
                                b.putSerializable("acclist", list11);
                                i.putExtras(b);
                                setResult(RESULT_OK, i);
                                QueryContactsActivity.this.finish();
                            }

                        } else {
                            // Frees each slot whose account is in the list but was unticked, then
                            // fills every empty slot with the next ticked account that is not in
                            // existingAccounts. The iterator ito is shared across slots, so each
                            // such account is placed once, in tick order; the example above ends
                            // as ["A","C","B"]. Empty slots left over once the ticks run out stay
                            // "".
                            for (int i = 0; i < selectedAccounts.size(); i++) {
                                if (existingAccounts.contains(selectedAccounts.get(i)) && !checkedAccounts.contains(selectedAccounts.get(i))) {
                                    selectedAccounts.set(i, "");
                                }
                                if ("".equals(selectedAccounts.get(i))) {
                                    while (ito.hasNext()) {
                                        String temp = ito.next();
                                        if (existingAccounts.contains(temp)) {
                                            continue;
                                        }
                                        selectedAccounts.set(i, temp);
                                        break;
                                    }

                                }
                            }
                            Intent i = QueryContactsActivity.this.getIntent();
                            finishWithSelection();
                        }

                    } else {
                        // Shown when more accounts are ticked than availableCount allows; the
                        // ticks are kept so the user can remove some and press again.
                        showToast("可选择人数：" + availableCount + "人，请重新选择");
                    }

                }
            });
        }
        SharedPreferences networkSet = getSharedPreferences("networkSetting", Context.MODE_PRIVATE);
        showLoadingDialog();
        UnionHttpConnection uhc = new UnionHttpConnection(this);
        // The list is filled only in ContactListCallback, which also installs the adapter, so
        // until the reply arrives the ListView has no adapter.
        uhc.execute(ServerUrls.getInstance().ecmContactsListUrl(), "", new QueryContactsActivity.ContactListCallback());
    }

    /**
     * Returns the slot list, including "" for unused slots, under "acclist" with RESULT_OK and
     * closes the screen.
     */
    private void finishWithSelection() {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("acclist", selectedAccounts);
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Renders contactList rows; its click handlers change checkedAccounts and redraw through
     * contactAdapter, the field set by the callback.
     */
    class ContactAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return contactList.size();
        }

        @Override
        public Object getItem(int position) {
            return contactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ActInfo bean = contactList.get(position);
            QueryContactsActivity.ContactAdapter.ContactViewHolder vh = null;
            // Rows are recycled: a new view stores its child views in a ContactViewHolder tag and
            // a reused one gets them back, so every field below is set again for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(QueryContactsActivity.this).inflate(R.layout.contact_list_item, null);
                vh = new QueryContactsActivity.ContactAdapter.ContactViewHolder();
                vh.logo = (ImageView) convertView.findViewById(R.id.user_logo);
                vh.idText = (TextView) convertView.findViewById(R.id.contactid);
                vh.nameText = (TextView) convertView.findViewById(R.id.contactname);
                vh.itemLayout = (LinearLayout) convertView.findViewById(R.id.contact_item_linear);
                vh.checkIcon = (ImageView) convertView.findViewById(R.id.choose_img);
                convertView.setTag(vh);
            } else
                vh = (QueryContactsActivity.ContactAdapter.ContactViewHolder) convertView.getTag();

            // Check marks appear only in selection modes and mirror checkedAccounts, so redrawing
            // after a toggle is enough to update them.
            if (flag.equals("aa") || flag.equals("red_env_contact") || flag.equals("createGroup") || flag.equals("invite_Group")) {
                //判断是否已经选择
                vh.checkIcon.setVisibility(View.VISIBLE);
                if (checkedAccounts.contains(bean.getActId())) {
                    vh.checkIcon.setImageResource(R.drawable.checked_fang);
                } else {
                    vh.checkIcon.setImageResource(R.drawable.unchecked_fang);
                }
                // A tap on the box toggles the id in checkedAccounts; in invite mode the
                // right-hand word goes white on any tick and back to the light colour when the
                // last tick is removed.
                vh.checkIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkedAccounts.contains(bean.getActId())) {
                            checkedAccounts.remove(bean.getActId());
                            if (flag.equals("invite_Group") && checkedAccounts.size() <= 0) {
                                rightWordText.setTextColor(getResources().getColor(R.color.friend_group_info_light_txt));
                            }
                        } else {
                            checkedAccounts.add(bean.getActId());
                            if (flag.equals("invite_Group")) {
                                rightWordText.setTextColor(getResources().getColor(R.color.white));
                            }
                        }
                        contactAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                vh.checkIcon.setVisibility(View.GONE);
            }
            if (flag.equals("createGroup") || flag.equals("invite_Group")) {
                // Group modes show the nickname with the account name in brackets, e.g. nick N and
                // name M give "N(M)".
                vh.nameText.setText(bean.getAccNick() + "(" + bean.getActName() + ")");
            } else {
                vh.nameText.setText(bean.getActName());
            }
            vh.idText.setText(bean.getActId());
            bitmapUtils.display(vh.logo, bean.getUserLogo());//加载用户头像
            // "gather" and "trans" open the matching screen with the contact id as "taskId" and
            // close this one; any other flag makes a row tap toggle the tick exactly as the box
            // does.
            vh.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActInfo basicInfo = contactList.get(position);
                    Intent intent = new Intent();
                    if (flag.equals("gather")) {
                        intent.setClass(QueryContactsActivity.this, GatherActivity.class);
                        intent.putExtra("taskId", "" + basicInfo.getActId());
                        startActivity(intent);
                        QueryContactsActivity.this.finish();
                    } else if (flag.equals("trans")) {
                        intent.setClass(QueryContactsActivity.this, CreateTransActivity.class);
                        intent.putExtra("taskId", "" + basicInfo.getActId());
                        startActivity(intent);
                        QueryContactsActivity.this.finish();
                    }
                    else {
                        if (checkedAccounts.contains(bean.getActId())) {
                            checkedAccounts.remove(bean.getActId());
                            if (flag.equals("invite_Group") && checkedAccounts.size() <= 0) {
                                rightWordText.setTextColor(getResources().getColor(R.color.friend_group_info_light_txt));
                            }
                        } else {
                            checkedAccounts.add(bean.getActId());
                            if (flag.equals("invite_Group")) {
                                rightWordText.setTextColor(getResources().getColor(R.color.white));
                            }
                        }
                        contactAdapter.notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }

        class ContactViewHolder {
            ImageView logo;
            TextView nameText;
            TextView idText;
            LinearLayout itemLayout;
            ImageView checkIcon;
        }
    }

    /**
     * Handles the contact list reply; it returns early, leaving no adapter, when the body is not
     * JSON, the signature check fails or the server reports an error.
     */
    class ContactListCallback implements UnionHttpConnection.CallbackListener {
        @Override
        public void callBack(String result) {
            QueryContactsActivity.this.dismissLoadingDialog();
            // 校验result
            if (result != null && result.startsWith("{")) {
                hideError();
            } else {
                showError(
                        -1,
                        getString(R.string.no_return_data_error),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showLoadingDialog();
                                try {
                                    UnionHttpConnection uhc = new UnionHttpConnection(
                                            QueryContactsActivity.this);
                                    uhc.execute(ServerUrls.getInstance().ecmContactsListUrl(),
                                            "", new QueryContactsActivity.ContactListCallback());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                return;
            }
            JSONObject jo, jsonObject;
            JSONArray jsonArray = null;
            try {
                jo = new JSONObject(result);
                // The signature in "sign" is checked against the whole reply text, using the key
                // stored under "publickey" in the "pkinfo" preferences.
                SharedPreferences signSet = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
                String publickey = signSet.getString("publickey", "");
                if (!SignVerifier.verifySign(result, publickey, jo
                        .optString("sign"))) {
                    showToastResource(R.string.check_sign_fail);
                    return;
                }
                // 错误校验
                if (jo.has("error") && "true".equals(jo.getString("error"))) {
                    showToast(jo.getString("message"));
                    return;
                }
                jsonArray = jo.getJSONArray("contactList");
                if (jsonArray.length() == 0) {
                    showNoData("您还没有联系人哦", null);
                } else {
                    // Ticks are rebuilt from the reply, so every ticked id is one that appears in
                    // contactList.
                    checkedAccounts.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = (JSONObject) jsonArray.opt(i);
                        ActInfo bi = new ActInfo();
                        bi.setActId(jsonObject.optString("actId"));
                        bi.setActName(jsonObject.optString("actName"));
                        bi.setUserLogo(jsonObject.optString("accHead"));
                        bi.setAccNick(jsonObject.optString("accNick"));
                        // Outside invite mode every contact is listed. A contact matching a slot
                        // is ticked once and added to existingAccounts for each matching slot,
                        // which lets the done button tell list-backed slots from fixed ones.
                        if (!flag.equals("invite_Group")) {
                            contactList.add(bi);
                            for (int j = 0; j < selectedAccounts.size(); j++) {
                                if (selectedAccounts.get(j).equals(bi.getActId())) {
                                    if (!checkedAccounts.contains(bi.getActId())) {
                                        checkedAccounts.add(bi.getActId());
                                    }
                                    existingAccounts.add(bi.getActId());
                                }
                            }
                        } else {
                            // In invite mode, contacts already in the selection are left out of
                            // the list, so only new people can be ticked.
                            boolean alreadySelected = false;
                            for (int j = 0; j < selectedAccounts.size(); j++) {
                                if (selectedAccounts.get(j).equals(bi.getActId())) {
                                    alreadySelected = true;
                                }
                            }
                            if (!alreadySelected) {
                                contactList.add(bi);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Also reached after a JSONException, in which case the list shows whatever contacts
            // were parsed before the failure.
            contactAdapter = new QueryContactsActivity.ContactAdapter();
            listView.setAdapter(contactAdapter);
            // Repeats the "gather" and "trans" navigation of the row layout's own listener; other
            // flags do nothing here.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    ActInfo basicInfo = contactList.get(arg2);
                    Intent intent = new Intent();
                    if (flag.equals("gather")) {
                        intent.setClass(QueryContactsActivity.this, GatherActivity.class);
                        intent.putExtra("taskId", "" + basicInfo.getActId());
                        startActivity(intent);
                        QueryContactsActivity.this.finish();
                    } else if (flag.equals("trans")) {
                        intent.setClass(QueryContactsActivity.this, CreateTransActivity.class);
                        intent.putExtra("taskId", "" + basicInfo.getActId());
                        startActivity(intent);
                        QueryContactsActivity.this.finish();
                    }
                }
            });
        }

    }


}

/*
 * Collects usernames for a fixed number of red envelope contacts and submits them for the red
 * envelope number passed in by the caller. onCreate reads the contact count and envelope number
 * from the intent, then builds one input row per contact. The title-bar button opens
 * QueryContactsActivity with request code 1, and onActivityResult writes the picked accounts back
 * into the rows. The submit button sends every row's text to RedEnvelopeManager, and callback
 * handles the signed JSON reply.
 */
package com.elvitor.easylife.activity.redenvelope;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.transgather.QueryContactsActivity;
import com.elvitor.easylife.model.RedEnvelopeManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RedenvAddContactActivity extends BaseActivity {
	private LinearLayout contactLayout;
	private int contactNum = 0;
	private ArrayList<String> selectedContacts = new ArrayList<String>();
	/**
	 * Rows are found again by id, so each gets contactIdBase plus its index; with contactNum 3 the
	 * ids are 100000, 100001 and 100002.
	 */
	private final int contactIdBase = 100000;
	private String redenvInNum = "";
	private ArrayList<String> contacts = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redenvaddcontact);
		contactLayout = (LinearLayout) findViewById(R.id.ll_contact);

		// A missing extra gives 0, so no rows are built and every loop over the rows does nothing.
		contactNum = getIntent().getIntExtra("contact_num", 0);
		redenvInNum = getIntent().getStringExtra("redenv_in_num");
		
		showBackButton();
		setRightTextAndListener(R.string.contact, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedContacts.clear();
				// The current texts, empty ones included, are passed to the picker as "acclist" so
				// it can start from what is already entered.
				for (int i = 0; i < contactNum; i++) {
					View ll = findViewById(contactIdBase + i);
					EditText tv = (EditText) ll.findViewById(R.id.edit_username);
					selectedContacts.add(tv.getText().toString());
				}

				Intent intent = new Intent(RedenvAddContactActivity.this, QueryContactsActivity.class);
				intent.putExtra("count", contactNum);
				intent.putExtra("flag", "red_env_contact");	
				if (selectedContacts != null && selectedContacts.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("acclist", selectedContacts);
					intent.putExtras(bundle);
				}
				startActivityForResult(intent, 1);
			}
		});
		setTitleText("");
		createContactViews();
	}

	private void createContactViews() {
		contactLayout.removeAllViews();
		for (int i = 0; i < contactNum; i++) {
			View view = getLayoutInflater().inflate(R.layout.redenvelope_contact_item, null);
			view.setId(contactIdBase+i);
			contactLayout.addView(view);
		}
	}
	
	private void fillContactViews() {
		// n is the smaller of the two sizes, so five picked accounts with contactNum 3 fill only
		// the first three rows.
		int n = selectedContacts.size()<=contactNum? selectedContacts.size() : contactNum; 
		for (int i = 0; i < n; i++) {
			View ll = contactLayout.findViewById(contactIdBase + i);
			EditText tv = (EditText) ll.findViewById(R.id.edit_username);
			tv.setText(selectedContacts.get(i));
		}
	}
	
	public void onClick(View v) {
		if(v.getId()==R.id.btn_submit){
			if(contacts==null)contacts = new ArrayList<String>();
			contacts.clear();
			// Row order is kept, and blank rows still add an empty string, so the list always has
			// contactNum entries.
			for (int i = 0; i < contactNum; i++) {
				View ll = contactLayout.findViewById(contactIdBase + i);
				EditText tv = (EditText) ll.findViewById(R.id.edit_username);
				contacts.add(tv.getText().toString());
			}
			
			showLoadingDialog();
			try {
				// Only an exception thrown by this call is handled here; otherwise the loading
				// dialog stays up until callback dismisses it.
				RedEnvelopeManager.getInstance(this).addRedenvContact(redenvInNum, contacts, callback);
			}catch (Exception e) {
				e.printStackTrace();
				dismissLoadingDialog();
				showToastResource(R.string.please_retry);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			@SuppressWarnings("unchecked")
			ArrayList<String> accs = (ArrayList<String>) bundle.getSerializable("acclist");
			// An empty or missing result keeps the earlier selection and leaves the rows
			// untouched.
			if (accs != null && accs.size() > 0) {
				selectedContacts.clear();
				selectedContacts.addAll(accs);
				fillContactViews();
			}
		}
	}
	
	private UnionHttpConnection.CallbackListener callback = new UnionHttpConnection.CallbackListener() { 
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// A null reply, or one that does not start with a brace, is reported as a failed send.
			if (result != null && result.startsWith("{")) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					SharedPreferences preferences = getSharedPreferences("pkinfo",
							MODE_PRIVATE);
					String publickey = preferences.getString("publickey", "");
					// The reply is acted on only when SignVerifier accepts the whole result text
					// against its "sign" field and the public key saved under "pkinfo".
					if (!SignVerifier.verify(result, publickey,
							jsonObj.optString("sign"))) {
						showToastResource(R.string.check_sign_fail);
						return;
					}
					// Either key being present counts as a failure, whatever its value, and the
					// server's message is shown.
					if (jsonObj.has("error") || jsonObj.has("exception")) {
						showToast(jsonObj.optString("message"));
					} else {
						Intent intent = new Intent(RedenvAddContactActivity.this,
								RedEnvelopeMainActivity.class);
						// CLEAR_TOP returns to an existing RedEnvelopeMainActivity and removes the
						// screens stacked above it.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						showToast("红包发送成功！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				showToast("红包发送失败！");
			}
		}
	};
}

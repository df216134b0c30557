/*
 * Looks up a typed account on the server and, on a signed success reply, opens its detail screen.
 * A button click checks the input, then getUserInfo JSON-encodes the id, encrypts it under a
 * random 16-character AES key, wraps that key with the stored RSA public key and posts both.
 * UserInfoCallback closes the loading dialog, verifies the reply's signature, builds a ChatSession
 * from the reply and hands it to DetailInfoActivity. This screen then finishes.
 */
package com.elvitor.easylife.activity.im;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Intent;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.util.SignVerifier;
/**
 * 添加好友
 *
 */
public class AddFriendActivity extends BaseActivity {
	private EditText accountNameInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfriend);
		accountNameInput = (EditText) findViewById(R.id.edit_account_name);

		showBackButton();
		setTitleText("添加好友");

		setRightButton("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only space characters are stripped for this blank test; the untrimmed text is
				// what gets looked up.
				if (accountNameInput.getText().toString().replace(" ", "")
						.equals("")) {
					showToast("请输入对方账号");
					return;
				}

				getUserInfo(accountNameInput.getText().toString());
			}
		});
	}

	@UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
	void getUserInfo(String userId) {
		showLoadingDialog();

		// Filled only when encryption succeeds; on any exception the method closes the dialog
		// opened above and returns before sending.
		StringBuilder data = new StringBuilder();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userId", userId);
			
			//aes密钥
			String aesKey = SecurityUtil.randomString(16);
			//rsa加密aes密钥
			String rsaKey = UnionLoginManager.getInstance(AddFriendActivity.this).getStoredPublicKey();
			//encryAesKey为rsa加密aes密钥得到的字符串
			String encryAesKey = RsaUtil.encrypt(rsaKey, aesKey);
			
			//encryAesData为aes加密好的请求参数内容
			String encryAesData = Base64.encodeToString(AesUtil.encrypt(jsonObject.toString(), aesKey), Base64.DEFAULT);
			
			// Body is four fields joined by "#,#": the label rsaKey, the RSA-wrapped AES key, the
			// label rsaData, then the Base64 AES ciphertext of {"userId":...}, with a trailing
			// separator.
			data.append("rsaKey#,#").append(encryAesKey + "#,#")
					.append("rsaData#,#").append(encryAesData + "#,#");
		} catch (JSONException e1) {
			e1.printStackTrace();
			dismissLoadingDialog();
			showToastResource(R.string.operation_fail);
			return;
		}catch (Exception e) {
			e.printStackTrace();
			dismissLoadingDialog();
			showToastResource(R.string.operation_fail);
			return;
		}

		// The callback keeps userId so the reply handler can build the session without reading the
		// input field again.
		new UnionHttpConnection(this).execute(
				ServerUrls.getInstance().ecmFindDetailUrl(), data.toString(),
				new UserInfoCallback(this, userId));
	}

	/**
	 * Static nested class holds the activity as an explicit field rather than as an implicit outer
	 * reference.
	 */
	static class UserInfoCallback
	  implements UnionHttpConnection.CallbackListener
	{
	  final AddFriendActivity activity;
	  final String userId;

	  UserInfoCallback(AddFriendActivity activity, String userId)
	  {
	    this.activity = activity;
	    this.userId = userId;
	  }

	  @Override
	  public void callBack(String result)
	  {
	    // The dialog is closed first so every exit path below, failures included, leaves no
	    // spinner.
	    this.activity.dismissLoadingDialog();
	    // A non-null reply that does not start with "{" skips parsing and falls through to the
	    // generic failure toast.
	    if ((result != null) && (result.startsWith("{")))
	    {
	      try
	      {
	        JSONObject response = new JSONObject(result);
	        String publickey = this.activity.getSharedPreferences("pkinfo", 0).getString("publickey", "");
	        // The signature is checked over the raw reply text with the key saved under
	        // "publickey" in "pkinfo" preferences, or with "" when none is saved. A mismatch stops
	        // before any field is used.
	        if (!SignVerifier.verify(result, publickey, response.optString("sign")))
	        {
	          this.activity.showToastResource(R.string.check_sign_fail);
	          return;
	        }
	        if ((!response.has("error")) && (!response.has("exception")))
	        {
	          ChatSession imUserInfo = new ChatSession();
	          imUserInfo.setAvatar(ServerUrls.getInstance().ecmAvatarUrl(this.userId));
	          String name;
	          // The name prefers accNick, then accountName unless that is empty or "*", else the
	          // typed id. For example, accNick "" and accountName "*" with id "u42" give "u42".
	          if (!response.optString("accNick").equals(""))
	            name = response.optString("accNick");
	          else if ((!response.optString("accountName").equals("")) && (!response.optString("accountName").equals("*")))
	            name = response.optString("accountName");
	          else
	            name = this.userId;
	          imUserInfo.setName(name);
	          imUserInfo.setRealName(response.optString("accountName"));
	          imUserInfo.setUserId(this.userId);
	          imUserInfo.setUnionAccount(this.userId);
	          Intent intent = new Intent(this.activity, DetailInfoActivity.class);
	          intent.putExtra("IM_User_Info", imUserInfo);
	          this.activity.startActivity(intent);
	          // Finishing drops this screen, so going back from the detail view skips it.
	          this.activity.finish();
	          return;
	        }
	        // A reply carrying error or exception shows the server's message field.
	        this.activity.showToast(response.optString("message"));
	        return;
	      }
	      catch (JSONException e)
	      {
	        e.printStackTrace();
	      }
	    }
	    // Reached for null, non-JSON or unparseable replies.
	    this.activity.showToast("用户信息查询失败");
	  }
	}
}

/*
 * Runs a QR scan, sends the scanned text to the server encrypted, and acts on the signed reply.
 * onCreate opens CameraTestActivity at once. onActivityResult stores the scanned Code extra in the
 * static qrCodeContent and calls checkUserQRCode, which posts it inside the same AES-plus-RSA
 * envelope. Depending on the reply's code, QrCodeCallback offers to open the content as a link,
 * offers to copy it, shows a message and scans again, or opens CreateTransActivity with the
 * reply's accId. Leaving the scanner without RESULT_OK finishes this activity.
 */
package com.elvitor.easylife.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Base64;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.transgather.CreateTransActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.zbar.CameraTestActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JumpActivity extends BaseActivity {

	/**
	 * Static and shared by the scan result, the callback and the dialog buttons; the callback
	 * converts it to half-width characters before any dialog reads it.
	 */
	public static String qrCodeContent = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Request code 0 is not checked on return; every scanner result goes through
		// onActivityResult.
		Intent cameraIntent = new Intent();
		cameraIntent.setClass(JumpActivity.this, CameraTestActivity.class);
		startActivityForResult(cameraIntent, 0);
	}
	
	@UnionPublicKey(errorLayoutCode = "-1", hintType = "toast_JumpActivity")
	void checkUserQRCode(String qrCode){
		// The dialog stays up until the callback runs or building the request fails.
		showLoadingDialogWithMessage("正在解析...");

		try {
			JSONObject mRootObj = new JSONObject();
			String publickey = UnionLoginManager.getInstance(this)
					.getStoredPublicKey();

			mRootObj.put("QrCode", qrCode);
			StringBuilder mParam = new StringBuilder();
			String result_aes_key = SecurityUtil.randomString(16);
			String rsaKey = RsaUtil.encrypt(publickey, result_aes_key);
			byte[] encryptData = AesUtil.encrypt(mRootObj.toString(), result_aes_key);
			String rsaData = Base64.encodeToString(encryptData, Base64.DEFAULT);
			mParam.append("rsaKey#,#");
			mParam.append(rsaKey + "#,#");
			mParam.append("rsaData#,#");
			mParam.append(rsaData + "#,#");

			UnionHttpConnection mRequest = new UnionHttpConnection(this);
			mRequest.execute(ServerUrls.getInstance().ecmFindQrCodeUrl(), mParam.toString(), new QrCodeCallback());
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when building or sending the request throws: the user is told the code
		// could not be identified, and the scanner is reopened.
		dismissLoadingDialog();
		showToastResource(R.string.barcode_identity_fail);
		Intent cameraIntent = new Intent();
		cameraIntent.setClass(JumpActivity.this, CameraTestActivity.class);
		startActivityForResult(cameraIntent, 0);
	}
	
	class QrCodeCallback implements UnionHttpConnection.CallbackListener{

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// A missing or non-JSON reply only dismisses the dialog; none of the branches below
			// run.
			if(result == null || !result.startsWith("{")){
				
			}else{
			JSONTokener jsonParser = new JSONTokener(result);
			try {
				JSONObject jo = (JSONObject) jsonParser.nextValue();

				SharedPreferences pkinfo = getSharedPreferences(
						"pkinfo", MODE_PRIVATE);
				String publickey = pkinfo.getString(
						"publickey", "");
				if (!SignVerifier.verify(result, publickey,
						jo.optString("sign"))) {
					showToastResource(R.string.check_sign_fail);
					Intent cameraIntent = new Intent();
					cameraIntent.setClass(JumpActivity.this,
							CameraTestActivity.class);
					startActivityForResult(cameraIntent, 0);
					return;
				}

				// A non-empty code selects the link, copy or message branch; an empty code falls
				// through to the accId check, and a reply with neither does nothing further.
				String errorCode = jo.optString("code").trim();
                qrCodeContent = StringUtils.toHalfWidth(qrCodeContent);
				if (!"".equals(errorCode)) {
					if (errorCode.equals("Web")) {

						AlertDialog.Builder normalDia = new AlertDialog.Builder(
								JumpActivity.this);
						// The content is parsed as a URI and opened with ACTION_VIEW only after
						// confirmation. Both buttons finish this activity, and
						// setCancelable(false) stops the back key from dismissing the dialog.
						normalDia.setMessage("此链接可能存在风险，确认打开吗?\n" + qrCodeContent);
						normalDia.setCancelable(false);
						normalDia.setPositiveButton("打开",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int arg1) {
										startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(qrCodeContent)));
										dialog.cancel();
										finish();
									}
								});
						normalDia.setNegativeButton("暂不打开",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int arg1) {
										dialog.cancel();
										finish();
									}
								});
						normalDia.create().show();
					}else if(errorCode.equals("Otp002") || errorCode.equals("Otp003")){
						
						AlertDialog.Builder normalDia = new AlertDialog.Builder(
								JumpActivity.this);
						normalDia.setMessage(qrCodeContent);
						normalDia.setCancelable(false);
						normalDia.setPositiveButton("复制",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int arg1) {
										// Uses the android.text ClipboardManager, which copies
										// plain text only.
										ClipboardManager c = (ClipboardManager) getSystemService("clipboard");
										c.setText(qrCodeContent);
										dialog.cancel();
										finish();
										showToast("已复制到剪贴板了");
									}
								});
						normalDia.setNegativeButton("暂不复制",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int arg1) {
										dialog.cancel();
										finish();
									}
								});
						normalDia.create().show();
					}else {
						// Any other code shows the server message and restarts the scan so the
						// user can try another code.
						Toast.makeText(JumpActivity.this,
								jo.optString("message"), Toast.LENGTH_SHORT)
								.show();
						Intent cameraIntent = new Intent();
						cameraIntent.setClass(JumpActivity.this,
								CameraTestActivity.class);
						startActivityForResult(cameraIntent, 0);
					}
				} else if (jo.has("accId")) {
					Intent intent = new Intent();
					intent.putExtra("taskId", jo.optString("accId"));
					intent.setClass(JumpActivity.this, CreateTransActivity.class);
					startActivity(intent);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		}
		
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return with data starts a server check; RESULT_OK without data leaves
		// the activity as it is, and any other result finishes it.
		if (resultCode == RESULT_OK) {

			if (data != null) {
				qrCodeContent = data.getStringExtra("Code");
				checkUserQRCode(qrCodeContent);
			}
		} else {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}

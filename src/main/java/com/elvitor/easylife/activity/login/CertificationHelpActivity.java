/*
 * Shows server-provided help for ID verification in a WebView. Each time the screen resumes it
 * requests the instruction data, checks the response signature and loads the URL found under
 * "Instruction". Every failure shows an error view whose retry action repeats the same request.
 */
package com.elvitor.easylife.activity.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.util.SignVerifier;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationHelpActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificationhelp);
        webView = (WebView) findViewById(R.id.webview_certification_help);
        WebSettings settings = webView.getSettings();
        // Fixes text zoom at 100% so the page ignores the system font-size setting.
        settings.setTextZoom(100);
        showBackButton();
        setTitleText("帮助");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so returning to this screen fetches the
        // content again.
        loadHelpContent();
    }

    private void loadHelpContent() {
        showLoadingDialog();
        UnionHttpConnection connection = new UnionHttpConnection(this);
        connection.execute(ServerUrls.getInstance().ecmInstructionUrl(), "", new UnionHttpConnection.CallbackListener() {

            @Override
            public void callBack(String result) {
                dismissLoadingDialog();
                // Null or non-JSON results and JSON that fails to parse fall through to the
                // generic "服务器异常" error below; each handled branch returns early so only one error
                // is shown.
                if (result != null && result.startsWith("{")) {
                    try {
                        final JSONObject jsonObject = new JSONObject(result);
                        SharedPreferences psPreferences = getSharedPreferences("pkinfo", Activity.MODE_PRIVATE);
                        String publickey = psPreferences.getString("publickey", "");
                        String sign = jsonObject.optString("sign");
                        // Same check as on the certification screen: the full response text, its
                        // "sign" field and the public key stored in "pkinfo".
                        boolean verify = SignVerifier.verify(result, publickey, sign);

                        if (verify) {
                            // Either an "error" or an "exception" key counts as failure.
                            if (jsonObject.has("error") || jsonObject.has("exception")) {
                                showError(-1, jsonObject.optString("message"), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        loadHelpContent();
                                    }
                                });
                                return;
                            }
                            // Posted to the WebView so loadUrl runs on the UI thread; a missing
                            // "Instruction" key yields an empty string.
                            webView.post(new Runnable() {

                                @Override
                                public void run() {
                                    webView.loadUrl(jsonObject.optString("Instruction"));
                                }
                            });
                            return;
                        } else {
                            showError(-1, getString(R.string.check_sign_fail), new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    loadHelpContent();
                                }
                            });
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // 返回数据无效或解析失败
                showError(-1, "服务器异常", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadHelpContent();
                    }
                });
            }
        });
    }
}

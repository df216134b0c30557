package com.elvitor.easylife.activity.im;

import android.content.Intent;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.ImUserInfo;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

class AddFriendActivity$UserInfoCallback
  implements UnionHttpConnection.CallbackListener
{
  final AddFriendActivity activity;
  final String userId;

  AddFriendActivity$UserInfoCallback(AddFriendActivity activity, String userId)
  {
    this.activity = activity;
    this.userId = userId;
  }

  @Override
  public void callBack(String result)
  {
    // Dismissed first so every exit path below, including the failure toast, leaves no dialog
    // open.
    this.activity.dismissLoadingDialog();
    if ((result != null) && (result.startsWith("{")))
    {
      try
      {
        JSONObject response = new JSONObject(result);
        // With no stored key the lookup falls back to an empty string, and verification runs
        // against that.
        String publickey = this.activity.getSharedPreferences("pkinfo", 0).getString("publickey", "");
        // The signature is checked over the whole raw response text, before any field is trusted.
        if (!SignVerifier.verify(result, publickey, response.optString("sign")))
        {
          this.activity.showToastResource(R.string.check_sign_fail);
          return;
        }
        // Either an error or an exception key marks a failed lookup; its message is toasted
        // instead.
        if ((!response.has("error")) && (!response.has("exception")))
        {
          ImUserInfo imUserInfo = new ImUserInfo();
          imUserInfo.setAvatar(ServerUrls.getInstance().ecmAvatarUrl(this.userId));
          String name;
          // Display name prefers accNick, then accountName unless it is blank or "*", else the
          // typed id.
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
          // Finished so going back from the detail screen skips this input screen.
          this.activity.finish();
          return;
        }
        this.activity.showToast(response.optString("message"));
        return;
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    // Reached for null, non-object or unparsable responses.
    this.activity.showToast("用户信息查询失败");
  }
}

/*
 * Builds one chat row per entry of the activity's chatInfos list. Each row uses the right-hand
 * layout when the message's account id equals the logged-in account id and the left-hand layout
 * otherwise. getView records that direction on the MyChatInfo and stores the row's progress bar
 * and fail icon on it, so send listeners can update the row later. It then shows the content block
 * that matches the message type. For outgoing items still flagged as sending, it clears the flag
 * and sends a ping whose listener carries the send on. Rendering also writes ChatActivity fields
 * such as isImageOpening and receiverAccountId.
 */
package com.elvitor.easylife.activity.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.BitmapUtils2;

import java.io.File;
import java.io.FileNotFoundException;

import org.jivesoftware.smack.SmackException;

/**
 * 消息列表适配器
 */
class MessageAdapter extends BaseAdapter {
	
	/**
	 * Owning activity; its chatInfos list backs getCount, getItem and getView, and several of its
	 * fields are read and written while rows are rendered.
	 */
	final ChatActivity chatActivity;

	MessageAdapter(ChatActivity chatActivity) {
		this.chatActivity = chatActivity;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final MyChatInfo myChatInfo = chatActivity.chatInfos.get(position);
		// convertView is not reused: each call inflates a new row, so listeners and the view
		// references stored on the MyChatInfo point at the row built by the most recent call for
		// that item.
		View view = null;
		if (myChatInfo.getAccId().equals(BaseActivity.loginModel.accountId)) {
			myChatInfo.setChatDirection("right");
			view = chatActivity.getLayoutInflater().inflate(R.layout.view_friend_chatright, null);
			ProgressBar sendFailProgressbar = (ProgressBar) view.findViewById(R.id.progress_send_message);
			ImageView sendFailImg = (ImageView) view.findViewById(R.id.img_send_fail);
			// Kept on the model so ping listeners, retry code and the catch blocks below can
			// switch between spinner and fail icon after getView has returned.
			myChatInfo.setSendFailProgressbar(sendFailProgressbar);
			myChatInfo.setSendFailImg(sendFailImg);
			// Only for items whose send state is not "1" and with no send in progress: image or
			// voice items get tap-to-retry when no file send is running and a spinner when one is;
			// text, redPacket and wran items get tap-to-retry.
			if (!myChatInfo.getSendMessageState().equals("1") && !myChatInfo.isSendingMsg()) {
				if ((myChatInfo.getMessageType().equals("image") || myChatInfo.getMessageType().equals("voice"))
						&& !myChatInfo.isSendingFile()) { 
					chatActivity.bindChatItemClick(myChatInfo, position);
				} else if ((myChatInfo.getMessageType().equals("image") || myChatInfo.getMessageType().equals(
						"voice"))
						&& myChatInfo.isSendingFile()) {
					myChatInfo.getSendFailImg().setVisibility(View.GONE);
					myChatInfo.getSendFailProgressbar().setVisibility(View.VISIBLE);
				} else if (myChatInfo.getMessageType().equals("text") || myChatInfo.getMessageType().equals("redPacket")
						|| myChatInfo.getMessageType().equals("wran")) {
					chatActivity.bindChatItemClick(myChatInfo, position);
				}

			}

			// A pending send shows the spinner; the type-specific blocks below clear isSendingMsg
			// once they have started the ping.
			if (myChatInfo.isSendingMsg()) {
				sendFailProgressbar.setVisibility(View.VISIBLE);
				sendFailImg.setVisibility(View.GONE);
			}
		} else {
			myChatInfo.setChatDirection("left");
			view = chatActivity.getLayoutInflater().inflate(R.layout.view_friend_chatleft, null);
		}

		if (position == chatActivity.chatInfos.size() - 1) {
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
					(int) chatActivity.getResources().getDimension(R.dimen.friend_chat_vertical_space));
		} else {
			view.setBottom(0);
		}

		final RelativeLayout relativeChatImage = (RelativeLayout) view.findViewById(R.id.relative_chat_image);
		final RelativeLayout relatRedenvelope = (RelativeLayout) view.findViewById(R.id.relative_redenvelope);

		final RelativeLayout relativeChatRecord = (RelativeLayout) view.findViewById(R.id.relative_chat_record);
		final LinearLayout llChatRecord = (LinearLayout) view.findViewById(R.id.ll_chat_record);
		final ProgressBar progressRecord = (ProgressBar) view.findViewById(R.id.progress_record);

		final LinearLayout llChatTxt = (LinearLayout) view.findViewById(R.id.ll_chat_txt);
		final ImageView ivHeadImg = (ImageView) view.findViewById(R.id.img_chat_avatar);
		final TextView tvUserName = (TextView) view.findViewById(R.id.tv_chat_username);
		// Both start visible here; the group-chat check below and the wran branch hide them again
		// where needed.
		ivHeadImg.setVisibility(View.VISIBLE);
		tvUserName.setVisibility(View.VISIBLE);

		final TextView tvMessage = (TextView) view.findViewById(R.id.tv_chat_txt);
		final ImageView ivImage = (ImageView) view.findViewById(R.id.img_chat_image);
		final ImageView ivImageCover = (ImageView) view.findViewById(R.id.img_chat_image_cover);

		final ImageView imgRecordIcon = (ImageView) view.findViewById(R.id.img_record_icon);

		final TextView tvRecordTimeLong = (TextView) view.findViewById(R.id.tv_record_time_long);

		final TextView tvRedenvRemark = (TextView) view.findViewById(R.id.tv_redenv_remark);

		final TextView tvWarning = (TextView) view.findViewById(R.id.tv_wraning);

		if (myChatInfo.getChatDirection().equals("left")) {
			// Incoming avatars load from ecmAvatarUrl of the sender id; a null or empty id falls
			// back to default_head.
			if (myChatInfo.getAccId() != null && !myChatInfo.getAccId().equals("")) {
				chatActivity.bitmapUtils.display(ivHeadImg, ServerUrls.getInstance().ecmAvatarUrl(myChatInfo.getAccId()));
				// In one-to-one chats every incoming row overwrites these activity fields, so they
				// hold the id and nickname from the last left row rendered.
				if (!chatActivity.chatUserInfo.isGroupChat()) {
					// 暂存好友的参数
					chatActivity.receiverAccountId = myChatInfo.getAccId();
					chatActivity.receiverNickName = myChatInfo.getNickName();
				}
			} else {
				ivHeadImg.setBackgroundResource(R.drawable.default_head);
			}

			// Each of the three avatar cases gets a different click listener: group-chat peers,
			// one-to-one peers and the user's own avatar.
			if (chatActivity.chatUserInfo.isGroupChat()) {// 群聊
				ivHeadImg.setOnClickListener(new OpenPeerDetailClickListener(this, myChatInfo));
			} else {
				ivHeadImg.setOnClickListener(new OpenSelfDetailClickListener(this));
			}

		} else if (myChatInfo.getChatDirection().equals("right")) {
			chatActivity.bitmapUtils.display(ivHeadImg,
					BaseActivity.loginModel.accHead);
			ivHeadImg.setOnClickListener(new OpenDetailInfoListener(this));
		}

		// Sender names are shown only on incoming rows of group chats.
		if (chatActivity.chatUserInfo.isGroupChat()) {
			if (myChatInfo.getChatDirection().equals("right")) {
				tvUserName.setVisibility(View.GONE);
			} else {
				tvUserName.setText(myChatInfo.getNickName());
			}
		} else {
			tvUserName.setVisibility(View.GONE);
		}

		if (myChatInfo.getMessageType().equals("text")) {
			llChatTxt.setVisibility(View.VISIBLE);
			relativeChatImage.setVisibility(View.GONE);
			relatRedenvelope.setVisibility(View.GONE);
			relativeChatRecord.setVisibility(View.GONE);
			tvWarning.setVisibility(View.GONE);

			// While a text send is in flight, a ping checks that the server is reachable; its
			// reply lets SendResultListener send the message and wait for the receipt. A thrown
			// exception marks the message failed ("0"), persists the record and re-enables
			// tap-to-retry.
			if (myChatInfo.getChatDirection().equals("right") && myChatInfo.isSendingMsg()) {// 我发送的消息增加通信检测
				// Clearing the flag before pinging means a later getView for the same item does
				// not start a second ping.
				myChatInfo.setSendingMsg(false);
				try {
					myChatInfo.getSendFailImg().setVisibility(View.GONE);
					myChatInfo.getSendFailProgressbar().setVisibility(View.VISIBLE);
					MyIMManager.getInstance(chatActivity).sendPingRequest(BaseActivity.loginModel.accountId,
							MyIMManager.getInstance(chatActivity).generateMessagePingId(),
							new SendResultListener(this, myChatInfo, position), ServerUrls.getInstance().getTalkHost());
				} catch (SmackException.NotConnectedException e) {
					myChatInfo.setSendingMsg(false);
					chatActivity.setSendStatus("0", myChatInfo);

					ChatDataManager.getInstance(chatActivity).updateChatRecord(
							ChatDataManager.getInstance(chatActivity).buildChatTableName(chatActivity.chatUserInfo.isGroupChat(),
									chatActivity.chatUserInfo.getUserId()),
							MyIMManager.getInstance(chatActivity).toFullJson(myChatInfo), (myChatInfo.getMessageId()));

					myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);

					chatActivity.bindChatItemClick(myChatInfo, position);
					e.printStackTrace();
				} catch (InterruptedException e) {
					myChatInfo.setSendingMsg(false);
					chatActivity.setSendStatus("0", myChatInfo);

					ChatDataManager.getInstance(chatActivity).updateChatRecord(
							ChatDataManager.getInstance(chatActivity).buildChatTableName(chatActivity.chatUserInfo.isGroupChat(),
									chatActivity.chatUserInfo.getUserId()),
							MyIMManager.getInstance(chatActivity).toFullJson(myChatInfo), (myChatInfo.getMessageId()));

					myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);

					chatActivity.bindChatItemClick(myChatInfo, position);
					e.printStackTrace();
				}
			}

			// The text is cleared and then drawn by showMessageWithFaces; currentMsg is true only
			// for the last row in the list.
			tvMessage.setText("");
			boolean currentMsg = false;
			if (position == chatActivity.chatInfos.size() - 1) {
				currentMsg = true;
			}
			MyIMManager.getInstance(chatActivity).showMessageWithFaces(myChatInfo.getMessage(), tvMessage, currentMsg);

			llChatTxt.setOnLongClickListener(new ShowMenuLongClickListener(this, tvMessage, myChatInfo,
					position));
		} else if (myChatInfo.getMessageType().equals("image")) {

			// Reset for every image row; it is set true below whenever a local file is decoded
			// into ivImage, and decides at the end of this branch whether the zoom click listener
			// is attached.
			chatActivity.isImageOpening = false;

			relativeChatImage.setVisibility(View.VISIBLE);
			llChatTxt.setVisibility(View.GONE);
			relatRedenvelope.setVisibility(View.GONE);
			relativeChatRecord.setVisibility(View.GONE);
			tvWarning.setVisibility(View.GONE);

			// Incoming image: the key is "JID_" plus the text after the last "/", so
			// "x/y/pic1.jpg" gives "JID_pic1.jpg"; a downloaded file is decoded at full size and
			// gets a long-click menu, otherwise displayChatImage loads it.
			if (myChatInfo.getChatDirection().equals("left")) {
				if (ImageCache.getInstance(chatActivity).hasDownloadedImage(
						"JID_"
								+ myChatInfo.getMessage().substring(myChatInfo.getMessage().lastIndexOf("/") + 1))) {
					Bitmap b = BitmapFactory.decodeFile(ImageCache
							.getInstance(chatActivity)
							.getDownloadedImageFile(

									"JID_"
											+ myChatInfo.getMessage().substring(myChatInfo.getMessage().lastIndexOf("/") + 1))
							.getAbsolutePath());
					ivImage.setBackgroundDrawable(null);
					ivImage.setImageBitmap(b);
					chatActivity.isImageOpening = true;
					relativeChatImage.setOnLongClickListener(new MessageLongClickListener(this, myChatInfo,
							position));
				} else {

					chatActivity.displayChatImage(ivImage, ivImageCover, relativeChatImage, myChatInfo, position);
				}
			} else if (myChatInfo.getChatDirection().equals("right")) {
				// Outgoing image: lookups run in order and the first hit wins: a cached image
				// under "JID_" plus the text after the last "-", a cached image under the text
				// after the last "/", a downloaded image under "JID_" plus that text, a downloaded
				// image under the bare text, then the message itself as a local path; otherwise
				// displayChatImage. For example, "abc-123.jpg" is first tried as "JID_123.jpg".
				String imgFilePath = "";
				final View imgCover = view.findViewById(R.id.view_img_cover);
				imgCover.setVisibility(View.GONE);
				if (ImageCache.getInstance(chatActivity).hasCachedImage(
						("JID_")
								+ myChatInfo.getMessage().substring(myChatInfo.getMessage().lastIndexOf("-") + 1))) {

					imgFilePath = ImageCache.getInstance(chatActivity)
							.getCachedImagePath(
									("JID_")
											+ myChatInfo.getMessage().substring(myChatInfo.getMessage().lastIndexOf("-") + 1));
					ivImage.setBackgroundDrawable(null);

					try {
						// Cached copies are decoded through decodeScaledBitmap with 160 and 200; a
						// FileNotFoundException shows bg_chat_img_down_fail and hides the cover.
						ivImage.setImageBitmap(BitmapUtils2.decodeScaledBitmap(
								ImageCache.getInstance(chatActivity)
										.getCachedImageFile(
												("JID_")
														+ myChatInfo.getMessage().substring(
																myChatInfo.getMessage().lastIndexOf("-") + 1)).getAbsolutePath(), 160,
								200));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						ivImage.setBackgroundResource(R.drawable.bg_chat_img_down_fail);
						ivImageCover.setVisibility(View.GONE);
					}
					chatActivity.isImageOpening = true;

				} else if (ImageCache.getInstance(chatActivity).hasCachedImage(
						myChatInfo.getMessage().substring(myChatInfo.getMessage().lastIndexOf("/") + 1))) {

					imgFilePath = ImageCache.getInstance(chatActivity).getCachedImagePath(
							myChatInfo.getMessage().substring(myChatInfo.getMessage().lastIndexOf("/") + 1));
					ivImage.setBackgroundDrawable(null);
					try {
						ivImage.setImageBitmap(BitmapUtils2.decodeScaledBitmap(
								ImageCache.getInstance(chatActivity)
										.getCachedImageFile(myChatInfo.getMessage().substring(myChatInfo.getMessage().lastIndexOf("/") + 1))
										.getAbsolutePath(), 160, 200));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						ivImage.setBackgroundResource(R.drawable.bg_chat_img_down_fail);
						ivImageCover.setVisibility(View.GONE);
					}
					chatActivity.isImageOpening = true;

				} else if (ImageCache.getInstance(chatActivity).hasDownloadedImage(
						"JID_"
								+ myChatInfo.getMessage().substring(myChatInfo.getMessage().lastIndexOf("/") + 1))) {

					imgFilePath = ImageCache
							.getInstance(chatActivity)
							.getDownloadedImagePath(
									"JID_"
											+ myChatInfo.getMessage().substring(myChatInfo.getMessage().lastIndexOf("/") + 1));

					// Downloaded copies are decoded with BitmapFactory.decodeFile at full size,
					// unlike cached copies.
					Bitmap bmp = BitmapFactory.decodeFile(ImageCache
							.getInstance(chatActivity)
							.getDownloadedImageFile(

									"JID_"
											+ myChatInfo.getMessage().substring(myChatInfo.getMessage().lastIndexOf("/") + 1))
							.getAbsolutePath());

					ivImage.setBackgroundDrawable(null);
					ivImage.setImageBitmap(bmp);
					chatActivity.isImageOpening = true;
				} else if (ImageCache.getInstance(chatActivity).hasDownloadedImage(
						myChatInfo.getMessage().substring(myChatInfo.getMessage().lastIndexOf("/") + 1))) {

					imgFilePath = ImageCache
							.getInstance(chatActivity)
							.getDownloadedImagePath(
									myChatInfo.getMessage()
											.substring(myChatInfo.getMessage().lastIndexOf("/") + 1));

					Bitmap bmp = BitmapFactory.decodeFile(ImageCache
							.getInstance(chatActivity)
							.getDownloadedImageFile(

									myChatInfo.getMessage().substring(
											myChatInfo.getMessage().lastIndexOf("/") + 1)).getAbsolutePath());

					ivImage.setBackgroundDrawable(null);
					ivImage.setImageBitmap(bmp);
					chatActivity.isImageOpening = true;
				} else if (myChatInfo.getMessage().indexOf("JID_") == -1) {
					File f = new File(myChatInfo.getMessage());
					if (f.exists()) {
						imgFilePath = myChatInfo.getMessage();
						ivImage.setBackgroundDrawable(null);
						try {
							ivImage.setImageBitmap(BitmapUtils2.decodeScaledBitmap(myChatInfo.getMessage(), 160, 200));
						} catch (FileNotFoundException e) {
							ivImage.setBackgroundResource(R.drawable.bg_chat_img_down_fail);
							ivImageCover.setVisibility(View.GONE);
							e.printStackTrace();
						}// 加载发送的本地缓存图片
						chatActivity.isImageOpening = true;
					} else {// 加载网络图片
						chatActivity.displayChatImage(ivImage, ivImageCover, relativeChatImage, myChatInfo, position);
					}
				} else {// 加载网络图片
					chatActivity.displayChatImage(ivImage, ivImageCover, relativeChatImage, myChatInfo, position);
				}

				// An upload starts only while sending and with a state other than "1". imgFilePath
				// is passed to ImageUploadStanzaListener and stays "" when none of the local
				// lookups above matched.
				if (myChatInfo.isSendingMsg() && !myChatInfo.getSendMessageState().equals("1")) {
					myChatInfo.setSendingMsg(false);
					myChatInfo.getSendFailImg().setVisibility(View.GONE);
					myChatInfo.getSendFailProgressbar().setVisibility(View.VISIBLE);
					imgCover.setVisibility(View.VISIBLE);

					final String uploadImgPath = imgFilePath;
					try {
						ImageUploadStanzaListener imageUploadListener;

						MyIMManager.getInstance(chatActivity).sendPingRequest(BaseActivity.loginModel.accountId,
								MyIMManager.getInstance(chatActivity).generateMessagePingId(), (imageUploadListener = new ImageUploadStanzaListener(this,
										uploadImgPath, imgCover, myChatInfo, position, relativeChatImage)), ServerUrls.getInstance()
										.getTalkHost());
					} catch (SmackException.NotConnectedException e) {
						// Here isSendingFile is cleared (isSendingMsg was cleared above), the item
						// is marked "0", the spinner is hidden and tap-to-retry is rebound; unlike
						// the text branch, the chat record is not updated.
						myChatInfo.setSendingFile(false);
						chatActivity.setSendStatus("0", myChatInfo);
						myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);

						chatActivity.bindChatItemClick(myChatInfo, position);
						e.printStackTrace();
					} catch (InterruptedException e) {
						myChatInfo.setSendingFile(false);
						chatActivity.setSendStatus("0", myChatInfo);
						myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);

						chatActivity.bindChatItemClick(myChatInfo, position);
						e.printStackTrace();
					}
				} else {
					// Rows that did not start an upload get the long-click menu instead.
					relativeChatImage
							.setOnLongClickListener(new TextMenuLongClickListener(this, myChatInfo, position));
				}

			}
			// The zoom listener is attached only when isImageOpening is true at this point.
			if (chatActivity.isImageOpening) {
				relativeChatImage.setOnClickListener(chatActivity.new ImageZoomClickListener(myChatInfo, ivImage));
			}
		} else if (myChatInfo.getMessageType().equals("voice")) {

			relativeChatRecord.setVisibility(View.VISIBLE);
			llChatTxt.setVisibility(View.GONE);
			relativeChatImage.setVisibility(View.GONE);
			relatRedenvelope.setVisibility(View.GONE);
			tvWarning.setVisibility(View.GONE);

			// Duration is the seconds value followed by a double quote, so 5 is shown as 5".
			tvRecordTimeLong.setText(myChatInfo.getSeconds() + "\"");

			// Every voice row gets the playback click listener, whatever its direction or send
			// state.
			relativeChatRecord.setOnClickListener(new VoiceMessageClickListener(this, myChatInfo, progressRecord,
					llChatRecord, imgRecordIcon));

			// Outgoing voice with a pending send and a state other than "1" is pinged with
			// SendStanzaListener; its failure handling matches the image branch.
			if (myChatInfo.getChatDirection().equals("right") && myChatInfo.isSendingMsg()
					&& !myChatInfo.getSendMessageState().equals("1")) {// 发送语音

				myChatInfo.setSendingMsg(false);
				myChatInfo.getSendFailImg().setVisibility(View.GONE);
				myChatInfo.getSendFailProgressbar().setVisibility(View.VISIBLE);

				try {

					MyIMManager.getInstance(chatActivity).sendPingRequest(BaseActivity.loginModel.accountId,
							MyIMManager.getInstance(chatActivity).generateMessagePingId(),
							new SendStanzaListener(this, myChatInfo, position, relativeChatRecord),
							ServerUrls.getInstance()
							.getTalkHost());

				} catch (SmackException.NotConnectedException e) {
					myChatInfo.setSendingFile(false);
					chatActivity.setSendStatus("0", myChatInfo);
					myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);

					chatActivity.bindChatItemClick(myChatInfo, position);
					e.printStackTrace();
				} catch (InterruptedException e) {
					myChatInfo.setSendingFile(false);
					chatActivity.setSendStatus("0", myChatInfo);
					myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);

					chatActivity.bindChatItemClick(myChatInfo, position);
					e.printStackTrace();
				}

			} else {
				// A voice row whose ping was just started gets no long-click menu in this call.
				relativeChatRecord
						.setOnLongClickListener(new MessageBubbleLongClickListener(this, myChatInfo, position));
			}

		} else if (myChatInfo.getMessageType().equals("redPacket")) {

			relatRedenvelope.setVisibility(View.VISIBLE);
			llChatTxt.setVisibility(View.GONE);
			relativeChatImage.setVisibility(View.GONE);
			relativeChatRecord.setVisibility(View.GONE);
			tvWarning.setVisibility(View.GONE);

			// Red packets use the same SendResultListener and failure handling as text, including
			// the chat record update.
			if (myChatInfo.getChatDirection().equals("right") && myChatInfo.isSendingMsg()) {// 我发送的消息增加通信检测
				myChatInfo.setSendingMsg(false);
				try {
					myChatInfo.getSendFailImg().setVisibility(View.GONE);
					myChatInfo.getSendFailProgressbar().setVisibility(View.VISIBLE);
					MyIMManager.getInstance(chatActivity).sendPingRequest(BaseActivity.loginModel.accountId,
							MyIMManager.getInstance(chatActivity).generateMessagePingId(),
							new SendResultListener(this, myChatInfo, position), ServerUrls.getInstance().getTalkHost());
				} catch (SmackException.NotConnectedException e) {
					myChatInfo.setSendingMsg(false);
					chatActivity.setSendStatus("0", myChatInfo);

					ChatDataManager.getInstance(chatActivity).updateChatRecord(
							ChatDataManager.getInstance(chatActivity).buildChatTableName(chatActivity.chatUserInfo.isGroupChat(),
									chatActivity.chatUserInfo.getUserId()),
							MyIMManager.getInstance(chatActivity).toFullJson(myChatInfo), (myChatInfo.getMessageId()));

					myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);

					chatActivity.bindChatItemClick(myChatInfo, position);
					e.printStackTrace();
				} catch (InterruptedException e) {
					myChatInfo.setSendingMsg(false);
					chatActivity.setSendStatus("0", myChatInfo);

					ChatDataManager.getInstance(chatActivity).updateChatRecord(
							ChatDataManager.getInstance(chatActivity).buildChatTableName(chatActivity.chatUserInfo.isGroupChat(),
									chatActivity.chatUserInfo.getUserId()),
							MyIMManager.getInstance(chatActivity).toFullJson(myChatInfo), (myChatInfo.getMessageId()));

					myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);

					chatActivity.bindChatItemClick(myChatInfo, position);
					e.printStackTrace();
				}
			}

			// Remark, click and long-click are set on every red packet row, whatever its send
			// state.
			tvRedenvRemark.setText(myChatInfo.getRemark());
			relatRedenvelope.setOnClickListener(new RedenvClickListener(this, myChatInfo));

			relatRedenvelope
					.setOnLongClickListener(new FileBubbleLongClickListener(this, myChatInfo, position));

		} else if (myChatInfo.getMessageType().equals("wran")) {

			// Warning rows show only the warning text; the avatar and user name are hidden as
			// well.
			tvWarning.setVisibility(View.VISIBLE);
			relatRedenvelope.setVisibility(View.GONE);
			llChatTxt.setVisibility(View.GONE);
			relativeChatImage.setVisibility(View.GONE);
			relativeChatRecord.setVisibility(View.GONE);
			ivHeadImg.setVisibility(View.GONE);
			tvUserName.setVisibility(View.GONE);

			tvWarning.setText(myChatInfo.getMessage());
			tvWarning.setOnLongClickListener(new TextBubbleLongClickListener(this, myChatInfo, position));
		}

		return view;
	}

	@Override
	public long getItemId(int position) {
		// Item ids are list positions.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return chatActivity.chatInfos.get(position);
	}

	@Override
	public int getCount() {
		return chatActivity.chatInfos.size();
	}

};

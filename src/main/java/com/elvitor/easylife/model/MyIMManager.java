/*
 * Keeps one shared chat client on top of Smack XMPP. It builds a TLS connection from the stored
 * account name and a token fetched by single sign-on, then attaches listeners for one-to-one
 * messages, room invitations, kick and conflict presences, the room-list reply, server receipts
 * and rejected room messages. Each received message is written into per-chat tables and a session
 * list through ChatDataManager, and intents are then broadcast for the screens. Reconnection runs
 * through reconnect() and the handler's what 0 case, which share the authenticated,
 * disconnectedByUser and reconnectCount flags. After login a background thread waits for
 * roomsLoaded, joins every room in groupInfoList, sends available presence and starts
 * ServerPingTask, which hands back to the handler after two failed pings.
 */
package com.elvitor.easylife.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Xml;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.crypto.ssl.TlsSocketFactory;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.messaging.ReservedStub;
import com.elvitor.easylife.model.messaging.XmppConnection;
import com.elvitor.easylife.util.BitmapUtils2;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.FileUtil;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.util.UnionHttpConnection.CallbackListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatException.NotAMucServiceException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance holds the face lists, chat sessions, room list, listener holders, connection fields
 * and reconnection flags. Listener threads read and write them without a common lock. Only the
 * invitation paths synchronize (on groupLock), the conflict list update (on conflictLock) and the
 * avatar counter (on avatarLock).
 */
public class MyIMManager {
	Context context=null;
	//单例对象模式	
	private static MyIMManager instance = null;

	/**
	 * Returns the context passed to the getInstance call that built this instance; contexts passed
	 * to later getInstance calls are ignored.
	 */
	public  Context getContext(){
		return  context;
	}
	public  enum SystemMessageType{
		systemMessagePassiveQuitRoom,  //被动退出群
		systemMessageInitiativeQuitRoom, //主动退出群
		systemMessageJoinRoom,    //加入群
		systemMessageChageHeaderImage,    //修改群头像
		systemMessageChageName;           //修改群名称

	}
	public  static  final String IM_USER_INFO_KEY = "IM_User_Info";
	public  static  final String TEXT_MSG_TYPE="text";  //发送文本消息给朋友
	public  static  final String IMAGE_MSG_TYPE="image";//发送图片消息给朋友
	public  static  final String RED_PACKET_MSG_TYPE="redPacket";//发送红包消息给朋友
	public  static  final String VOICE_MSG_TYPE="voice"; //发送语音消息给朋友

	/**
	 * Local notice messages carry this type, such as the invite and kick notices built by the
	 * listeners below. saveReceivedMessage shows their text as the session's last message, just as
	 * it does for text messages.
	 */
	public  static  final String WARN_MSG_TYPE="wran";  //系统自动发送的提示消息

	public  static final String SINGLE_CHAT_MODULE = "signle_chat_module";  //单聊的模块
	public  static final String GROUP_CHAT_MODULE = "group_chat_module";  //群聊的模块

	public  static final String RECENT_FACE_CACHE_KEY = "recent_face_icon_cache";  //最近聊天使用的表情便于排序

	public  static final String ACTION_CHANGE_GROUP_LIST = "change_group_list_action";  //用户更改群资料之后通知更新界面的动作


	/**
	 * Sent after every stored message and after a session rename. When the connection becomes
	 * usable it also carries the boolean extra isUpdateTvHint set to true.
	 */
	public  static final String ACTION_UPDATE_OFFLINE_MESSAGE = "update_offline_message_acion";  //广播更新离线消息(主页面的广播)的名称
	public  static final String ACTION_XMPP_RECONNECTION = "xmpp_reconnection_action";  //和im服务器断开连接开始重连的广播
	public  static final String ACTION_XMPP_CONNECTION_CLOSED = "xmpp_connection_closed_action";  //和im服务器断开连接并且无法重连通知用户的广播

	public  static final String ACTION_XMPP_CONNECTION_CONFLICT = "xmpp_connection_conflict_action";  //和im服务器断开连接被其他客户端提下线


	public  static final String ACTION_XMPP_CONNECTION_RECONNECTED = "xmpp_connection_reconnected_action";
	public  static final String ACTION_XMPP_CONNECTION_RECONNECT = "xmpp_connection_reconnect_action";
	/**
	 * Carries the raw message body under EXTRA_CHAT_MSG_BODY and the updated ChatSession under
	 * EXTRA_CHAT_IMUSERINFO.
	 */
	public  static final String ACTION_RECEIVE_CHAT_MSG = "recive_chat_msg_action";  //更新接受到的聊天消息
	public  static final String ACTION_CHANGE_CHAT_GROUP_NAME = "change_chat_group_name_action";  //聊天界面修改群名称
	public  static final String ACTION_UPDATE_CHAT_MSG = "update_chat_msg_action";  //更新聊天界面接收到的消息
	public  static final String ACTION_ADDED_GROUP_OVER = "added_group_over";  //通知更新群列表的广播动作
	public  static final String ACTION_CREATE_GROUP_AVATAR_OVER = "create_group_avatar_over";  //群头像生成完毕的广播动作
	public  static final String ACTION_KICKED_GROUP = "kicked_group_action";  //自己被踢出群之后通知自己已经被踢出群
	/**
	 * Broadcast by the recv IQ provider registered in createConnection, with the acknowledged id
	 * in the "messageId" extra.
	 */
	public  static final String ACTION_MESSAGE_RECEIPT = "message_receipt_action";  //自己发送消息到服务器受到服务器回执之后改变消息状态
	public  static final String ACTION_RESEND_MESSAGE = "resend_message_action";  //加入房间组成功后重发群组消息
	public  static final String EXTRA_CHAT_MSG_BODY = "chat_msg_body_flag";  //消息的实体json串的传递标识
	public  static final String EXTRA_CHAT_IMUSERINFO = "chat_imuserinfo_flag";  //聊天用户信息在broadcast中的标识
	public  static final String EXTRA_CHAT_GROUP_NAME = "chat_group_name";
	/**
	 * These two constants are also the keys of every map in multiUserChatHolders, pairing a joined
	 * room with the MessageListener added to it.
	 */
	public  static final String EXTRA_MULTI_USER_CHAT = "multi_user_chat_flag";  //MultiUserChat对象识别
	public  static final String EXTRA_MESSAGE_LISTENER = "message_listener_flag";  //MessageListener对象识别

    public static final int DEFAULT_TIMEOUT_MS = 5000;

    /**
     * Poll interval of the post-login thread that waits for roomsLoaded before joining rooms.
     */
    public static final int SLEEP_INTERVAL_MS = 100;
	

	/**
	 * Recent faces are cached as their names, each followed by this separator; for example the
	 * names [a] and [b] are stored as "[a]###[b]###".
	 */
	private final String faceSeparator = "###";
	
	private	final int idleState = 0;		//客户端当前无操作
	private	final int activeState = 1;		//客户端当前有操作
	
	/**
	 * faceIcons holds every face read from the asset in file order. recentFaceIcons holds the
	 * recently used subset, ordered by numeric rank with rank "1" first.
	 */
	private List<FaceInfo> faceIcons = new ArrayList<FaceInfo>();
	private List<FaceInfo> recentFaceIcons = new ArrayList<FaceInfo>();
	/**
	 * Maps a room's full JID, or a one-to-one sender's part before the last "@", to the last
	 * ChatSession built for it. reconnect() clears it before each new connection.
	 */
	private Map<String,ChatSession> userInfoByJid = new HashMap<String,ChatSession>();
	
	
	//群列表，其中包含群account,群naturalName,群owner,groupJID
	private List<Map<String, String>> groupInfoList = new ArrayList<Map<String, String>>();
	
	//群中的冲突账号
	private List<String> conflictGroupJids = new ArrayList<String>();
	 
	//群聊consumer holder
	private List<Map<String, Object>> multiUserChatHolders = new ArrayList<Map<String,Object>>();

	/**
	 * The connection fields are set together by createConnection and cleared together by
	 * resetConnectionState. The public getters treat a null value as a lost session and start a
	 * full reconnect.
	 */
	private XMPPTCPConnectionConfiguration connectionConfig;
	private XmppConnection connection;
	private MultiUserChatManager multiUserChatManager;
	private ChatManager chatManager;
	private SharedPreferences sharedPreferences;
	/**
	 * Filled from the single sign-on reply in reconnect(); an empty value means the login gave no
	 * token and the connection-closed broadcast is sent instead of connecting.
	 */
	private String token = "";
	private StanzaListener presenceListener;
	private StanzaListener roomListListener;
	private StanzaListener errorMessageListener;
	/**
	 * Set in the authenticated callback. It is cleared when the state is reset, when the room-list
	 * reply cannot be parsed and when the connection closes while unauthenticated. The handler
	 * uses it to choose between a plain connect and a full token reconnect.
	 */
	private boolean authenticated = false;  //用户个人账户是否连接授权
	/**
	 * Set just before a deliberate disconnect so the close callbacks skip scheduling a reconnect.
	 * The first close callback that sees it resets it to false.
	 */
	private boolean disconnectedByUser = false;
	/**
	 * Becomes true once the room-list reply has been parsed into groupInfoList; the post-login
	 * thread polls it before joining rooms.
	 */
	private boolean roomsLoaded = false;
	/**
	 * Counts handler reconnect attempts. Attempts 1 to 3 retry, attempt 4 broadcasts that the
	 * connection is closed, and later attempts do nothing until setReconnectCount lowers the
	 * count.
	 */
	private int reconnectCount = 0;
	/**
	 * Guards the shared per-room counter in buildGroupAvatars, whose avatar callbacks can finish
	 * on different threads.
	 */
	private Object avatarLock = new Object();
	private Object groupLock = new Object();
	private Object conflictLock = new Object();
		
	/**
	 * Faces are loaded once per instance, reading the asset synchronously on the thread that first
	 * calls getInstance.
	 */
	private MyIMManager(Context context){
		this.context = context;
		loadFaceIcons();
	}
	
	/**
	 * Lazily creates the single instance without synchronization. release() sets it back to null,
	 * so the next call builds a fresh instance with fresh face lists and a new Timer.
	 */
	public static MyIMManager getInstance(Context context){
		if(instance == null)
			instance = new MyIMManager(context);
		
		return instance;
	}
	
	/**
	 * Drops every per-connection reference so createConnection starts from scratch. groupInfoList,
	 * multiUserChatHolders and userInfoByJid are not touched here.
	 */
	private void resetConnectionState() {
		connection = null;
		connectionConfig = null;
		multiUserChatManager = null;
		chatManager = null;
		authenticated = false;
		roomsLoaded = false;
		conflictGroupJids.clear();
	}
	
	//载入表情(作初始化用)
	private void loadFaceIcons(){
		// Reads the face_icon.txt asset as a JSON array and turns each object into a FaceInfo.
		// Faces whose names appear in the cached recent string are also added to recentFaceIcons
		// with their cached position as rank. An I/O or JSON error is only printed, so the lists
		// keep whatever was added before it.
		try {
			InputStream inStream;
			inStream = context.getResources().getAssets().open("face_icon.txt");

			// Grows the byte array one chunk at a time: a 1500-byte asset is read as 1024 then 476
			// bytes, so all is 1024 bytes long after the first pass and 1500 after the second,
			// with tempAll holding the previous contents for the copy.
			byte[] temp = new byte[1024];
			int b = 0;
			byte[] tempAll = new byte[0];
			byte[] all = new byte[0];
			while ((b = inStream.read(temp, 0, temp.length)) != -1) {
				int tempAllLength = all.length;
				all =  new byte[tempAllLength + b];
				System.arraycopy(tempAll, 0, all, 0, tempAll.length);
				System.arraycopy(temp, 0, all, tempAllLength, b);
				tempAll =  new byte[all.length];
				System.arraycopy(all, 0, tempAll, 0, all.length);
			}
			inStream.close();
			
			// The cached value is the separator-joined name list written by addRecentFaceIcon;
			// null or empty means no recent faces yet.
			String cacheRecentFaceIcon = (String) CacheManager.getInstance(context).getObject(RECENT_FACE_CACHE_KEY);

			String[] recentFace = null;
			if(cacheRecentFaceIcon != null){
				if(!cacheRecentFaceIcon.equals("")){
					recentFace = cacheRecentFaceIcon.split(faceSeparator);
				}
			}

			JSONArray jsonArray = new JSONArray(new String(all, "UTF-8"));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				FaceInfo chatFaceIcon = new FaceInfo();
				
				chatFaceIcon.setFaceId(jsonObject.optString("face_id"));
				chatFaceIcon.setFaceImageName(jsonObject.optString("face_image_name"));
				chatFaceIcon.setFaceName(jsonObject.optString("face_name"));
				chatFaceIcon.setFaceRank(jsonObject.optString("face_rank"));
				faceIcons.add(chatFaceIcon);
				
				if(cacheRecentFaceIcon != null){
					if(chatFaceIcon.getFaceName() != null){
						// Matching name plus separator keeps one name from matching inside a
						// longer one: "[a]###" is not found in "[ab]###[c]###", so the face [a] is
						// not taken as recent there.
						if(cacheRecentFaceIcon.indexOf(chatFaceIcon.getFaceName()+ faceSeparator) != -1){
							for(int j = 0; j < recentFace.length; j++){
								if(recentFace[j].equals(chatFaceIcon.getFaceName())){
									// Rank is the 1-based position in the cached list, so with
									// cache "[x]###[y]###" the face [y] gets rank "2".
									chatFaceIcon.setFaceRank(String.valueOf(j+1));
									break;
								}
							}					
							recentFaceIcons.add(chatFaceIcon);
						}
					}
				}
			}
			
			// Sorting restores the cached order, since faces are visited in asset order rather
			// than in recent order.
			recentFaceIcons = sortFaceIcons(recentFaceIcons);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<FaceInfo> getFaceIcons(){
		return faceIcons;
	}
	
	public List<FaceInfo> getRecentFaceIcons(){
		return recentFaceIcons;
	}
	
	/**
	 * Sorts the given list in place by the integer value of each rank, smallest first, and returns
	 * that same list. A rank that is not a decimal integer makes Integer.parseInt throw
	 * NumberFormatException out of the sort.
	 */
	public List<FaceInfo> sortFaceIcons(List<FaceInfo> list){
		Comparator comp = new Comparator(){  
            public int compare(Object o1, Object o2) {  
            	FaceInfo faceIcon1 = (FaceInfo)o1; 
            	FaceInfo faceIcon2 = (FaceInfo)o2; 
                if(Integer.parseInt(faceIcon1.getFaceRank()) < Integer.parseInt(faceIcon2.getFaceRank()))  
                    return -1;             	
                else if(Integer.parseInt(faceIcon1.getFaceRank()) == Integer.parseInt(faceIcon2.getFaceRank()))  
                    return 0;
                else if(Integer.parseInt(faceIcon1.getFaceRank()) > Integer.parseInt(faceIcon2.getFaceRank()))  
                    return 1; 
                else
                	return 0;
            }  
		};
		Collections.sort(list, comp);
		return list;
	}
	
	//将最近使用的表情放入到缓存中
	private void addRecentFaceIcon(FaceInfo chatFaceIcon){
		// A face already in the recent list returns here, so using it again does not move it
		// forward.
		for(int i = 0; i < recentFaceIcons.size(); i++){
			if(chatFaceIcon.getFaceName().equals(recentFaceIcons.get(i).getFaceName())){
				return;  //避免重复添加
			}
		}
		
		// Each rank from 1 to 7 moves up one place and an entry that already had rank 8 is
		// removed. Together with the new face at rank 1, this keeps the list at eight entries.
		for(int i = 0; i < recentFaceIcons.size(); i++){
			if(recentFaceIcons.get(i).getFaceRank().equals("1")){
				recentFaceIcons.get(i).setFaceRank("2");
			}else if(recentFaceIcons.get(i).getFaceRank().equals("2")){
				recentFaceIcons.get(i).setFaceRank("3");
			}else if(recentFaceIcons.get(i).getFaceRank().equals("3")){
				recentFaceIcons.get(i).setFaceRank("4");
			}else if(recentFaceIcons.get(i).getFaceRank().equals("4")){
				recentFaceIcons.get(i).setFaceRank("5");
			}else if(recentFaceIcons.get(i).getFaceRank().equals("5")){
				recentFaceIcons.get(i).setFaceRank("6");
			}else if(recentFaceIcons.get(i).getFaceRank().equals("6")){
				recentFaceIcons.get(i).setFaceRank("7");
			}else if(recentFaceIcons.get(i).getFaceRank().equals("7")){
				recentFaceIcons.get(i).setFaceRank("8");
			}else if(recentFaceIcons.get(i).getFaceRank().equals("8")){
				recentFaceIcons.remove(i);
			}
		}
		
		// The new face always goes to the front with rank 1; for example recent [x(1), y(2)] plus
		// z becomes z(1), x(2), y(3).
		chatFaceIcon.setFaceRank("1");
		recentFaceIcons.add(0,chatFaceIcon);
		
		// The cache is rewritten from the whole list in its current order, e.g. "z###x###y###",
		// which loadFaceIcons reads back as ranks 1, 2 and 3.
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < recentFaceIcons.size(); i++){
			builder.append(recentFaceIcons.get(i).getFaceName()+ faceSeparator);
		}
		
		CacheManager.getInstance(context).putObject(RECENT_FACE_CACHE_KEY, builder.toString());
	}
	/*
	*
	*此函数用以显示发送的消息和收到的消息，以及消息中包含的转义字符[\s]
	*/
	public void showMessageWithFaces(String message,TextView tv, boolean isCurrentMsg){
		// Only the first "[...]" is handled, then the method recurses on the rest. Text before it
		// is always appended, and an unknown code is appended as plain
		// text.
		int index = message.indexOf("[");
		// Each call rebuilds the builder from the TextView's current text and appends to it, so a
		// caller wanting a fresh display must clear the view first. For "hi[a]yo" with [a] a known
		// face, "hi" and an image for "[a]" are appended, then the recursive call appends "yo".
		int closeIndex = message.indexOf("]",index);
		SpannableStringBuilder ssb = new SpannableStringBuilder(tv.getText());
		
		if((index != -1)&&(closeIndex != -1)){		
			// The code includes both brackets and must equal a face name exactly, for example
			// "[a]".
			String faceCode = message.substring(index,closeIndex+1);
			for(int i = 0; i < faceIcons.size(); i++){
				if(faceCode.equals(faceIcons.get(i).getFaceName())){
					// Only faces in a message being composed now are recorded as recently used;
					// replayed or received messages pass false.
					if(isCurrentMsg)
						addRecentFaceIcon(faceIcons.get(i));  //将最近表情加入到列表中
					if(index > 0){
						ssb.append(message.substring(0,index));
					}						
					// The drawable is looked up by the face's image name in the app package and
					// scaled to a square of the chat_show_face_icon_size dimension before being
					// placed over the code text.
					SpannableString ss = new SpannableString(faceCode);
					//加入图片
			        ImageSpan span = new ImageSpan(context, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
							context.getResources(),context.getResources().getIdentifier(faceIcons.get(i).getFaceImageName(), "drawable", "com.elvitor.easylife")),
							(int) context.getResources().getDimension(R.dimen.chat_show_face_icon_size),
							(int) context.getResources().getDimension(R.dimen.chat_show_face_icon_size), true), ImageSpan.ALIGN_BOTTOM);
			        // The span covers the whole code, so the text under the image is still the
			        // code itself.
			        ss.setSpan(span, 0, faceCode.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					ssb.append(ss);
			        tv.setText(ssb,TextView.BufferType.SPANNABLE);
			        // Recursion happens only when characters remain after the closing bracket; a
			        // message ending in "]" stops here.
			        if(closeIndex < message.length()-1){
			        	showMessageWithFaces(message.substring(closeIndex+1), tv,isCurrentMsg);
			        }			        		        
					return;
				}
			}
			
			// An unknown bracketed code, such as "[note]" with no matching face, is appended
			// together with the text before it as plain text, and the rest is processed
			// recursively.
			if(index > 0){
				ssb.append(message.substring(0,index));
			}
			ssb.append(faceCode);
	        tv.setText(ssb,TextView.BufferType.SPANNABLE);
	        if(closeIndex < message.length()-1){
	        	showMessageWithFaces(message.substring(closeIndex+1), tv,isCurrentMsg);
	        }			        		        
		}else{
			// With no "[...]" pair left, for example "done" or a lone "[", the whole remaining
			// text is appended unchanged.
			ssb.append(message);
	        tv.setText(ssb,TextView.BufferType.SPANNABLE);
		}		
	}
	
	/**
	 * 将MyChatInfo对象转化成为完整的json串
	 * @param myChatInfo
	 * @return
	 */
	
	public String toFullJson(MyChatInfo myChatInfo){
		// Full form used for stored chat records. It adds messageId, chatDirection, msgFrom and
		// sendMessageState to the fields of toShortJson. A JSONException is only printed, leaving
		// the keys put so far.
		JSONObject jb = new JSONObject();
		try {
			jb.put("messageId", myChatInfo.getMessageId());
			jb.put("messageType",myChatInfo.getMessageType());
			jb.put("message",myChatInfo.getMessage());
			jb.put("nickName",myChatInfo.getNickName());
			jb.put("accId",myChatInfo.getAccId());
			jb.put("sendTime",myChatInfo.getSendTime());
			jb.put("seconds",myChatInfo.getSeconds());
			jb.put("chatDirection",myChatInfo.getChatDirection());
			jb.put("remark",myChatInfo.getRemark());
			jb.put("msgFrom",myChatInfo.getMsgFrom());
			jb.put("sendMessageState",myChatInfo.getSendMessageState());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jb.toString();
	}
	
	/**
	 * Short form used as the body of the local notice messages; it leaves out the id, direction,
	 * sender and send state.
	 */
	public  String toShortJson(MyChatInfo myChatInfo){
		JSONObject jb = new JSONObject();
		try {
			jb.put("messageType",myChatInfo.getMessageType());
			jb.put("message",myChatInfo.getMessage());
			jb.put("nickName",myChatInfo.getNickName());
			jb.put("accId",myChatInfo.getAccId());
			jb.put("sendTime",myChatInfo.getSendTime());
			jb.put("seconds",myChatInfo.getSeconds());
			jb.put("remark",myChatInfo.getRemark());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jb.toString();
	}
	
	/**
	 * Reads the full form back; every missing key becomes an empty string through optString.
	 * chatDirection is not read back. On malformed JSON no field is taken from the input.
	 */
	public MyChatInfo parseChatInfo(String chatInfo){
		MyChatInfo chat = new MyChatInfo();
		JSONObject body;
		try {
			body = new JSONObject(chatInfo);
			chat.setMessageId(body.optString("messageId"));
			chat.setAccId(body.optString("accId"));
			chat.setMessage(body.optString("message"));
			chat.setMessageType(body.optString("messageType"));
			chat.setNickName(body.optString("nickName"));
			chat.setRemark(body.optString("remark"));
			chat.setSeconds(body.optString("seconds"));
			chat.setSendTime(body.optString("sendTime"));
			chat.setMsgFrom(body.optString("msgFrom"));
			chat.setSendMessageState(body.optString("sendMessageState"));
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return chat;
	}
	
	
	/**
	 * Writes the eight session keys only when the session's toString is non-empty; otherwise an
	 * empty JSON object is returned.
	 */
	public  String imUserInfoToJson(ChatSession imUserInfo)throws JSONException{
		JSONObject jb = new JSONObject();
		
		if(!TextUtils.isEmpty(imUserInfo.toString())){
			jb.put("avatar", imUserInfo.getAvatar());
			jb.put("dateTime", imUserInfo.getDateTime());
			jb.put("lastMessage", imUserInfo.getLastMessage());
			jb.put("name", imUserInfo.getName());
			jb.put("unreadMsgNum", imUserInfo.getUnreadMsgNum());
			jb.put("userId", imUserInfo.getUserId());
			jb.put("isGroupChat", imUserInfo.isGroupChat());
			jb.put("msgFrom", imUserInfo.getMsgFrom());
		
		}
		return jb.toString();
	}
	
	/**
	 * A null or empty string yields a ChatSession with no fields taken from JSON, and malformed
	 * JSON is only printed.
	 */
	public ChatSession parseImUserInfo(String json){
		ChatSession imUserInfo = new ChatSession();
		JSONObject body;
		try {
			if(!TextUtils.isEmpty(json)){
				body = new JSONObject(json);
				imUserInfo.setAvatar(body.optString("avatar"));
				imUserInfo.setDateTime(body.optString("dateTime"));
				imUserInfo.setGroupChat(body.optBoolean("isGroupChat"));
				imUserInfo.setLastMessage(body.optString("lastMessage"));
				imUserInfo.setName(body.optString("name"));
				imUserInfo.setUnreadMsgNum(body.optString("unreadMsgNum"));
				imUserInfo.setUserId(body.optString("userId"));
				imUserInfo.setMsgFrom(body.optString("msgFrom"));
			}
	
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return imUserInfo;		
	}
	
	//创建XMPP连接并注册单聊、群邀请、出席、群列表、回执及错误消息的监听
	private XmppConnection createConnection(boolean isPresence, String password){
		
		// Resolves the login name, builds the TLS setup and configuration, then creates the
		// connection and its managers and registers all stanza listeners. The connection is stored
		// in the fields and returned, but it is not connected here; reconnect() connects it
		// afterwards.
		String name = "";
		
		// The name from the "unionuserinfo" preferences is used when the IS_BIND_UNION cache flag
		// is true; a missing flag counts as false.
		if(((CacheManager.getInstance(context).getObject("IS_BIND_UNION") == null)?false:(boolean)CacheManager.getInstance(context).getObject("IS_BIND_UNION"))){
			sharedPreferences = context.getSharedPreferences("unionuserinfo", Activity.MODE_PRIVATE);
			name = sharedPreferences.getString("name", "");
		}
		
		// Falls back to the "userinfo" preferences when IS_BIND_EASYLIFE is true and the first
		// lookup gave "" or the text "null".
		if(((CacheManager.getInstance(context).getObject("IS_BIND_EASYLIFE") == null)?false:(boolean)CacheManager.getInstance(context).getObject("IS_BIND_EASYLIFE"))
				&&(name.equals("") || name.equals("null"))
				){
			sharedPreferences = context.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
			name = sharedPreferences.getString("name", "");			
		}

		TlsSocketFactory tlsSocketFactory = null ;
		try {
			// Both trust stores hold the talk host's CA certificate (res/raw/talk_ca.bks).
			final KeyStore rootTrustStore = KeyStore
					.getInstance("BKS");
			final KeyStore currTrustStore = KeyStore
					.getInstance("BKS");
			rootTrustStore.load(context.getResources().openRawResource(R.raw.talk_ca), null);
			currTrustStore.load(context.getResources().openRawResource(R.raw.talk_ca), null);
			// The SSLContext of this factory becomes the connection's custom SSL context below, so
			// the server certificate is checked against these stores.
			tlsSocketFactory = new TlsSocketFactory(
					rootTrustStore,
					currTrustStore, true);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (IOException | java.security.cert.CertificateException e) {
			e.printStackTrace();
		}

		// The name is escaped before use as the login user name, matching how toFullJid escapes
		// account ids.
		String nameEscape = StringUtils.escapeHexChars(name);
		// This process-wide default is set before the connection is built, so stanza replies,
		// including the ping reply that ServerPingTask waits for, time out after 10 seconds.
		SmackConfiguration.setDefaultPacketReplyTimeout(10000);  //发送数据包默认在10秒后过期
		DomainBareJid serviceName = null;
		try {
			// The talk host string serves as both the XMPP domain and the TCP host; an invalid
			// domain leaves serviceName null.
			serviceName = JidCreate.domainBareFrom(ServerUrls.getInstance().getTalkHost());
		} catch (XmppStringprepException e) {
			e.printStackTrace();			
		}
		// TLS is required, TLS 1.0 to 1.2 are enabled, compression is off and the connect timeout
		// is 10 seconds. isPresence decides whether presence is sent on login; reconnect() passes
		// false and sends presence itself after joining rooms.
		try {
			connectionConfig = XMPPTCPConnectionConfiguration.builder()
					.setServiceName(serviceName)
					.setHost(ServerUrls.getInstance().getTalkHost())
					.setPort(Integer.parseInt(ServerUrls.getInstance().getTalkPort()))
					.setResource("Ecpay")
					.setUsernameAndPassword(nameEscape, password)
					.setSendPresence(isPresence)
					.setDebuggerEnabled(false)
					.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
					.setCompressionEnabled(false)
					.setConnectTimeout(10000)
					.setCustomSSLContext(tlsSocketFactory.getSslContext())	//获取SSLContext
					.setHostnameVerifier(
							new HostnameVerifier() {
								@Override
								public boolean verify(String hostname,
										SSLSession session) {
									// The host check passes only when both the requested host name
									// and the session's peer host equal the talk host string
									// exactly.
									return hostname.equals(ServerUrls.getInstance().getTalkHost())
											&& session.getPeerHost().equals(ServerUrls.getInstance().getTalkHost());
								}
							})
					.setEnabledSSLProtocols(new String[]{"TLSv1","TLSv1.1","TLSv1.2"})
					.build();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}
		
		connection = new XmppConnection(connectionConfig);
		connection.setFromMode(XMPPConnection.FromMode.USER);
		// Both managers are fetched for this connection object, so every rebuild gets managers,
		// and therefore listeners, bound to the new connection only.
		multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
		chatManager = ChatManager.getInstanceFor(connection);

		// 单聊监听
		chatManager.addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(Chat chat, boolean createdLocally) {
				// Each new one-to-one chat gets a listener that skips room traffic, acknowledges
				// the message to the server, skips stanza ids already stored for the sender, and
				// stores the rest.
				ChatMessageListener chatMessageLiatener = new ChatMessageListener() {
					@Override
					public void processMessage(Chat chat,
							org.jivesoftware.smack.packet.Message message) {
						//如果是群组消息，直接return
						String bodyStr = message.toXML().toString(); 
						// Any stanza whose XML mentions "@conference." is treated as room traffic,
						// which is handled by the per-room listeners instead.
						if(bodyStr.contains("@"+"conference.")){
							return;
						}
							
						try {
							// The receipt is sent before the duplicate check, so a message
							// delivered twice is acknowledged both times.
							sendReceipt(message.getTo().toString(), message.getStanzaId());
						} catch (NotConnectedException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						MyChatInfo curMyChatInfo = parseChatInfo(message.getBody());
	
						//判断这条消息是否在消息表中已经存在了，如果存在的话，则不存了，直接返回
						boolean isCreatTable = false;
						// The table name comes from the accId inside the message body; the stanza
						// id is looked up only if that table already exists.
						List<String> tableNameList = ChatDataManager.getInstance(context).getAllTableNames();
						for(String tableName : tableNameList)
							if(tableName.equals(ChatDataManager.getInstance(context).buildChatTableName(false, curMyChatInfo.getAccId()))){
								isCreatTable = true;
								break;
							}
						if(isCreatTable){
							Cursor messageCursor = ChatDataManager.getInstance(context).queryChatRecordByMessageId(ChatDataManager.getInstance(context).buildChatTableName(false,curMyChatInfo.getAccId()), message.getStanzaId());
							if(messageCursor.getCount() > 0){
								messageCursor.close();
								return;
							}
							messageCursor.close();
						}

						// Stored as a one-to-one message: no room name or JID and not a first
						// invitation.
						saveReceivedMessage(message, false,null,null,false);
					}
				};
				chat.addMessageListener(chatMessageLiatener);				
			}
		});
		
		//群邀请
		multiUserChatManager.addInvitationListener(new InvitationListener() {
			@Override
			public void invitationReceived(XMPPConnection conn,
					final MultiUserChat multiUserChat, String inviter, String reason,
					String password, final org.jivesoftware.smack.packet.Message message) {
				try {
					// Runs under groupLock so two invitations cannot both add the same room. For a
					// known room it only stores the invite notice and announces joining. Otherwise
					// it joins, attaches a message listener, records the room and asks the server
					// for the room's display name.
					synchronized (groupLock){
						// The cached login model supplies the account id, which is also used as
						// this user's nickname in every room.
						LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
						for(Map<String, String> mapTmp : groupInfoList){
							// Already-known room: announce the group, store the invite notice as a
							// first invitation, which places it at the top of the room table, and
							// send system message "3".
							if(multiUserChat.getRoom().toString().equals(mapTmp.get("groupJID"))){

								Intent intent1 = new Intent(ACTION_ADDED_GROUP_OVER);
								intent1.putExtra("groupJID", mapTmp.get("groupJID"));
								context.sendBroadcast(intent1);

								MyChatInfo myChatInfo = new MyChatInfo();
								myChatInfo.setMessage(context.getResources().getString(R.string.friend_invited_group));
								myChatInfo.setMsgFrom(message.getFrom()+"/");
	        					myChatInfo.setMessageType(WARN_MSG_TYPE);
	        					myChatInfo.setSendTime(String.valueOf(System.currentTimeMillis()));
	        					myChatInfo.setSendMessageState("1");
	    	            		String body = toShortJson(myChatInfo);
	    	            		message.setBody(body);
								saveReceivedMessage(message,true,mapTmp.get("naturalName"),mapTmp.get("groupJID"),true);

								// "3" is one of the system messages that make receivers broadcast
								// ACTION_ADDED_GROUP_OVER in saveReceivedMessage.
								sendSystemGroupMessage(loginmodel.accountId, multiUserChat, "3");
								return;
							}
						}

						//查询本地记录的该群服务器时间
						String groupTmpJid = multiUserChat.getRoom().toString();
						String groupId ;
						if(groupTmpJid.indexOf("@") != -1){
							groupId = groupTmpJid.substring(0, groupTmpJid.lastIndexOf("@"));
						}else{
							groupId = groupTmpJid;
						}
						Cursor cursorJoinGroupTime = ChatDataManager.getInstance(context).queryJoinGroupTime(groupId);
						// "-1" marks that no server time is stored for this room. The join then
						// asks for no history; otherwise history is requested from the stored
						// time, clamped by getHistorySinceTime to at most seven days back.
						String joinGroupTime = "-1";  //初始值为-1
						if(cursorJoinGroupTime.getCount() > 0){
							cursorJoinGroupTime.moveToFirst();
							joinGroupTime = cursorJoinGroupTime.getString(0);
						}
						cursorJoinGroupTime.close();

						Resourcepart jid = Resourcepart.from(loginmodel.accountId);
						MucEnterConfiguration.Builder mucEnterConfiguration;
						if(joinGroupTime.equals("-1")){
							mucEnterConfiguration = multiUserChat.getEnterConfigurationBuilder(jid).withPassword(null).timeoutAfter(10000);
						}else{
							long requestJoinGroupTime = getHistorySinceTime(Long.parseLong(joinGroupTime));
							mucEnterConfiguration  = multiUserChat.getEnterConfigurationBuilder(jid).requestHistorySince(new Date(requestJoinGroupTime)).withPassword(null).timeoutAfter(10000);
						}

						// If joining fails, addNewGroupEntry still records the room and queries
						// its name, but no message listener is attached to it.
						try {
							multiUserChat.join(mucEnterConfiguration.build());
						}catch(Exception e){
							e.printStackTrace();
							addNewGroupEntry(loginmodel, multiUserChat, message);
							return;
						}


						// For each room message: record the server time, acknowledge the message,
						// then store it unless the room is no longer listed or the stanza id is
						// already stored.
						MessageListener ml = new MessageListener() {
							public void processMessage(org.jivesoftware.smack.packet.Message message) {
								updateServerTime(multiUserChat.getRoom().toString(),message);
								try {
									sendReceipt(message.getTo().toString(), message.getStanzaId());
								} catch (NotConnectedException e) {
									e.printStackTrace();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// A room removed from groupInfoList, for example after a kick,
								// stops storing messages even while this listener stays attached.
								boolean groupIsExits = false;
								try{
									for(Map<String, String> mapTmp : groupInfoList){
										if(multiUserChat.getRoom().toString().equals(mapTmp.get("groupJID"))){
											groupIsExits = true;
											break;
										}
									}
									if(!groupIsExits)
										return;
									
									
									// The room's display name is fetched from the server for every
									// stored message, so each message costs one extra query.
									EntityBareJid multiRoomJid = JidCreate.entityBareFrom(multiUserChat.getRoom());
									RoomInfo roomInfo = multiUserChatManager.getRoomInfo(multiRoomJid);
									if(isStoredGroupMessage(message) == false)
										saveReceivedMessage(message,true, roomInfo.getName(),roomInfo.getRoom().toString(),false);
									
								} catch (NoResponseException e1) {
									e1.printStackTrace();
								} catch (XMPPErrorException e1) {
									e1.printStackTrace();
								} catch (NotConnectedException e1) {
									e1.printStackTrace();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} catch (XmppStringprepException e) {
									e.printStackTrace();
								}	
							}
						};
						multiUserChat.addMessageListener(ml);

						// Kept so removeGroupListeners can later detach this listener from this
						// room.
						Map<String, Object> mapMultiUserChat = new HashMap<String, Object>();
						mapMultiUserChat.put(EXTRA_MULTI_USER_CHAT, multiUserChat);
						mapMultiUserChat.put(EXTRA_MESSAGE_LISTENER, ml);
						multiUserChatHolders.add(mapMultiUserChat);

						Map<String, String> map = new HashMap<String, String>();
						// The entry gets account (full JID plus "/Smack"), naturalName (the room
						// subject for now), owner and groupJID.
						map.put("account", toFullJid(loginmodel.accountId) + "/Smack");
						map.put("naturalName", multiUserChat.getSubject());
						// The owner is the JID of the first entry returned by getOwners; an error
						// from that query goes to the outer catch blocks and ends the handler.
						map.put("owner", multiUserChat.getOwners().get(0).getJid().toString());
						map.put("groupJID",multiUserChat.getRoom().toString());

						groupInfoList.add(map);

						Intent intent1 = new Intent(ACTION_ADDED_GROUP_OVER);
						intent1.putExtra("groupJID", map.get("groupJID"));
						context.sendBroadcast(intent1);

						// Replies are matched only by the fixed id "getGroupInfo", which
						// createGroupInfoQueryStanza always uses.
						StanzaFilter filter = new StanzaIdFilter("getGroupInfo");
						StanzaListener stanzaListener = new StanzaListener() {

							@Override
							public void processPacket(Stanza packet) throws NotConnectedException {
								// The listener removes itself before parsing, so only the first
								// reply carrying that id is handled.
								connection.removeAsyncStanzaListener(this);
								try {
									// The resource after the last "/" is dropped so the sender can
									// be compared with the bare room JIDs in the list.
									String msgFrom = packet.getFrom().toString();
									if (msgFrom.lastIndexOf("/") > 0) {
										msgFrom = msgFrom.substring(0, msgFrom.lastIndexOf("/"));
									}

									// If no listed room matches, a new empty map not held in the
									// list is used, so the name it receives is not kept in
									// groupInfoList.
									Map<String, String> mapTmp = new HashMap<String, String>();
									for (Map<String, String> map : groupInfoList) {
										if (msgFrom.equals(map.get("groupJID"))) {
											mapTmp = map;
											break;
										}
									}

									// The reply is parsed from its XML text rather than through a
									// registered provider.
									InputStream inputStream = new ByteArrayInputStream(packet.toXML().toString().getBytes());
									XmlPullParser parser = Xml.newPullParser();
									parser.setInput(inputStream, "UTF-8");
									int eventType = parser.getEventType();
									while (eventType != XmlPullParser.END_DOCUMENT) {
										// The name attribute of an identity element is taken as
										// the room's display name; finding it stores the invite
										// notice, refreshes the group list and sends system
										// message "3".
										if (eventType == XmlPullParser.START_TAG && "identity".equals(parser.getName())) {
											for (int i = 0; i < parser.getAttributeCount(); i++) {
												if (parser.getAttributeName(i).equals("name")) {
													mapTmp.put("naturalName", parser.getAttributeValue(i));
													MyChatInfo myChatInfo = new MyChatInfo();
													myChatInfo.setMessage(context.getResources().getString(R.string.friend_invited_group));
													myChatInfo.setMsgFrom(message.getFrom() + "/");
													myChatInfo.setMessageType(WARN_MSG_TYPE);
													myChatInfo.setSendTime(String.valueOf(System.currentTimeMillis()));
													myChatInfo.setSendMessageState("1");
													String body = toShortJson(myChatInfo);
													message.setBody(body);
													saveReceivedMessage(message, true, parser.getAttributeValue(i), mapTmp.get("groupJID"), false);
													Intent intent = new Intent(ACTION_CHANGE_GROUP_LIST);
													context.sendBroadcast(intent);
													sendSystemGroupMessage(loginmodel.accountId,multiUserChat,"3");
													break;
												}
											}
										}
										eventType = parser.next();
									}
								} catch (XmlPullParserException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};
						// The reply listener is registered before the query is sent, so the reply
						// cannot arrive before it exists.
						connection.addAsyncStanzaListener(stanzaListener, filter);
						Stanza packet = createGroupInfoQueryStanza(toFullJid(loginmodel.accountId), multiUserChat.getRoom().toString());
						try {
							connection.sendStanza(packet);
						} catch (NotConnectedException e) {
							e.printStackTrace();
						}
					}

				} catch (XMPPErrorException e) {
					e.printStackTrace();
				} catch (NoResponseException e) {
					e.printStackTrace();
				} catch (NotConnectedException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (XmppStringprepException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		//被踢出群及账号冲突监听
		StanzaFilter presenceFilter = new StanzaTypeFilter(Presence.class);
		// Presence handler. An unavailable presence that names this account with status 307, the
		// kick code of XEP-0045, removes the room locally and stores a kick notice. An error
		// presence with a conflict condition records the room in conflictGroupJids.
		presenceListener = new StanzaListener() {
			@Override
			public void processPacket(Stanza p) throws NotConnectedException {
				Presence presence = (Presence) p;
				LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
				if (presence.getType().equals(Presence.Type.unavailable)) {
					try {
						String jid = "";
						String code = "";
						InputStream inputStream = new ByteArrayInputStream(p.toXML().toString().getBytes());
						XmlPullParser parser = Xml.newPullParser();
						parser.setInput(inputStream, "UTF-8");

						int eventType = parser.getEventType();
						// Collects the jid of item elements and the code of status elements as the
						// start tags are met; end tags are skipped.
						for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
							switch (eventType) {
								case XmlPullParser.END_TAG:
									break;
								case XmlPullParser.START_TAG:
									if ("item".equals(parser.getName())) {
										for (int i = 0; i < parser.getAttributeCount(); i++) {
											if (parser.getAttributeName(i).equals("jid"))
												jid = parser.getAttributeValue(i);
										}
										// The item jid loses its resource, so "u@host/res" becomes
										// "u@host" and can equal the bare JID built by toFullJid.
										if (jid.lastIndexOf("/") >= 0)
											jid = jid.substring(0, jid.lastIndexOf("/"));
									}
									if ("status".equals(parser.getName())) {
										for (int i = 0; i < parser.getAttributeCount(); i++) {
											if (parser.getAttributeName(i).equals("code"))
												code = parser.getAttributeValue(i);
										}
									}
									// The kick is recognised when both values are known: the item
									// names this account and the status code is "307".
									if (jid.equals(toFullJid(loginmodel.accountId)) && code.equals("307")) {
										//被踢出群组
										String groupJID = "";
										// The room JID is the presence sender without its nickname
										// resource, or the sender as is when there is no "/".
										if (presence.getFrom().toString().lastIndexOf("/") >= 0)
											groupJID = presence.getFrom().toString().substring(0, presence.getFrom().toString().lastIndexOf("/"));
										else
											groupJID = presence.getFrom().toString();

										// Listeners go first so no further messages are stored for
										// the room while it is removed.
										removeGroupListeners(groupJID);
										// Stopping right after the removal avoids continuing an
										// iteration over a list that was just changed.
										for (Map<String, String> map : groupInfoList) {
											if (map.get("groupJID").equals(groupJID)) {
												groupInfoList.remove(map);
												break;
											}
										}
										MyChatInfo myChatInfo = new MyChatInfo();
										myChatInfo.setMessage(context.getResources().getString(R.string.friend_kicked_group));
										myChatInfo.setMessageType(WARN_MSG_TYPE);
										myChatInfo.setSendTime(String.valueOf(System.currentTimeMillis()));
										myChatInfo.setSendMessageState("1");
										String body = toShortJson(myChatInfo);
										// A local message stands in for the kick notice; its
										// sender is the room JID plus "/", so saveReceivedMessage
										// finds no own nickname to skip.
										org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
										message.setFrom(groupJID + "/");
										message.setBody(body);

										// The room JID is passed as the session name, since no
										// display name is at hand in this handler.
										saveReceivedMessage(message, true, groupJID, groupJID, false);

										Intent intent = new Intent(ACTION_KICKED_GROUP);
										context.sendBroadcast(intent);
									}
									break;
							}
						}

					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				//账号冲突导致的异常提下线
				else if (presence.getType().equals(Presence.Type.error) && presence.getError().toString().contains("conflict")) {
					try {
						synchronized (conflictLock) {
							InputStream inputStream = new ByteArrayInputStream(p.toXML().toString().getBytes());
							XmlPullParser parser = Xml.newPullParser();
							parser.setInput(inputStream, "UTF-8");
							int eventType = parser.getEventType();
							while (eventType != XmlPullParser.END_DOCUMENT) {
								// Spaces are removed from the namespace before it is compared with
								// the stanza-error namespace.
								if (eventType == XmlPullParser.START_TAG && "conflict".equals(parser.getName()) && parser.getNamespace().replace(" ", "").equals("urn:ietf:params:xml:ns:xmpp-stanzas")) {
									String groupJID = p.getFrom().toString();
									if (groupJID.lastIndexOf("/") > 0) {
										groupJID = groupJID.substring(0, groupJID.lastIndexOf("/"));
									}
									// The sender's bare room JID is kept until
									// resetConnectionState clears the list.
									conflictGroupJids.add(groupJID);
									break;
								} else {
									eventType = parser.next();
								}
							}
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		connection.addAsyncStanzaListener(presenceListener, presenceFilter);
		


		//获取群信息监听器
		StanzaIdFilter idFilter = new StanzaIdFilter("YANG");
		// Handles the reply with stanza id "YANG". Each room element becomes a map of its
		// attributes plus its text as groupJID, and roomsLoaded is set at the end. Any parse or
		// reflection error drops authentication, disconnects on purpose and schedules a reconnect
		// after one second.
		roomListListener = new StanzaListener() {
			
			@Override
			public void processPacket(Stanza packet) throws NotConnectedException {
				try {
					// The raw XML is read from a field named "content" declared on the packet's
					// own runtime class; getDeclaredField does not search superclasses, and a
					// missing field goes to the failure path.
					Field f = packet.getClass().getDeclaredField("content");
					f.setAccessible(true);
					XmlStringBuilder xmlSB = (XmlStringBuilder) f.get(packet);
					InputStream inputStream = new ByteArrayInputStream(xmlSB.toString().getBytes());
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(inputStream, "UTF-8");
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {

						case XmlPullParser.START_DOCUMENT:
							// The parser starts at START_DOCUMENT, so each reply replaces
							// groupInfoList with a new list. Callers still holding the old list
							// keep the old entries.
							groupInfoList = new ArrayList<Map<String, String>>();
							break;
						case XmlPullParser.END_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// Every attribute of a room element is copied by name; owner is the
							// only one that is altered.
							if ("room".equals(parser.getName())) {
								Map<String, String> map = new HashMap<String, String>();
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									// owner drops its first and last character: a seven-character
									// attribute value keeps its middle five.
									if (parser.getAttributeName(i).equals("owner")) 
										map.put(parser.getAttributeName(i),
												parser.getAttributeValue(i).substring(1, parser.getAttributeValue(i).length() - 1));
									else
										map.put(parser.getAttributeName(i), parser.getAttributeValue(i));									
								}
		
								// nextText consumes the element text up to the room end tag; that
								// text is the room's JID.
								String groupJID = parser.nextText(); // 获取房间jid
								//保存到本地群列表
								map.put("groupJID",groupJID);
								groupInfoList.add(map);
							}
	
							break;
						case XmlPullParser.END_TAG:
							break;
						}
						eventType = parser.next();
					}
					
					// Setting this flag releases the post-login thread, which then joins the rooms
					// just listed.
					roomsLoaded = true;
					return;
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}

				// disconnectedByUser is set first so the close callback resets it instead of
				// scheduling a second reconnect next to the delayed handler message.
				authenticated = false;
				disconnectedByUser = true;
				connection.disconnect();
				handler.sendEmptyMessageDelayed(0, 1000);
			}
		};
		connection.addAsyncStanzaListener(roomListListener, idFilter);

		//监听聊天消息的服务器接受回执状态
		ProviderManager.addIQProvider("recv","my:iq:msgFeedback", new IQProvider<IQ>() {
             @Override
			public IQ parse(XmlPullParser parser, int i) throws Exception {
				// Registered globally for the recv element in the my:iq:msgFeedback namespace,
				// replacing any provider registered for that pair by an earlier connection. Each
				// parse broadcasts the element's text as the acknowledged messageId.
				String messageId = parser.nextText();
				Intent intent = new Intent(ACTION_MESSAGE_RECEIPT);
				intent.putExtra("messageId", messageId);
				context.sendBroadcast(intent);
				return null;
			}
         });

		//加入群组失败再次重发消息
		StanzaFilter messageErrorFilter = new StanzaFilter() {
			// Accepts only message stanzas from room JIDs of type error whose error holds
			// not-acceptable with type MODIFY; everything else returns false.
			@Override
			public boolean accept(Stanza stanza) {
				if(stanza instanceof  org.jivesoftware.smack.packet.Message) {
					org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) stanza;
					// The error element alone is serialized and scanned for the condition, not the
					// whole message.
					if(message.getFrom().toString().contains("@"+"conference.") && message.getType() == org.jivesoftware.smack.packet.Message.Type.error){
						try {
							InputStream inputStream = new ByteArrayInputStream(message.getError().toXML().toString().getBytes());
							XmlPullParser parser = Xml.newPullParser();
							parser.setInput(inputStream, "UTF-8");
							int eventType = parser.getEventType();
							for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
								if (eventType == XmlPullParser.START_TAG && "not-acceptable".equals(parser.getName()) && message.getError().getType() == XMPPError.Type.MODIFY) {
									return true;
								}
							}
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return false;
			}
		};
		// A room refused a message, so the stored copy is marked unsent ("0"), the room is joined
		// again with the usual history rule and ACTION_RESEND_MESSAGE is broadcast with the stanza
		// id for resending.
		errorMessageListener = new StanzaListener() {
			@Override
			public void processPacket(Stanza packet) throws NotConnectedException, InterruptedException {
				org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message)packet;
				String curMsgFrom = message.getFrom().toString();
				// The room table is named from the sender text before its last "@", and the record
				// is found by the refused stanza's id.
				Cursor cursor = ChatDataManager.getInstance(context).queryChatRecordByMessageId(ChatDataManager.getInstance(context).buildChatTableName(true, curMsgFrom.substring(0, curMsgFrom.lastIndexOf("@"))), message.getStanzaId());
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					MyChatInfo curMyChatInfo = parseChatInfo(cursor.getString(0));
					// Only the first matching record is updated, rewritten in full JSON form with
					// send state "0".
					curMyChatInfo.setSendMessageState("0");
					ChatDataManager.getInstance(context).updateChatRecord(ChatDataManager.getInstance(context).buildChatTableName(true,curMsgFrom.substring(0, curMsgFrom.lastIndexOf("@"))), toFullJson(curMyChatInfo), message.getStanzaId());
				}
				cursor.close();
				try {
					LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
					MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(curMsgFrom));

					//查询本地记录的该群服务器时间
					String groupId ;
					// Same room id and "-1" history rule as in the invitation path.
					if(curMsgFrom.indexOf("@") != -1){
						groupId = curMsgFrom.substring(0, curMsgFrom.lastIndexOf("@"));
					}else{
						groupId = curMsgFrom;
					}
					Cursor cursorJoinGroupTime = ChatDataManager.getInstance(context).queryJoinGroupTime(groupId);
					String joinGroupTime = "-1";  //初始值为-1
					if(cursorJoinGroupTime.getCount() > 0){
						cursorJoinGroupTime.moveToFirst();
						joinGroupTime = cursorJoinGroupTime.getString(0);
					}
					cursorJoinGroupTime.close();
					MucEnterConfiguration.Builder mucEnterConfiguration;
					if(joinGroupTime.equals("-1")){
						mucEnterConfiguration = multiUserChat.getEnterConfigurationBuilder(Resourcepart.from(loginmodel.accountId)).withPassword(null).timeoutAfter(10000);
					}else{
						long requestJoinGroupTime = getHistorySinceTime(Long.parseLong(joinGroupTime));
						mucEnterConfiguration  = multiUserChat.getEnterConfigurationBuilder(Resourcepart.from(loginmodel.accountId)).requestHistorySince(new Date(requestJoinGroupTime)).withPassword(null).timeoutAfter(10000);
					}
					// The resend broadcast goes out only if this join returns; a join error ends
					// the handler after printing.
					multiUserChat.join(mucEnterConfiguration.build());


					Intent intent = new Intent(ACTION_RESEND_MESSAGE);
					intent.putExtra("messageId", message.getStanzaId());
					context.sendBroadcast(intent);

				} catch (XmppStringprepException e) {
					e.printStackTrace();
				} catch (NoResponseException e) {
					e.printStackTrace();
				} catch (XMPPErrorException e) {
					e.printStackTrace();
				}catch (MultiUserChatException.NotAMucServiceException e) {
					e.printStackTrace();
				}
			}
		};
		connection.addAsyncStanzaListener(errorMessageListener, messageErrorFilter);
		
		return connection;
	}

	//获取默认连接
	public  XmppConnection getConnection(){
		// A null connection means the session was lost. The main activity is brought to the front,
		// a connection with an empty password is built and a full reconnect is started.
		if(connection == null){

			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);

			// This connection is built with an empty password and is never connected; reconnect()
			// replaces it once a token arrives.
			createConnection(false, "");

			Intent intent1 = new Intent(ACTION_XMPP_RECONNECTION);
			context.sendBroadcast(intent1);

			reconnect();
			// The caller gets the unconnected placeholder connection, which the reconnect thread
			// later replaces in the field.
			return connection;
		}else
			return  connection;
	}
	
	/**
	 * Same recovery as getConnection; the returned manager belongs to the placeholder connection
	 * until reconnect() replaces it.
	 */
	public ChatManager getChatManager(){
		if(chatManager == null){
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);

			createConnection(false, "");

			Intent intent1 = new Intent(ACTION_XMPP_RECONNECTION);
			context.sendBroadcast(intent1);

			reconnect();

			return chatManager;
		}
		else
			return  chatManager;
	}
	
	/**
	 * Same recovery as getConnection, returning the placeholder's room manager.
	 */
	public 	MultiUserChatManager getMultiUserChatManager(){
		if(multiUserChatManager == null){
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);

			createConnection(false, "");

			Intent intent1 = new Intent(ACTION_XMPP_RECONNECTION);
			context.sendBroadcast(intent1);

			reconnect();
			return multiUserChatManager;
		}
		else
			return  multiUserChatManager;
	}
	
	public List<Map<String, String>> getGroupInfoList() {
		// On a null list the same recovery runs and an empty list is returned in place of the room
		// list.
		if(groupInfoList == null){
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);

			createConnection(false, "");

			Intent intent1 = new Intent(ACTION_XMPP_RECONNECTION);
			context.sendBroadcast(intent1);

			reconnect();
			return new ArrayList<Map<String, String>>();
		}
		else
			return groupInfoList;
	}
	
	public List<String> getConflictGroupJids() {
		// Same recovery path, returning an empty list on null.
		if(conflictGroupJids == null){
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);

			createConnection(false, "");

			Intent intent1 = new Intent(ACTION_XMPP_RECONNECTION);
			context.sendBroadcast(intent1);

			reconnect();
			return new ArrayList<String>();
		}
		else
			return conflictGroupJids;
	}
	
	/**
	 * URLEncoder writes spaces as "+", and they are turned into "%20", while a literal "+" is
	 * already "%2B": "a b+c" becomes "a%20b%2Bc". An encoding failure returns "".
	 */
	public String urlEncode(String messageBody){
		String msg = "";
		try {
			msg = URLEncoder.encode(messageBody,"UTF-8");	
			msg = msg.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return msg;
	}
	
	/**
	 * Reverses urlEncode and also reads "+" as a space. saveReceivedMessage applies it to every
	 * received message text.
	 */
	public String urlDecode(String messageBody){
		String msg = "";
		try {
			msg = URLDecoder.decode(messageBody,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return msg;
	}
	
	/**
	 * Lets callers reset the counter, for example to 0 after a successful connection, so the
	 * handler again allows three retries.
	 */
	public void setReconnectCount(int count){
		reconnectCount = count;
	}
	
	public List<Map<String, Object>> getMultiUserChatHolders(){
		// Same recovery path as the other getters, returning an empty list on null.
		if(multiUserChatHolders == null){
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);

			createConnection(false, "");

			Intent intent1 = new Intent(ACTION_XMPP_RECONNECTION);
			context.sendBroadcast(intent1);

			reconnect();
			return new ArrayList<Map<String, Object>>();
		}
		return multiUserChatHolders;
	}
	
	/**
	 * 更新群组名称
	 * @param groupName
	 * @param groupJID
	 */
	public void updateGroupName(String groupName, String groupJID,boolean isSendBroadcast){
		// Scans every stored session for the room whose id is the group JID before its last "@".
		// The first such session whose name differs is renamed and saved, and a broadcast is sent
		// when asked.
		Cursor cursor = ChatDataManager.getInstance(context).queryAllUserChatInfo();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String userInfo = cursor.getString(cursor.getColumnIndex("chat_for_user_info"));
			ChatSession imUserInfoTmp = getInstance(context).parseImUserInfo(userInfo);
			if(imUserInfoTmp.getUserId().equals(groupJID.substring(0, groupJID.lastIndexOf("@")))){
				if(!imUserInfoTmp.getName().equals(groupName)){
					imUserInfoTmp.setName(groupName);
	            	String imUserInfoId = cursor.getString(cursor.getColumnIndex("_id"));
	        		try {
						ChatDataManager.getInstance(context).updateUserChatInfo(imUserInfoId, getInstance(context).imUserInfoToJson(imUserInfoTmp));
						if(isSendBroadcast){
							Intent intent1 = new Intent(MyIMManager.ACTION_UPDATE_OFFLINE_MESSAGE);
							context.sendBroadcast(intent1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}	
					// The scan ends only after a rename; a session whose name already matches lets
					// the scan go on.
					break;
				}
			}
			cursor.moveToNext();
		}	
		cursor.close();
	}	
	
	/**
	 * 加入群失败时，将该群记入本地群列表并查询群信息
	 * @param loginmodel
	 * @param multiUserChat
	 * @param message
	 * @throws XMPPErrorException
	 * @throws NotConnectedException
	 * @throws InterruptedException
	 * @throws NoResponseException
	 */
	private void addNewGroupEntry(final LoginModel loginmodel,final MultiUserChat multiUserChat,
								  final org.jivesoftware.smack.packet.Message message) throws XMPPErrorException, NotConnectedException, InterruptedException, NoResponseException {
		// Used when joining an invited room fails. A known room just gets the invite notice
		// stored; a new room is listed without an owner key, and a disco#info query fills in its
		// display name later.
		final  Map<String, String> map = new HashMap<String, String>();
		synchronized(groupLock){
			// A known room stores the invite notice as a first invitation and returns without
			// querying.
			for(Map<String, String>mapTmp : groupInfoList){
				if(multiUserChat.getRoom().toString().equals(mapTmp.get("groupJID"))){

					MyChatInfo myChatInfo = new MyChatInfo();
					myChatInfo.setMessage(context.getResources().getString(R.string.friend_invited_group));
					myChatInfo.setMsgFrom(message.getFrom() + "/");
					myChatInfo.setMessageType(WARN_MSG_TYPE);
					myChatInfo.setSendTime(String.valueOf(System.currentTimeMillis()));
					myChatInfo.setSendMessageState("1");
					String body = toShortJson(myChatInfo);
					message.setBody(body);
					saveReceivedMessage(message,true,mapTmp.get("naturalName"),mapTmp.get("groupJID"),true);
					return;
				}
			}
			// Unlike the successful join path, this entry has no owner key.
			map.put("account", toFullJid(loginmodel.accountId) + "/Smack");
			map.put("naturalName",multiUserChat.getSubject());
			map.put("groupJID",multiUserChat.getRoom().toString());
			groupInfoList.add(map);
			StanzaFilter filter = new StanzaIdFilter("getGroupInfo");
			// The reply listener replaces the room entry and stores the invite notice; it removes
			// itself after parsing rather than before.
			StanzaListener stanzaListener = new StanzaListener() {

				@Override
				public void processPacket(Stanza packet) throws NotConnectedException {
					try {
						InputStream inputStream = new ByteArrayInputStream(packet.toXML().toString().getBytes());
						XmlPullParser parser = Xml.newPullParser();
						parser.setInput(inputStream, "UTF-8");
						int eventType = parser.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							if (eventType == XmlPullParser.START_TAG && "identity".equals(parser.getName())) {
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									if (parser.getAttributeName(i).equals("name")) {
										// Removing and re-adding moves the updated entry to the
										// end of groupInfoList.
										groupInfoList.remove(map);
										map.put("naturalName", parser.getAttributeValue(i));
										groupInfoList.add(map);
										MyChatInfo myChatInfo = new MyChatInfo();
										myChatInfo.setMessage(context.getResources().getString(R.string.friend_invited_group));
										myChatInfo.setMsgFrom(message.getFrom() + "/");
										myChatInfo.setMessageType(WARN_MSG_TYPE);
										myChatInfo.setSendTime(String.valueOf(System.currentTimeMillis()));
										myChatInfo.setSendMessageState("1");
										String body = toShortJson(myChatInfo);
										message.setBody(body);
										saveReceivedMessage(message, true, parser.getAttributeValue(i), map.get("groupJID"),false);
										Intent intent = new Intent(ACTION_CHANGE_GROUP_LIST);
										context.sendBroadcast(intent);
										break;
									}
								}
							}
							eventType = parser.next();
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					connection.removeAsyncStanzaListener(this);
				}
			};
			connection.addAsyncStanzaListener(stanzaListener, filter);
			Stanza packet = createGroupInfoQueryStanza(toFullJid(loginmodel.accountId), multiUserChat.getRoom().toString());
			try {
				connection.sendStanza(packet);
			} catch (NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 存储接收到的消息，并通知广播更新界面
	 * 1、	群邀请
	 * 2、	聊天消息
	 * @param message
	 * @param isGroupChat
	 * @param groupName
	 * @param groupJID
	 */
	public  void saveReceivedMessage(final org.jivesoftware.smack.packet.Message message ,boolean isGroupChat,String groupName,String groupJID,boolean isFirstInvite){
		
		String msgFrom = StringUtils.unescapeHexChars(message.getFrom().toString().substring(0,message.getFrom().toString().lastIndexOf("@")))
			+ message.getFrom().toString().substring(message.getFrom().toString().lastIndexOf("@"));
		
		if(isGroupChat){  //群组消息只存发往其他群成员的
			LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
			// Room messages whose resource equals this account id are this user's own messages
			// echoed by the room and are not stored.
			if(msgFrom.endsWith("/" + loginmodel.accountId))
				return;
		}
		
		// TextUtils.isEmpty covers null and empty; the literal text "null" is also dropped, so
		// nothing is stored, counted or broadcast.
		if(TextUtils.isEmpty(message.getBody()) ||message.getBody().equals("") ||message.getBody().equals("null")){
			return;
		}
		
		//首先判断是否是由系统发出的群控制消息
		if(isGroupChat){ //3为加入群  5为修改头像
			try {
				JSONObject jbMsgBody = new JSONObject(message.getBody());  //取出消息的json实体串
				// Room system messages are control signals and are never stored: "1", "3" and "4"
				// refresh the group at once, "2" after 15 seconds, and "5" fetches a member's
				// changed profile. A body that is not JSON falls through and is stored as chat.
				if(jbMsgBody.optString("messageType").equals("system")){
					String messageTmp = jbMsgBody.optString("message");
					if(messageTmp.equals("1")
							|| messageTmp.equals("3")
							|| messageTmp.equals("4")){
						Intent intent = new Intent(ACTION_ADDED_GROUP_OVER);
						intent.putExtra("groupJID", groupJID);
						context.sendBroadcast(intent);
					}else if(messageTmp.equals("2")){
						//暂停15秒钟之后再更新界面
						new Thread(){
							public void run() {
								try {
									// The delayed refresh runs on a new thread that sleeps 15
									// seconds before broadcasting.
									Thread.sleep(15*1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Intent intent = new Intent(ACTION_ADDED_GROUP_OVER);
								intent.putExtra("groupJID", groupJID);
								context.sendBroadcast(intent);
								
							}
						}.start();
					}else if(messageTmp.equals("5")){
						// fromJid and sendTime are read as text, so the sendTime comparison below
						// is a string comparison whether the sender wrote a number or a string.
						String fromJid = jbMsgBody.optString("fromJid");
						String sendTime = jbMsgBody.optString("sendTime");
						
						String userId = StringUtils.unescapeHexChars(fromJid.substring(0, fromJid.lastIndexOf("@")));
						//比较本地发表的时间和消息发送的时间
						Cursor cursor = ChatDataManager.getInstance(context).queryUserInfo(ChatDataManager.getInstance(context).formatUserId(userId));
						// When the member's stored sendTime equals the one in the message, the
						// profile is already current and no request is made.
						if(cursor.getCount() > 0){
							cursor.moveToFirst();
							String sendTimeNative = cursor.getString(cursor.getColumnIndex("sendTime"));
							cursor.close();
							if(sendTime.equals(sendTimeNative))
								return;
						}
			
						// what 1 routes to changeAvatarMemeberHandlerID on the handler's thread.
						Message msg = new Message();
						msg.what = 1;//1为获取用户信息
						
						Bundle bundle = new Bundle();
						bundle.putString("userId", userId);
						bundle.putString("sendTime", sendTime);
						
						msg.setData(bundle);
						
						handler.sendMessage(msg);
					}
					return;					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		ChatSession imUserInfo = new ChatSession();
		// The record is parsed from the body, its text is URL-decoded, its direction is set to
		// incoming and its id is taken from the stanza id.
		MyChatInfo myChatInfo = parseChatInfo(message.getBody());
		myChatInfo.setMessage(urlDecode(myChatInfo.getMessage()));
		myChatInfo.setChatDirection("left");
		//如果存在消息id,则存入数据库时使用
		myChatInfo.setMessageId(message.getStanzaId());
		if(msgFrom.lastIndexOf("/") >= 0)
			myChatInfo.setMsgFrom(msgFrom.substring(0,msgFrom.lastIndexOf("/")));
		else
			myChatInfo.setMsgFrom(msgFrom);
		if(isGroupChat){
			// The room table is created on demand, named from the group JID before its last "@".
			ChatDataManager.getInstance(context).createChatRecordTable(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat,groupJID.substring(0, groupJID.lastIndexOf("@"))));
			
			//如果是第一次加入群，则需要插入一条提示消息
			if(isFirstInvite){
				//首先复制本地的全部消息，放入_tmp表,并删除原始的表，并将_tmp表改名为原始的表名
				ChatDataManager.getInstance(context).createChatRecordTable(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat,groupJID.substring(0, groupJID.lastIndexOf("@"))) + "_tmp");
				// For a first invitation the notice is written first into a "_tmp" table and the
				// existing rows are copied after it, so the notice ends up as the first row once
				// the tables are swapped.
				ChatDataManager.getInstance(context).insertChatRecord(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, groupJID.substring(0, groupJID.lastIndexOf("@")))+"_tmp", toFullJson(myChatInfo), myChatInfo.getMessageId());
				
				Cursor cursor = ChatDataManager.getInstance(context).queryAllChatRecords(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, groupJID.substring(0, groupJID.lastIndexOf("@"))));
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String chatMessageStr = cursor.getString(cursor.getColumnIndex("chat_record"));
					MyChatInfo myChatInfo1 = parseChatInfo(chatMessageStr);
					
					//该群已经存在提示消息了，删除_tmp表并直接返回
					if(myChatInfo1.getMessage().equals(context.getResources().getString(R.string.friend_invited_group))){
						// An existing invite notice means the room was already announced: the
						// "_tmp" table is dropped and nothing further, including the session, is
						// updated.
						ChatDataManager.getInstance(context).dropTable(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, groupJID.substring(0, groupJID.lastIndexOf("@")))+"_tmp");
						cursor.close();
						return;
					}
					ChatDataManager.getInstance(context).insertChatRecord(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, groupJID.substring(0, groupJID.lastIndexOf("@")))+"_tmp", cursor.getString(cursor.getColumnIndex("chat_record")),cursor.getString(cursor.getColumnIndex("message_id")));
					cursor.moveToNext();
				}
				cursor.close();
				ChatDataManager.getInstance(context).dropTable(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, groupJID.substring(0, groupJID.lastIndexOf("@"))));
				// The original table is dropped and the copy takes its name, keeping the notice
				// ahead of the older rows.
				ChatDataManager.getInstance(context).renameTable(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, groupJID.substring(0, groupJID.lastIndexOf("@")))+"_tmp", ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, groupJID.substring(0, groupJID.lastIndexOf("@"))));
			}else{
				//首先判断本地存储的是否有前面插入的提示性消息，如果有，则删除
				if(myChatInfo.getMessage().equals(context.getResources().getString(R.string.friend_invited_group))){
					// A later arrival of the invite notice text removes the first stored notice
					// before the new one is inserted, so only one remains.
					Cursor cursor = ChatDataManager.getInstance(context).queryAllChatRecords(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, groupJID.substring(0, groupJID.lastIndexOf("@"))));
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String chatMessageStr = cursor.getString(cursor.getColumnIndex("chat_record"));
						MyChatInfo myChatInfo1 = parseChatInfo(chatMessageStr);
						if(myChatInfo1.getMessage().equals(context.getResources().getString(R.string.friend_invited_group))){
							ChatDataManager.getInstance(context).deleteChatRecordById(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, groupJID.substring(0, groupJID.lastIndexOf("@"))), cursor.getString(cursor.getColumnIndex("_id")));
							break;
						}
						cursor.moveToNext();
					}
					cursor.close();
				}
				ChatDataManager.getInstance(context).insertChatRecord(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, groupJID.substring(0, groupJID.lastIndexOf("@"))), toFullJson(myChatInfo), myChatInfo.getMessageId());
			}
			
		}else{
			// One-to-one tables are named from the sender before its last "@".
			ChatDataManager.getInstance(context).createChatRecordTable(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, msgFrom.substring(0, msgFrom.lastIndexOf("@"))));
			ChatDataManager.getInstance(context).insertChatRecord(ChatDataManager.getInstance(context).buildChatTableName(isGroupChat, msgFrom.substring(0, msgFrom.lastIndexOf("@"))), toFullJson(myChatInfo), myChatInfo.getMessageId());
		}		
		
		imUserInfo.setDateTime(myChatInfo.getSendTime());
		imUserInfo.setGroupChat(isGroupChat);
		if(isGroupChat){
			imUserInfo.setAvatar("");
		}else{
			imUserInfo.setAvatar(ServerUrls.getInstance().ecmAvatarUrl(myChatInfo.getAccId()));
		}
		// Text and notice messages show their text as the session's last message, and image, voice
		// and red packet messages show fixed labels. Other types leave lastMessage unset on the
		// session written below.
		if(  myChatInfo.getMessageType().equals(TEXT_MSG_TYPE)|| myChatInfo.getMessageType().equals(WARN_MSG_TYPE))
			imUserInfo.setLastMessage(myChatInfo.getMessage());
		else if(  myChatInfo.getMessageType().equals(IMAGE_MSG_TYPE))
			imUserInfo.setLastMessage("[图片]");
		else if(  myChatInfo.getMessageType().equals(VOICE_MSG_TYPE))
			imUserInfo.setLastMessage("[语音]");
		else if(  myChatInfo.getMessageType().equals(RED_PACKET_MSG_TYPE))
			imUserInfo.setLastMessage("[红包]");
		if(isGroupChat){
			imUserInfo.setName(groupName);
			imUserInfo.setUserId(groupJID.substring(0,groupJID.lastIndexOf("@")));
			if(msgFrom.lastIndexOf("/") >= 0)
				imUserInfo.setMsgFrom(msgFrom);
			else
				imUserInfo.setMsgFrom(msgFrom + "/");
		}else{
			imUserInfo.setName(myChatInfo.getNickName());
			imUserInfo.setUserId(myChatInfo.getAccId());
			// A one-to-one session keeps the sender without resource; the session id is the accId
			// from the message body.
			if(msgFrom.indexOf("/") > 0)
				imUserInfo.setMsgFrom(msgFrom.substring(0, msgFrom.lastIndexOf("/")));
			else
				imUserInfo.setMsgFrom(msgFrom);
		}
		// A new session starts with one unread message.
		int unreadMsgNum = 1;
		boolean hasSave = false;
		String imUserInfoId = "";
		
		Cursor cursor = ChatDataManager.getInstance(context).queryAllUserChatInfo();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String userInfo = cursor.getString(cursor.getColumnIndex("chat_for_user_info"));
			ChatSession imUserInfoTmp = getInstance(context).parseImUserInfo(userInfo);
			if(imUserInfoTmp.getUserId().equals(imUserInfo.getUserId())){				
				hasSave = true;
				imUserInfoId = cursor.getString(cursor.getColumnIndex("_id"));
				// A stored count of "" or the text "null" restarts at 1, and a non-numeric count
				// leaves 1 after printing the exception. Otherwise the count is incremented, so
				// "4" becomes "5".
				if(imUserInfoTmp.getUnreadMsgNum().equals("")||imUserInfoTmp.getUnreadMsgNum().equals("null"))
					unreadMsgNum = 1;
				else{
					try{
						unreadMsgNum = Integer.parseInt(imUserInfoTmp.getUnreadMsgNum()) + 1;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				break;
			}
			cursor.moveToNext();
		}
		cursor.close();
		imUserInfo.setUnreadMsgNum(String.valueOf(unreadMsgNum));
		
		// Room sessions are keyed by the full room JID, one-to-one sessions by the sender before
		// its last "@".
		if(isGroupChat){			
			userInfoByJid.put(groupJID,imUserInfo);
		}else{
			userInfoByJid.put(msgFrom.substring(0,msgFrom.lastIndexOf("@")),imUserInfo);			
		}
		
		// On a first invitation an existing session is left untouched, so the invite notice does
		// not change its last message or unread count.
		if(!imUserInfoId.equals("") && !isFirstInvite){  //首次入群时不更新已有的会话信息
			try {
				ChatDataManager.getInstance(context).updateUserChatInfo(imUserInfoId, getInstance(context).imUserInfoToJson(imUserInfo));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		// A session not found in the scan is inserted as a new row.
		if(!hasSave){
			try {
				ChatDataManager.getInstance(context).insertUserChatInfo(getInstance(context).imUserInfoToJson(imUserInfo));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}			
		
		
		// The broadcast carries the raw body, whose message text is still URL-encoded, together
		// with the updated session.
		Intent intent = new Intent(ACTION_RECEIVE_CHAT_MSG);
		intent.putExtra(EXTRA_CHAT_MSG_BODY, message.getBody());
		intent.putExtra(EXTRA_CHAT_IMUSERINFO, imUserInfo);
		context.sendBroadcast(intent); //聊天消息接收广播
		
		Intent intent1 = new Intent(ACTION_UPDATE_OFFLINE_MESSAGE);
		context.sendBroadcast(intent1); //更新离线消息广播
	}

    /**
     * Full reconnect: fetch a token by single sign-on, then on a new thread disconnect any
     * connected connection, reset state, build a new connection with the token in its password,
     * attach the connection listener and connect. Any failure schedules the handler's reconnect
     * one second later.
     */
    public  void reconnect(){
    	try{
	    	// AppConstant.stopReconnect turns off every reconnect path; the handler checks the
	    	// same flag.
	    	if(AppConstant.stopReconnect)
	    		return;
			AppConstant.isReconnecting = true;	
			
			//获取token后重新建立连接
			UnionLoginManager.getInstance(context).ssoLogin("ecpay",  new CallbackListener() {
				// Runs when the sign-on request answers; a reply that is not JSON is treated like
				// a missing token.
				@Override
				public void callBack(String result) {

					try {
						JSONObject jb = new JSONObject(result);
						// optString gives "" when the reply has no token key, which leads to the
						// closed broadcast below.
						token = jb.optString("token");	
					} catch (JSONException e) {
						token = "";
						e.printStackTrace();
					}
					
		    		// Without a token no connection is attempted; the closed broadcast tells the
		    		// screens the chat service is unavailable.
		    		if(token.equals("")){
						Intent intent = new Intent(ACTION_XMPP_CONNECTION_CLOSED);
						context.sendBroadcast(intent);		    			
		    		}else{
		    			new Thread() {
		    				
		    				@Override
		    				public void run() {
		    					// The old connection is closed with disconnectedByUser set, so its
		    					// close callback does not schedule a competing reconnect.
		    					if (connection != null
		    							&& connection.isConnected()) {
		    						disconnectedByUser = true;
		    						connection
		    								.disconnect(); 
		    					}
		    					// Clears the connection fields, the flags and the conflict list,
		    					// and drops the cached sessions before the new connection is
		    					// built.
		    					resetConnectionState();
		    					userInfoByJid.clear();
		    					
		    					// The password is a fixed prefix followed by the token; the user
		    					// name is resolved inside createConnection.
		    					connection = createConnection(false, "!!ec2Ay!!" + token);
		    					
		    					// This listener drives the session: connected logs in,
		    					// authenticated joins rooms and starts pinging, and the close
		    					// callbacks decide whether to retry.
		    					connection
		    							.addConnectionListener(new ConnectionListener() {
		    								
		    								@Override
		    								public void reconnectionSuccessful() {

		    								}
		    								
		    								// reconnectionFailed schedules the handler's reconnect
		    								// one second later.
		    								@Override
		    								public void reconnectionFailed(
		    										Exception arg0) {

		    									//重连失败，稍后再次重连
		    									handler.sendEmptyMessageDelayed(0,1000);
		    								}
		    								
		    								@Override
		    								public void reconnectingIn(int arg0) {
		    								}
		    								
		    								@Override
		    								public void connectionClosedOnError(Exception arg0) {
		    									// Read timeouts and end-of-stream errors clear
		    									// authenticated, so the next handler attempt fetches
		    									// a new token instead of only reconnecting.
		    									if (arg0.getMessage()
		    											.contains("END_DOCUMENT")
		    											|| arg0.getMessage().contains(
		    													"Connection timed out")) {
		    										authenticated = false;
		    									}
		    									
		    									if(connection != null && !connection.isAuthenticated()){
		    										authenticated = false;
		    									}
		    									
		    									// A close caused by a conflict broadcasts
		    									// ACTION_XMPP_CONNECTION_CONFLICT and does not
		    									// retry; other closes retry unless this side
		    									// disconnected on purpose.
		    									if(arg0.getMessage().contains("conflict")){
		    										//该异常为被其他人踢下线
		    										Intent intent  = new Intent(ACTION_XMPP_CONNECTION_CONFLICT);
		    										context.sendBroadcast(intent);
		    									}else if (!disconnectedByUser) {// 不是用户手动断开
		    										handler.sendEmptyMessageDelayed(0,1000);
		    									} else {
		    										disconnectedByUser = false;
		    									}
		    								}
		    								
		    								@Override
		    								public void connectionClosed() {
		    									// A clean close retries after one second unless it
		    									// was deliberate, in which case the flag is reset
		    									// for the next close.
		    									if(connection != null && !connection.isAuthenticated()){
		    										authenticated = false;
		    									}
		    									if (!disconnectedByUser) {// 不是用户手动断开
		    										handler.sendEmptyMessageDelayed(0, 1000);
		    									} else {
		    										disconnectedByUser = false;
		    									}
		    								}
		    								
		    								@Override
		    								public void connected(
		    										XMPPConnection arg0) {
		    									//接收到连接完成回调
		    									try {
		    										// On a new connection login() is called, which leads
		    										// to the authenticated callback. If the connection
		    										// is already logged in, it is only marked online. A
		    										// login error schedules a reconnect.
		    										if(authenticated == false){
			    										if(!connection.isAuthenticated()) 	{
			    											connection.login();
			    										}else{
			    					    					AppConstant.isImOffline = false;
			    											Intent intent1 = new Intent(
			    													MyIMManager.ACTION_UPDATE_OFFLINE_MESSAGE);
			    											intent1.putExtra("isUpdateTvHint", true);
			    											context.sendBroadcast(intent1);
														}
		    										}else{
		    					    					AppConstant.isImOffline = false;
		    											Intent intent1 = new Intent(
		    													MyIMManager.ACTION_UPDATE_OFFLINE_MESSAGE);
		    											intent1.putExtra("isUpdateTvHint", true);
		    											context.sendBroadcast(intent1);
		    										}
		    										return;
		    									} catch (XMPPException e) {
		    										e.printStackTrace();
		    									} catch (SmackException e) {
		    										e.printStackTrace();
												} catch (IOException e) {
													e.printStackTrace();
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
		    									handler.sendEmptyMessageDelayed(0, 1000);
		    								}
		    								
		    								@Override
		    								public void authenticated(
		    										XMPPConnection arg0, boolean arg1) {
		    									//认证成功后加入已保存的群，并发送在线状态
		    									authenticated = true;
		    									
		    									// Room joining runs on its own thread because it
		    									// blocks, first while waiting for the room list and
		    									// then on each join.
		    									try{
		    										new Thread() {
		    											public void run() {
		    												
		    												LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
		    												
		    												
		    												// The loop sleeps SLEEP_INTERVAL_MS between checks
		    												// and runs its body once, after roomsLoaded becomes
		    												// true.
		    												boolean flag = true;
		    												while(flag){
		    													try {
		    														Thread.sleep(SLEEP_INTERVAL_MS);
		    													} catch (InterruptedException e) {
		    														e.printStackTrace();
		    													}
		    													
		    													//如果接收房间列表完成，则加入各个群并进行聊天监听
		    													if(roomsLoaded){
		    														// Each listed room is joined in list order; a failed
		    														// join is printed and the loop goes on with the next
		    														// room.
		    														for (int i = 0; i < groupInfoList.size(); i++) {
		    															Map<String, String> map = groupInfoList.get(i);
		    															final String groupName = map.get("naturalName");
		    															final String groupJID = map.get("groupJID");
		    															// Stored room sessions are renamed to the listed
		    															// names first, without a broadcast.
		    															updateGroupName(groupName, groupJID, false);
		    															// A null manager means another reconnect reset the
		    															// state meanwhile; this pass gives up and starts a
		    															// fresh reconnect.
		    															if(multiUserChatManager == null){
		    					    										Intent intent = new Intent(ACTION_XMPP_RECONNECTION);
		    					    										context.sendBroadcast(intent);
		    					    										reconnect();
		    					    										return;
		    					    									}
		    															
		    															MultiUserChat multiUserChat;
																		try {
																			multiUserChat = multiUserChatManager
																					.getMultiUserChat(JidCreate.entityBareFrom(groupJID));

	    																	// Same history rule as the invitation path: no
	    																	// stored time joins without history, otherwise
	    																	// history starts at most seven days back.
	    																	String joinGroupTime = "-1";  //初始值为-1
	    				    												String groupId ;
	    				    												if(groupJID.indexOf("@") != -1){
	    				    													groupId = groupJID.substring(0, groupJID.lastIndexOf("@"));
	    				    												}else{
	    				    													groupId = groupJID;
	    				    												}
	    				    												Cursor cursor = ChatDataManager.getInstance(context).queryJoinGroupTime(groupId);
	    				    												if(cursor.getCount() > 0){
	    				    													cursor.moveToFirst();
	    				    													joinGroupTime = cursor.getString(0);
	    				    												}
	    				    												cursor.close();
		    				    											MucEnterConfiguration.Builder mucEnterConfiguration;
		    				        										if(joinGroupTime.equals("-1")){
		    				        											mucEnterConfiguration = multiUserChat.getEnterConfigurationBuilder(Resourcepart.from(loginmodel.accountId)).withPassword(null).timeoutAfter(10000);
		    				        										}else{
		    				        											long requestJoinGroupTime = getHistorySinceTime(Long.parseLong(joinGroupTime));
		    				        											mucEnterConfiguration  = multiUserChat.getEnterConfigurationBuilder(Resourcepart.from(loginmodel.accountId)).requestHistorySince(new Date(requestJoinGroupTime)).withPassword(null).timeoutAfter(10000);
		    				        										}
		    				        										// A room that fails to join gets no message listener
		    				        										// and no holder entry.
		    				        										multiUserChat.join(mucEnterConfiguration.build());

		    																		// Same handling as the invitation listener, except
		    																		// that the listed room name is used rather than
		    																		// fetched for each message.
		    																		final MessageListener ml = new MessageListener() {
		    																			public void processMessage(
		    																					org.jivesoftware.smack.packet.Message message) {
		    																				updateServerTime(multiUserChat.getRoom().toString(),message);
		    																				try {
		    																					sendReceipt(message.getTo().toString(), message.getStanzaId());
		    																				} catch (NotConnectedException e) {
		    																					e.printStackTrace();
		    																				} catch (InterruptedException e) {
		    																					e.printStackTrace();
		    																				}
		    																				// Messages whose string form is empty are
		    																				// acknowledged but not stored.
		    																				if (!TextUtils.isEmpty(message.toString())) {
		    																					if(isStoredGroupMessage(message) == false)
		    																						saveReceivedMessage(message, true, groupName, groupJID,false);
		    																				}
		    																			}
		    																		};
		    																		multiUserChat .addMessageListener(ml);

		    																		Map<String, Object> mapMultiUserChat = new HashMap<String, Object>();
		    																		mapMultiUserChat.put(EXTRA_MULTI_USER_CHAT, multiUserChat);
		    																		mapMultiUserChat.put(EXTRA_MESSAGE_LISTENER, ml);
		    																		multiUserChatHolders.add(mapMultiUserChat);
		    																		
		    																		
																		} catch (XMPPErrorException e) {
																			e.printStackTrace();
																		} catch (NoResponseException e) {
																			e.printStackTrace();
																		} catch (InterruptedException e) {
																			e.printStackTrace();
																		} catch (NotAMucServiceException e) {
																			e.printStackTrace();
																		} catch (NotConnectedException e) {
																			e.printStackTrace();
																		} catch (XmppStringprepException e) {
																			e.printStackTrace();
																		}
		    														}
		    														// Ends the wait so the thread finishes after this
		    														// one pass over the rooms.
		    														flag = false;
		    														
		    														try {
		    															AppConstant.isImOffline = false;
		    															// Available presence goes out only after the joins,
		    															// since createConnection was told not to send
		    															// presence on login.
		    															Presence presence = new Presence(
		    																	Presence.Type.available);
		    															connection.sendStanza(presence);
		    															Intent intent1 = new Intent(
		    																	MyIMManager.ACTION_UPDATE_OFFLINE_MESSAGE);
		    															intent1.putExtra("isUpdateTvHint", true);
		    															context.sendBroadcast(intent1);
		    															// The first ping runs PING_INTERVAL_MS after login;
		    															// timer is null after release(), and then no ping is
		    															// scheduled.
		    															if(timer != null)
		    																timer.schedule(new ServerPingTask(), PING_INTERVAL_MS);
		    														} catch (NotConnectedException e) {
		    															handler.sendEmptyMessageDelayed(0,1000);
		    															e.printStackTrace();
		    														} catch (InterruptedException e) {
		    															handler.sendEmptyMessageDelayed(0,1000);
		    															e.printStackTrace();
		    														}
		    													}
		    												}
		    											}
		    										}.start();
		    									}catch(Exception e){
		    										e.printStackTrace();
		    										handler.sendEmptyMessageDelayed(0,1000);
		    									}
		    								}
		    							});

		    					try {
		    						// A successful connect returns here; the connected callback
		    						// continues the login.
		    						connection.connect();
		    						return;
		    					} catch (SmackException e) {
		    						e.printStackTrace();
		    					} catch (IOException e) {
		    						e.printStackTrace();
		    					} catch (XMPPException e) {
		    						e.printStackTrace();
		    					} catch (InterruptedException e) {
									e.printStackTrace();
								}
		    					// A failed connect schedules the handler's reconnect one second
		    					// later.
		    					handler.sendEmptyMessageDelayed(0, 1000);
		    				}
		    			}.start();
		    		}
				}
			});
    	}catch(Exception e){
    		// Any error before the sign-on callback, such as from the login manager, schedules the
    		// handler's reconnect.
    		e.printStackTrace();
    		handler.sendEmptyMessageDelayed(0,1000);
    	}
    }
    
    /**
     * Disconnects with disconnectedByUser set so no reconnect follows, cancels the ping timer and
     * nulls it so running ping tasks stop rescheduling, and clears the instance so the next
     * getInstance builds a new one.
     */
    public void release() {
    	if (connection != null && connection.isConnected()) {
			disconnectedByUser = true;
			connection.disconnect();
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		instance = null;
    }
    
    //将普通账号转化成xmpp服务器上所需要的jid：escape(用户名)@服务器域名
    public String toFullJid(String account){
    	// The full JID is the escaped account, "@" and the talk host, the form used as room owner,
    	// invitee and ping sender.
    	return StringUtils.escapeHexChars(account) + "@" + ServerUrls.getInstance().getTalkHost();

    }
    
	//将群号转化成xmpp服务器上所需要的jid：escape(群名)@conference.服务器域名
    public String toGroupJid(String account){
    	// A room JID is the escaped room id plus "@conference." plus the talk host; other code
    	// finds room traffic by looking for "@conference.".
    	return StringUtils.escapeHexChars(account) + "@" + "conference." + ServerUrls.getInstance().getTalkHost();

    }
    
    public boolean isStoredGroupMessage(org.jivesoftware.smack.packet.Message message){
    	String curMsgFrom = message.getFrom().toString();
    	String bodyStr = message.toXML().toString();
    	//不是群消息则不插入到数据库
		if(!bodyStr.contains("@"+"conference.")){
			return true;
		}
		
		//判断该条消息是否已经存在,return true则不插入到数据库
		List<String> tableNames = ChatDataManager.getInstance(context).getAllTableNames();
		boolean isCreatTable = false;
		for(String tableName : tableNames){
			if(tableName.equals(ChatDataManager.getInstance(context).buildChatTableName(true, curMsgFrom.substring(0, curMsgFrom.lastIndexOf("@"))))){
				isCreatTable = true;
				break;
			}
		}
		
		// The stanza id is looked up only when the room's table exists; a missing table means
		// nothing is stored yet.
		if(isCreatTable){
			Cursor groupCursor = ChatDataManager.getInstance(context).queryChatRecordByMessageId(ChatDataManager.getInstance(context).buildChatTableName(true,curMsgFrom.substring(0, curMsgFrom.lastIndexOf("@"))), message.getStanzaId());
			if(groupCursor.getCount()>0){
				groupCursor.close();
				return true;
			}
			groupCursor.close();
		}
		return false;
    }
    
    //设置群成员
  	public Stanza createAdminInviteStanza(final String fromJID, final String groupJID, final String chageJID, final String affiliation){
  		
  		// Each create...Stanza method returns an anonymous Stanza whose toXML gives a hand-built
  		// string, which is what sendStanza writes. This one sets the given JID's affiliation in
  		// the room, using the fixed id "admin_invite".
  		Stanza packet = new Stanza(){		
  			@Override
  			public String toString() {
  				return toXML() + "";
  			}

  			@Override
  			public CharSequence toXML() {
  				String str = "<iq type=\"set\" id=\"admin_invite\" from=\""
  						+ fromJID + "\" to=\"" + groupJID + "\">";
  				str += "<query xmlns=\"http://jabber.org/protocol/muc#admin\">"
  						+ "<item jid=\"" + chageJID
  						+ "\" affiliation=\"" + affiliation + "\">"
  						+ "<reason>Happy!</reason></item></query></iq>";

                 return str;
  				
  			}
  		};
  		return packet; 
  		
  	}
  	
  	
  	//修改房间名称
  	public Stanza createRoomNameStanza(final String groupJID, final String groupName){
  		
  		// Submits the room name through the owner configuration form; the name is XML-escaped with
  		// Smack's escapeForXml.
  		Stanza packet = new Stanza(){
  			@Override
  			public String toString() {
  				return toXML() + "";
  			}

  			@Override
  			public CharSequence toXML() {
  				String str = "<iq type=\"set\" to=\"" + groupJID + "\" id=\"setRoomName\">";
  				str += "<query xmlns=\"http://jabber.org/protocol/muc#owner\"><x xmlns=\"jabber:x:data\" type=\"submit\"><field var=\"muc#roomconfig_roomname\">"
  						+ "<value>" + org.jivesoftware.smack.util.StringUtils.escapeForXml(groupName) + "</value>"
  						+ "</field></x></query>" + "</iq>";
  				 return str;
  				
  			}  			
  		};
  		return packet;  		
  	}
  	
  	//查询群信息
  	public Stanza createGroupInfoQueryStanza(final String fromJID, final String groupJID){
  		// A disco#info query with the fixed id "getGroupInfo". The reply's identity element
  		// carries the room name, read by the listeners that filter on that id.
  		Stanza packet = new Stanza(){
			@Override
			public String toString() {
				return toXML() + "";
			}

			@Override
			public CharSequence toXML() {
				String str = "<iq from='" + fromJID + "' id='getGroupInfo' to='" + groupJID + "' type='get'>";
				str += "<query xmlns='http://jabber.org/protocol/disco#info'/>" + "</iq>";
				return str;
			}
		};
  		return packet;
  	}
  	
  	/**
  	 * 创建群聊
  	 * @param groupName
  	 * @param contactList
  	 * @return
  	 */
  	public String createGroupChat(final String groupName,List<ActInfo> contactList){
  		// Creates a persistent room under a random id with this account as owner, submits its
  		// configuration, then invites each contact and grants it member affiliation. Returns the
  		// room JID, or null when a Smack, XMPP or JID error occurs. It uses the connection fields
  		// directly, so createConnection must have run.
  		try {
  			// The room id is a random UUID without dashes, 32 hexadecimal characters, so each call
  			// creates a distinct room.
  			final String groupJID = toGroupJid(UUID.randomUUID().toString().replace("-", ""));
  	        
  	        LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
  			MultiUserChat muc = multiUserChatManager
  					.getMultiUserChat(JidCreate.entityBareFrom(groupJID));

  			// The account id is the creator's nickname, matching the nickname used when joining
  			// rooms.
  			muc.create(Resourcepart.from(loginmodel.accountId));
  			
  			
  			
  			// Configuration form: persistent room, this account as owner, the escaped display
  			// name, invitations allowed, member list visible to moderators, participants and
  			// visitors, and real JIDs visible to anyone.
  			Stanza packet = new Stanza(){
  				@Override
  				public String toString() {
  					return toXML() + "";
  				}

  				@Override
  				public CharSequence toXML() {
  					String str = "<iq type=\"set\" to=\"" + groupJID + "\" id=\"createChatGroup\">";

  					str += "<query xmlns=\"http://jabber.org/protocol/muc#owner\"><x xmlns=\"jabber:x:data\" type=\"submit\"><field var=\"muc#roomconfig_persistentroom\" type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_roomowners\" type=\"jid-multi\">"
  							+ "<value>" + toFullJid(loginmodel.accountId) + "</value>"
  							+ "</field>"
  							+ "<field var=\"muc#roomconfig_roomname\" type=\"text-single\">"
  							+ "<value>" + org.jivesoftware.smack.util.StringUtils.escapeForXml(groupName) + "</value>"
  							+ "</field>"
  							+ "<field var=\"muc#roomconfig_allowinvites\" type=\"boolean\"><value>1</value></field>"
  							+ "<field var=\"muc#roomconfig_maxusers\" type=\"list-single\"><value>0</value></field>"
  							+ "<field var=\"muc#roomconfig_getmemberlist\" type=\"list-multi\"><value>moderator</value><value>participant</value><value>visitor</value></field>"
  							+ "<field var=\"muc#roomconfig_whois\" type=\"list-single\"><value>anyone</value></field></x></query>" + "</iq>";

					return str;
  					
  					
  				}  			
  			};
  			
  			//提交群配置，并邀请好友到房间
  			connection.sendStanza(packet);
			// Each contact gets an invitation and then an admin IQ making it a member, so its
			// membership does not depend on accepting the invitation.
			for (int i = 0; i < contactList.size(); i++) {
				String userID = contactList.get(i).getActId();

				//邀请好友到群
  				muc.invite(toFullJid(userID), "");
  				
  				// The admin IQ is sent from this account's full JID to the new room.
  				Stanza pkt = createAdminInviteStanza(toFullJid(loginmodel.accountId), groupJID, toFullJid(userID), "member");		
  			
  				connection.sendStanza(pkt);
  			}
			return groupJID;

  		} catch (SmackException e) {
  			e.printStackTrace();
  		} catch (XMPPErrorException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}
  		
  		return null;
  	
  	}

  	//退出房间
  	public Stanza createQuitRoomStanza(final String groupJID){
  		// Sets this account's affiliation in the room to none; the login model is read once, when
  		// the stanza is built.
  		final LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
  		Stanza packet = new Stanza(){  
  			@Override
  			public String toString() {
  				return toXML() + "";
  			}

  			@Override
  			public CharSequence toXML() {
  				String str = "<iq type=\"set\" id=\"quitRoom\" from=\"" + toFullJid(loginmodel.accountId)
  						+ "\" to=\"" + groupJID + "\">";
  				str += "<query  xmlns=\"http://jabber.org/protocol/muc#admin\">"
  						+ "<item jid=\"" + toFullJid(loginmodel.accountId)
  						+ "\" affiliation=\"none\">"
  						+ "<reason>sorry!</reason></item></query></iq>";

                 return str;
  				
  			}  			
  		};
  		return packet;
  	}

  	/**
  	 * An unavailable presence to room/nickname, which leaves the room occupancy for that nickname.
  	 */
  	public Stanza createPresenceUnavailableStanza(final String groupJID, final String userNick){
		final LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
		Stanza packet = new Stanza(){
			@Override
			public String toString() {
				return toXML() + "";
			}

			@Override
			public CharSequence toXML() {
				String str = "<presence type=\"unavailable\" from=\"" + toFullJid(loginmodel.accountId)
						+ "\" to=\"" + groupJID + "/" + userNick + "\"/>";

				return str;

			}
		};
		return packet;
	}
  	
  	//移交群主
    public Stanza createTransferOwnerStanza(final String groupJID, final String transferUserJID){
    	// Grants owner affiliation in the room to the given JID with the fixed id
    	// "transferRoomOwner".
    	final LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
    	Stanza packet = new Stanza(){
			@Override
			public String toString() {
				return toXML() + "";
			}

			@Override
			public CharSequence toXML() {
				String str = "<iq type=\"set\" id=\"transferRoomOwner\" from=\"" + toFullJid(loginmodel.accountId)
						+ "\" to=\"" + groupJID + "\">";
				str += "<query xmlns=\"http://jabber.org/protocol/muc#admin\">"
						+ "<item jid=\"" + transferUserJID
						+ "\" affiliation=\"owner\">"
						+ "<reason>Now I quit you become the owner!</reason></item></query></iq>";

				return str;

			}
		};
		return packet;
    }
	
	//删除群
	public Stanza createDeleteRoomStanza(final String groupJID){
		// Submits only persistentroom set to 0 in the owner configuration form, using the fixed id
		// "deleteRoom".
		Stanza packet = new Stanza(){
			@Override
			public String toString() {
				return toXML() + "";
			}

			@Override
			public CharSequence toXML() {
				String str = "<iq type=\"set\" to=\"" + groupJID + "\" id=\"deleteRoom\">";
				str += "<query xmlns=\"http://jabber.org/protocol/muc#owner\"><x xmlns=\"jabber:x:data\" type=\"submit\"><field var=\"muc#roomconfig_persistentroom\" type=\"boolean\"><value>0</value></field></x></query></iq>";
				return str;
			}
		};
		
		return packet;
	}

	//移除某一个群所有相关的监听器
	public void removeGroupListeners(String groupJID) {	
		// Matching holders are collected first and removed in a second loop, so
		// multiUserChatHolders is not changed while it is being walked. Each collected map's
		// listener is detached and the map is cleared.
		List<Map<String, Object>> tmpMapList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < multiUserChatHolders.size(); i++) {
			Map<String, Object> map = multiUserChatHolders.get(i);
			if(map.get(EXTRA_MULTI_USER_CHAT) instanceof ReservedStub){
				MultiUserChat multiUserChat = (MultiUserChat)map.get(EXTRA_MULTI_USER_CHAT);
				if(multiUserChat.getRoom().equals(groupJID)){
					MessageListener messageListener = (MessageListener)map.get(EXTRA_MESSAGE_LISTENER);
					multiUserChat.removeMessageListener(messageListener);
					tmpMapList.add(map);
				}
			}else{
				MultiUserChat multiUserChat = (MultiUserChat)map.get(EXTRA_MULTI_USER_CHAT);
				if(multiUserChat.getRoom().equals(groupJID)){
					MessageListener messageListener = (MessageListener)map.get(EXTRA_MESSAGE_LISTENER);
					multiUserChat.removeMessageListener(messageListener);
					tmpMapList.add(map);
				}
			}
		}
		
		// Clearing each removed map releases its references to the room and listener.
		for(int i = 0; i < tmpMapList.size(); i++){
			Map<String, Object> map = tmpMapList.get(i);
			multiUserChatHolders.remove(map);
			map.clear();
		}
		tmpMapList.clear();
		
	}
	
	/**
	 * Uses the account id when the cached nickname is empty or "-".
	 */
	public String getAccountNickname(){
		String accNick = "";

		LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
		if(loginmodel.accNick.equals("")
				||loginmodel.accNick.equals("-")){
			accNick = loginmodel.accountId;
		}else{
			accNick = loginmodel.accNick;
		}
		return accNick;
	}
	
	/**
	 * Drops all chat tables, lists the files of the three image directories, deletes the whole
	 * image cache directory, then asks the media scanner to rescan every listed path. The lists
	 * must be taken before the delete, or the files could no longer be named.
	 */
	public  void rescanMediaFiles(){
		//清理会话列表
		ChatDataManager.getInstance(context).dropChatTables();
		
		File  fileNative = new File(ImageCache.getInstance(context).getNativeImageDir());
		File [] fileNativeArray = null;
		if(fileNative.exists()){
			fileNativeArray = fileNative.listFiles();
		}
		File  fileThumbnail = new File(ImageCache.getInstance(context).getThumbnailDir());
		File [] fileThumbnailArray = null;
		if(fileThumbnail.exists()){
			fileThumbnailArray = fileThumbnail.listFiles();
		}
		File  fileGroupAvatar = new File(ImageCache.getInstance(context).getGroupAvatarDir());
		File [] fileGroupAvatarArray = null;
		if(fileGroupAvatar.exists()){
			fileGroupAvatarArray = fileGroupAvatar.listFiles();
		}
		
		File  fileTakePhotoTmp = new File(ImageCache.getInstance(context).getTakePhotoTmpPath());
		
		File fileCertificationIDCardFornt = new File(ImageCache.getInstance(context).getIdCardFrontPath());
		
		File fileCertificationIDCardVerso = new File(ImageCache.getInstance(context).getIdCardBackPath());
		
		// Deletes the cache directory tree, which the scan broadcasts below then report to the
		// media scanner.
		FileUtil.deleteRecursive(ImageCache.getInstance(context).getCacheDir());
		
		// A directory that did not exist leaves its array null and is skipped.
		if((fileNativeArray != null) && (fileNativeArray.length > 0)){
			for(File fileTmp : fileNativeArray)
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileTmp)));
		}
		if((fileThumbnailArray != null) && (fileThumbnailArray.length > 0)){
			for(File fileTmp : fileThumbnailArray)
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileTmp)));
		}
		if((fileGroupAvatarArray != null) && (fileGroupAvatarArray.length > 0)){
			for(File fileTmp : fileGroupAvatarArray)
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileTmp)));
		}
		
		// The three single paths are announced whether or not those files existed.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileTakePhotoTmp)));
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileCertificationIDCardFornt)));
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileCertificationIDCardVerso)));
	}
	
	/**
	 * Deletes the first session row with the same user id, then drops the chat table named from
	 * the session's group flag and user id.
	 */
	public 	void  deleteUserChats(ChatSession imUserInfo){
		
		Cursor cursor = ChatDataManager.getInstance(context).queryAllUserChatInfo();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String userInfo = cursor.getString(cursor.getColumnIndex("chat_for_user_info"));
			ChatSession imUserInfoTmp = getInstance(context).parseImUserInfo(userInfo);
			if(imUserInfoTmp.getUserId().equals(imUserInfo.getUserId())){	
				String imUserInfoId = cursor.getString(cursor.getColumnIndex("_id"));
				ChatDataManager.getInstance(context).deleteUserChatInfo(imUserInfoId);
				break;
			}
			cursor.moveToNext();
		}
		cursor.close();
		// The table is dropped even when no session row matched.
		ChatDataManager.getInstance(context).dropTable(ChatDataManager.getInstance(context).buildChatTableName(imUserInfo.isGroupChat(), imUserInfo.getUserId()));
	}
	
	/**
	 * 向所有已加入的群发送系统消息
	 * @param messageStr
	 */
	public void sendSystemMessageToGroups(final String messageStr){
		// Sends the same system message to every listed room from a background thread. Each room's
		// error is printed and the loop goes on with the next room.
		new Thread(){
			public void run() {
				LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
				// One send time, as a string, is shared by every room's message.
				String sendTime = String.valueOf(System.currentTimeMillis());
				//遍历群jid，使用MultiUserChat对象发送消息
				for(int i = 0; i < groupInfoList.size(); i++){
					Map<String, String> map = groupInfoList.get(i);
					try {
						MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(map.get("groupJID")));
						org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("messageType", "system");
						jsonObject.put("message", messageStr);

						jsonObject.put("fromJid", toFullJid(loginmodel.accountId));
						jsonObject.put("sendTime", sendTime);

						message.setBody(jsonObject.toString());
						// Each message gets a fresh random stanza id, which receivers use to skip
						// duplicates.
						message.setStanzaId(generateStanzaId());
						multiUserChat.sendMessage(message);

					} catch (XmppStringprepException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (NotConnectedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * 向指定群发送系统消息
	 * @param accountId
	 * @param multiUserChat
	 * @param msg
	 * @throws JSONException
	 * @throws NotConnectedException
	 * @throws InterruptedException
	 */
	public void sendSystemGroupMessage(String accountId,MultiUserChat multiUserChat,String msg) throws JSONException, NotConnectedException, InterruptedException{
		org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("messageType","system");
		jsonObject.put("message", msg);

		jsonObject.put("fromJid", toFullJid(accountId));
		jsonObject.put("sendTime", System.currentTimeMillis());
		
		message.setBody(jsonObject.toString());
		message.setStanzaId(generateStanzaId());
		multiUserChat.sendMessage(message);
	}
    
	//合成群头像
    public void buildGroupAvatars(List<List<Affiliate>> groupMembers,int index,final List<Bitmap> groupAvatars,final List<String> groupJIDList){
		// Builds one combined avatar per room from up to nine member pictures, one room at a time.
		// Each room's last download callback starts the next room, and the final room writes all
		// avatars to files and broadcasts ACTION_CREATE_GROUP_AVATAR_OVER.
		if(groupMembers.size() <= 0)
			return;
		
		// index selects the room being built; the first call passes 0.
		List<Affiliate> affiliateList = groupMembers.get(index);
		
		// The counter sits in a map because the download callbacks can only reach final variables.
		final Map<String, Integer> conterMap = new HashMap<String, Integer>();
		final List<Bitmap> groupAvatarsTmp = new ArrayList<Bitmap>();
		
		conterMap.put("index", 0);
		int count = 0;
		for(Affiliate afl : affiliateList){
			count++;
			// Only the first nine members are fetched: a room with twelve members starts nine
			// downloads.
			if(count > 9){
				break;
			}else{
				String userId = StringUtils.unescapeHexChars(afl.getJid().toString().substring(0,afl.getJid().toString().lastIndexOf("@")));
				String url = ServerUrls.getInstance().ecmAvatarUrl(userId);
				final UnionHttpConnection unionHttpConn = new UnionHttpConnection(context);
				// Each download answers asynchronously; "ok" with a bitmap uses it, and every
				// other outcome uses the default head picture, so every request adds one bitmap.
				unionHttpConn.execute(url, "",  new CallbackListener() {
					@Override
					public void callBack(String result) {
						Bitmap bm;
						if(result.equals("ok")){
							bm = unionHttpConn.getHttpClient().getAvatarBitmap();
							if(bm == null)
								bm = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_head)).getBitmap();
						}else{
							bm = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_head)).getBitmap();
						}
						groupAvatarsTmp.add(bm);
						// The completion count is shared by all callbacks of this room, so it is
						// updated under avatarLock.
						synchronized (avatarLock) {
							int outterIndex = (int) conterMap.get("index");
							outterIndex++;
							conterMap.put("index", outterIndex);
							// The room is complete at nine answers or when every member has
							// answered: four members finish on the fourth callback, twelve on the
							// ninth.
							if(outterIndex == 9 || outterIndex == affiliateList.size()){
								// At most nine of the collected bitmaps are passed to
								// combineBitmaps.
								Bitmap[] srcBitmaps = new Bitmap[groupAvatarsTmp.size()];
								if(groupAvatarsTmp.size() > 9)
									srcBitmaps = new Bitmap[9];
					
								for(int i = 0; i < srcBitmaps.length; i++)
									srcBitmaps[i] = groupAvatarsTmp.get(i);
								
								// One combined bitmap per room is appended, in the order the rooms
								// are processed.
								groupAvatars.add(BitmapUtils2.combineBitmaps(srcBitmaps, context));

								// The next room starts only from inside this callback, so rooms
								// are built strictly one after another.
								if(index < groupMembers.size()-1)
									buildGroupAvatars(groupMembers,index+1,groupAvatars,groupJIDList);
								else{
									// Files are written only when every room produced an avatar.
									if(groupAvatars.size() == groupMembers.size()){
										new Thread(){
											public void run() {
												for(int i = 0; i < groupAvatars.size(); i++){
													File FGroupAvatar;
													// File names come from groupJIDList when it is given
													// and non-empty, otherwise from groupInfoList, and
													// in both cases by position. The order must
													// therefore match groupMembers.
													if(groupJIDList != null && groupJIDList.size() > 0){
														FGroupAvatar = new File(ImageCache.getInstance(context).getGroupAvatarDir() + groupJIDList.get(i)+".jpg");
														if(FGroupAvatar.exists()){
															FGroupAvatar.delete();
														}
														FGroupAvatar = ImageCache.getInstance(context).createGroupAvatarFile(groupJIDList.get(i)+".jpg");
													}else{
														FGroupAvatar = new File(ImageCache.getInstance(context).getGroupAvatarDir() + groupInfoList.get(i).get("groupJID")+".jpg");
														if(FGroupAvatar.exists()){
															FGroupAvatar.delete();
														}
														FGroupAvatar = ImageCache.getInstance(context).createGroupAvatarFile(groupInfoList.get(i).get("groupJID") + ".jpg");
													}
													
													ImageCache.getInstance(context).saveBitmap(FGroupAvatar, groupAvatars.get(i));
												}
												
												// The broadcast carries the size of groupJIDList, or
												// 0 when none was given.
												Intent intent = new Intent(ACTION_CREATE_GROUP_AVATAR_OVER);
												if(groupJIDList != null)
													intent.putExtra("groupJIDList.size", groupJIDList.size());
												else
													intent.putExtra("groupJIDList.size", 0);
												context.sendBroadcast(intent);
											}
										}.start();
									}
								}
							}
						}

					}
				});
			}
		}
	}

    //客户端向服务器发送的ping
    public Stanza createPingStanza(final String userJID, final String stanzaId, final String toIMHost){
    	// Builds a ping IQ of type get with the caller's id, from the user JID to the given host.
    	Stanza packet = new Stanza(){
			@Override
			public String toString() {
				return toXML() + "";
			}

			@Override
			public CharSequence toXML() {
				String str = "<iq type=\"get\" id=\"" + stanzaId + "\" from=\"" + userJID + "\" to=\"" + toIMHost + "\">";
				str += "<ping xmlns=\"urn:xmpp:ping\"/></iq>";
				return str;
			}
		};
		return packet;
    }

    //收到消息后向服务器发送的回执
    public Stanza createReceiptStanza(final String fromJID, final String stanzaId){
    	// Acknowledges a received message to "offlinemessage." plus the talk host, carrying the
    	// stanza id inside a recv element of the my:iq:msgFeedback namespace.
    	Stanza packet = new Stanza(){
			@Override
			public String toString() {
				return toXML() + "";
			}

			@Override
			public CharSequence toXML() {
				String str = "<iq type=\"result\" from=\"" + fromJID + "\" to=\"offlinemessage." + ServerUrls.getInstance().getTalkHost() + "\">";
				str += "<recv xmlns=\"my:iq:msgFeedback\">" + stanzaId + "</recv>";
				return str + "</iq>";
			}
		};
		return packet;
    }

    /**
     * Uses the connection field directly, so it needs a connection built by createConnection.
     */
    public void sendReceipt(String fromJID, String stanzaId) throws NotConnectedException, InterruptedException {
    	Stanza packet = createReceiptStanza(fromJID, stanzaId);
    	connection.sendStanza(packet);
    }

    /**
     * The listener, filtered on the ping's own id, is registered before the ping is sent, so the
     * reply cannot arrive unheard.
     */
    public void sendPingRequest(String accountId, String stanzaId, StanzaListener stanzaListener, String toImHost) throws NotConnectedException, InterruptedException {
    	StanzaIdFilter stanzaIdFilter = new StanzaIdFilter(stanzaId);
    	getConnection().addAsyncStanzaListener(stanzaListener, stanzaIdFilter);
    	getConnection().sendStanza(createPingStanza(toFullJid(accountId), stanzaId, toImHost));
    }
	
	/**
	 * Each run sends one ping and schedules the next only after the reply, the failure or the reply
	 * timeout. Two failures in a row (pingFailCount >= 2) reset the count and hand off to the
	 * reconnect handler instead of pinging again.
	 */
	private class ServerPingTask extends TimerTask{

		/**
		 * Each run sends one ping and arms a timeout for it. pingFailCount is shared by the reply
		 * listener, the timeout task and the send-failure path below.
		 */
		@Override
		public void run() {	
			try {
				LoginModel loginmodel = (LoginModel) CacheManager.getInstance(context).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
				final StanzaListener pingListener = new StanzaListener() {
					
					@Override
					public void processPacket(Stanza packet) throws NotConnectedException, InterruptedException {
						// The listener is removed on the first reply so that each ping id is
						// answered exactly once, and not after its timeout below has counted it.
						// The ids come from generateClientPingId and are unique only to the
						// millisecond.
						if (!getConnection().removeAsyncStanzaListener(this))
							return;
						if(packet.getError() != null){
							pingFailCount++;
							if(pingFailCount >= 2){
								pingFailCount = 0;
								handler.sendEmptyMessageDelayed(0,1000);
							}else{
								if(timer != null)
									timer.schedule(new ServerPingTask(), PING_INTERVAL_MS);
							}
						}else{
							pingFailCount = 0;
							if(timer != null)
								timer.schedule(new ServerPingTask(), PING_INTERVAL_MS);
						}
					}
				};
				// The ping goes to the same "offlinemessage." host that receives message receipts.
				sendPingRequest(loginmodel.accountId, generateClientPingId(), pingListener, "offlinemessage"+"."+ServerUrls.getInstance().getTalkHost());
				// A ping with no reply in the reply timeout counts as a failure, as an error reply does.
				if(timer != null)
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Removal succeeds only if the reply listener has not already removed
							// itself, so a ping is counted once: either by its reply or by this
							// timeout.
							if(getConnection().removeAsyncStanzaListener(pingListener)){
								pingFailCount++;
								if(pingFailCount >= 2){
									pingFailCount = 0;
									handler.sendEmptyMessageDelayed(0,1000);
								}else{
									if(timer != null)
										timer.schedule(new ServerPingTask(), PING_INTERVAL_MS);
								}
							}
						}
					}, getConnection().getPacketReplyTimeout());
				return;
			} catch (NotConnectedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A ping that could not be sent counts as a failure, as a missing or error reply does.
			pingFailCount++;
			if(pingFailCount >= 2){
				pingFailCount = 0;
				handler.sendEmptyMessageDelayed(0,1000);
			}else{
				if(timer != null)
					timer.schedule(new ServerPingTask(), PING_INTERVAL_MS);
			}
		}
	}
	/**
	 * Delay between a ping's outcome and the next ping, and between login and the first ping.
	 */
	private final long PING_INTERVAL_MS = 7000;
	/**
	 * Consecutive ping failures; it is reset to 0 on a good reply or when a reconnect is
	 * requested.
	 */
	private int pingFailCount = 0;
	/**
	 * Created with the instance and cancelled and nulled in release(); every schedule call checks
	 * it for null first.
	 */
	private Timer timer = new Timer();
	/**
	 * Requests the profile of a member whose avatar changed. The user id is AES-encrypted under a
	 * random 16-character key, and that key is RSA-encrypted with the stored public key. Both go
	 * in "#,#"-separated name and value pairs, answered through UserInfoCallback.
	 */
	@UnionPublicKey(errorLayoutCode = "-1",hintType = "toast")
	void changeAvatarMemeberHandlerID(Message msg){
		//收到成员修改头像的系统消息后，请求该成员的信息
		Bundle bundle = msg.getData();
		String userId = bundle.getString("userId");
		String sendTime = bundle.getString("sendTime");
		StringBuilder tmpParams = new StringBuilder();
		try {
			JSONObject jb = new JSONObject();
			jb.put("userId", userId);//放入现在操作的用户id
			// A fresh random key is made for every request.
			String key = SecurityUtil.randomString(16);
			// The RSA-encrypted key travels as the rsaKey value next to the AES data.
			String key2 = RsaUtil.encrypt(UnionLoginManager.getInstance(context).getStoredPublicKey(), key);
			byte[] bs = AesUtil.encrypt(jb.toString(), key);
			// This local variable named connection holds the Base64 text and hides the XMPP
			// connection field within this method.
			String connection = Base64.encodeToString(bs, Base64.DEFAULT);

			// Parameters alternate name and value, each followed by "#,#":
			// "rsaKey#,#<key>#,#rsaData#,#<data>#,#".
			tmpParams.append("rsaKey#,#");
			tmpParams.append(key2 + "#,#");
			tmpParams.append("rsaData#,#");
			tmpParams.append(connection + "#,#");
		} catch (JSONException e) {
			e.printStackTrace();
			// Any failure while building the request shows a toast and sends nothing.
			Toast.makeText(context, R.string.check_sign_fail, Toast.LENGTH_SHORT).show();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.check_sign_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		UnionHttpConnection httpConnect = new UnionHttpConnection(context);

		// The callback receives userId and sendTime so the answer can be stored against the member
		// with this send time.
		httpConnect.execute(ServerUrls.getInstance().ecmFindDetailUrl(), tmpParams.toString(), new UserInfoCallback(this,userId,sendTime));
	}
	
	/**
	 * A random UUID without dashes, 32 hexadecimal characters; used as the id of sent system
	 * messages.
	 */
	public  String generateStanzaId(){
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Time-based id, "MessagePing_" plus the current milliseconds; two calls in the same
	 * millisecond give the same id.
	 */
	public  String generateMessagePingId(){
		return "MessagePing_" + System.currentTimeMillis();
	}

	/**
	 * Same time-based scheme with the "ClientPingServer_" prefix; the ping listener filters
	 * replies on this id.
	 */
	public  String generateClientPingId(){
		return "ClientPingServer_" + System.currentTimeMillis();
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that built the instance. what 0
	 * performs reconnect attempts and what 1 fetches a changed member profile.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Every path that detects a lost connection posts this message, usually with a one
				// second delay.
				case 0:
					//重连	
					if (AppConstant.stopReconnect)
						return;
					// Marks that a reconnect is in progress; reconnect() sets the same flag.
					if (!AppConstant.isReconnecting) {
						AppConstant.isReconnecting = true;
					}

					// Attempts 1 to 3 retry, attempt 4 broadcasts that the connection is closed,
					// and attempt 5 and later do nothing until setReconnectCount lowers the count.
					reconnectCount++;

					if(reconnectCount <= 3){
						Intent intent = new Intent(ACTION_XMPP_RECONNECTION);
						context.sendBroadcast(intent);

						// While the session is still authenticated, the existing connection is
						// reconnected without a new token; otherwise the full reconnect fetches
						// one.
						if(authenticated){
							//只重连，不重新获取token
							new Thread() {

								@Override
								public void run() {
									try {
										// Reconnecting the existing connection fires its connected
										// callback, which reports it online because authenticated
										// is still true. An already connected connection only gets
										// the online broadcast.
										if (!connection.isConnected()) {
											connection.connect();
										} else {
											Intent intent = new Intent(
													MyIMManager.ACTION_UPDATE_OFFLINE_MESSAGE);
											intent.putExtra("isUpdateTvHint", true);
											context.sendBroadcast(intent);
										}
										return;

									} catch (SmackException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									} catch (XMPPException e) {
										e.printStackTrace();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									handler.sendEmptyMessageDelayed(0, 1000);
								}
							}.start();
						}else {
							//重连、获取Token、登录
							reconnect();
						}
					}else if(reconnectCount <= 4){
						// Broadcast only on the fourth attempt, so screens are told once that the
						// connection could not be restored.
						Intent intent = new Intent(ACTION_XMPP_CONNECTION_CLOSED);
						context.sendBroadcast(intent);
					}
				break;
			// Posted by saveReceivedMessage for system message "5" with userId and sendTime in the
			// bundle.
			case 1:
				//成员头像变更后获取该成员信息
				changeAvatarMemeberHandlerID(msg);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 设置过去的7天时限
	 * @param lastServerTime
	 * @return
	 */
    public long getHistorySinceTime(long lastServerTime){
    	// Clamps a room's stored server time so history is never requested from more than seven
    	// days ago.
    	long time;
    	// Example: with now at 1,000,000,000,000 ms the limit is 999,395,200,000. A stored
    	// 900,000,000,000 returns the limit, and a stored 999,900,000,000 is returned unchanged.
    	if(lastServerTime < System.currentTimeMillis()-7*24*3600*1000L){
    		time = System.currentTimeMillis()-7*24*3600*1000L;
    	}else{
    		time = lastServerTime;
    	}
    	return time;
    }
    
    /**
     * 从消息中取出serverTime，并更新数据库中该群的serverTime
     * @param groupJID
     * @param message
     */
    public void  updateServerTime(String groupJID,org.jivesoftware.smack.packet.Message message){
    	// Scans the message XML for serverTime elements and stores the value per room id. It
    	// inserts the value when the room has no stored time and updates it only when the value is
    	// numerically larger.
    	String serverTime = "";
    	try {
			InputStream inputStream = new ByteArrayInputStream(message.toXML().toString().getBytes());
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			// Every serverTime element is read, so with several present the last one wins.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && "serverTime".equals(parser.getName())) {
					serverTime = parser.nextText();
				}
				eventType = parser.next();
			}
			
			// Messages without a serverTime element leave the stored time unchanged.
			if(serverTime.equals(""))
				return;
			
			String groupId;
			if(groupJID.indexOf("@") != -1){
				groupId = groupJID.substring(0, groupJID.lastIndexOf("@"));
			}else{
				groupId = groupJID;
			}
			Cursor cursor = ChatDataManager.getInstance(context).queryJoinGroupTime(groupId);
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				String oldServerTime = cursor.getString(0);
				// Values are compared as longs: a stored "1700" is replaced by "1800" but not by
				// "1600".
				if(Long.parseLong(oldServerTime) < Long.parseLong(serverTime)){
					ChatDataManager.getInstance(context).updateJoinGroupTime(groupId, serverTime);
				}
				cursor.close();
			}else{
				cursor.close();
				// The first server time seen for a room is inserted as its join time, which later
				// history requests start from.
				ChatDataManager.getInstance(context).insertJoinGroupTime(groupId, serverTime);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Returns the saved keyboard height from the "pkinfo" preferences, or the
	 * friend_soft_keyboard_def_height dimension when none is saved.
	 */
	public 	int getSoftKeyboardHeight(){
		SharedPreferences sharedPreferences = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
		int height = (int)context.getResources().getDimension(R.dimen.friend_soft_keyboard_def_height);//默认软键盘高度
		return sharedPreferences.getInt("SoftKeyBoardHeight", height);
	}

	/**
	 * Saves the height under the same key that getSoftKeyboardHeight reads; commit writes it
	 * synchronously.
	 */
	public 	void setSoftKeyboardHeight(int SoftKeyboardHeight) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("SoftKeyBoardHeight", SoftKeyboardHeight);
		editor.commit();
	}


}

/*
 * Polls the chat record of one sent message on each timer run and reports through OnFinishListener
 * whether its send state has become "1". The first 49 runs only ever report success. From the 50th
 * run on, a missing record or any other state is reported as failure, and a state of "2" is first
 * rewritten to "0" in the table. The task never cancels itself, so every later run that meets a
 * condition calls the listener again.
 */
package com.elvitor.easylife.model.messaging;

import android.content.Context;
import android.database.Cursor;

import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.MyIMManager;

import java.util.TimerTask;

public class MessageStatusTask extends TimerTask {

	private Context context;
	private String tableName = "";
	private String messageId = "";
	private long ticks = 0;
	private OnFinishListener listener;
	
	public MessageStatusTask(Context context, String tablename, String messageid,OnFinishListener onFinishListener){
		
		this.context = context;
		tableName = tablename;
		messageId = messageid;
		listener = onFinishListener;
	}
	
	@Override
	public void run() {
		
		// ticks counts runs of this instance, so it is 50 on the 50th run, the first one to reach
		// the final branch.
		ticks = ticks + 1;
		
		if(ticks<50){
			
			Cursor cursor = ChatDataManager.getInstance(context).queryChatRecordByMessageId(tableName, messageId);
			
			if(cursor.getCount()>0){
				
				cursor.moveToFirst();
				
				String messageInfo = cursor.getString(0);
				
				// The cursor is closed on both the found and the not-found path before parsing or
				// returning.
				cursor.close();
				
				MyChatInfo chatInfo = MyIMManager.getInstance(context).parseChatInfo(messageInfo);
				
				if(chatInfo.getSendMessageState().equals("1")){
					
					if(listener != null){
						
						listener.onFinished(true, messageId);
					}
				}
			}else{
			
				cursor.close();
			}
			
		}else{
			
			Cursor cursor = ChatDataManager.getInstance(context).queryChatRecordByMessageId(tableName, messageId);
			
			if(cursor.getCount()>0){
				
				cursor.moveToFirst();
				
				String messageInfo = cursor.getString(0);
				
				cursor.close();
				
				MyChatInfo chatInfo = MyIMManager.getInstance(context).parseChatInfo(messageInfo);
				
				if(chatInfo.getSendMessageState().equals("1")){
					
					if(listener != null){
						
						listener.onFinished(true, messageId);
					}
					
				}else{
					
					// Only state "2" is rewritten; any other state that is not "1" stays in the
					// table and is still reported as failure.
					if(chatInfo.getSendMessageState().equals("2")){
						
						chatInfo.setSendMessageState("0");
						
						ChatDataManager.getInstance(context).updateChatRecord(tableName, MyIMManager.getInstance(context).toFullJson(chatInfo), messageId);
						
					}
					
					if(listener != null){
						
						listener.onFinished(false, messageId);
					}
				}
			}else{
				
				cursor.close();
				
				if(listener != null){
					
					listener.onFinished(false, messageId);
				}
			}
		}
	}
	
	public interface OnFinishListener{
		
		public void onFinished(boolean state, String messageId);
		
	}
}

/*
 * Holds one chat message as a Serializable bean: text fields for id, type, content, sender, time,
 * length and state, two flags for an in-progress send, and two Android views tied to the message.
 * Callers read and write everything through plain getters and setters, and none of them check
 * their input.
 */
package com.elvitor.easylife.model;

import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.Serializable;

public class MyChatInfo implements Serializable {

	/**
	 * Every string starts empty, so a new instance returns "" until it is set; passing null to a
	 * setter replaces that.
	 */
	private String messageId = "";
	private String messageType = "";
	private String message = "";//message content
	private String nickName = "";
	private String accId = "";
	private String sendTime = "";
	/**
	 * Kept as a string; no conversion to a number happens here.
	 */
	private String seconds = "";
	private String remark = "";//备注
	private String chatDirection = "";
	private String msgFrom = "";
	private String sendMessageState = "";
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean sendingMsg = false;
	private boolean sendingFile = false;
	/**
	 * transient keeps these views out of serialization, so a copy restored from a stream has both
	 * as null and needs them set again.
	 */
	private transient ImageView sendFailImg;
	private transient ProgressBar sendFailProgressbar;

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAccId() {
		return accId;
	}

	public void setAccId(String accId) {
		this.accId = accId;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getSeconds() {
		return seconds;
	}

	public void setSeconds(String seconds) {
		this.seconds = seconds;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getChatDirection() {
		return chatDirection;
	}

	public void setChatDirection(String chatDirection) {
		this.chatDirection = chatDirection;
	}

	public String getMsgFrom() {
		return msgFrom;
	}

	public void setMsgFrom(String msgFrom) {
		this.msgFrom = msgFrom;
	}

	public boolean isSendingMsg() {
		return sendingMsg;
	}

	public void setSendingMsg(boolean sendingMsg) {
		this.sendingMsg = sendingMsg;
	}

	public boolean isSendingFile() {
		return sendingFile;
	}

	public void setSendingFile(boolean sendingFile) {
		this.sendingFile = sendingFile;
	}

	public ImageView getSendFailImg() {
		return sendFailImg;
	}

	/**
	 * Keeps a direct reference, so the view stays reachable for as long as this object is.
	 */
	public void setSendFailImg(ImageView sendFailImg) {
		this.sendFailImg = sendFailImg;
	}

	public ProgressBar getSendFailProgressbar() {
		return sendFailProgressbar;
	}

	public void setSendFailProgressbar(ProgressBar sendFailProgressbar) {
		this.sendFailProgressbar = sendFailProgressbar;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getSendMessageState() {
		return sendMessageState;
	}

	public void setSendMessageState(String sendMessageState) {
		this.sendMessageState = sendMessageState;
	}
}

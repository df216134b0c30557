/*
 * Holds user-facing Chinese texts for recording, account, server and voiceprint errors, and maps
 * numeric error codes to them in getErrorMessage. The fields are public, static and not final, and
 * each case reads its field at call time, so reassigning a field changes what getErrorMessage
 * returns from then on. Several fields hold identical text, such as voiceServerConnectionError and
 * localVoiceServerConnectionError, so some codes cannot be told apart from the message alone.
 */
package com.elvitor.easylife.activity.voice;

public class VoiceErrorMessages {
	/**
	 * Starts with a full-width comma, so it can be appended directly to another message.
	 */
	public static String pleaseRetrySuffix = "，请重试";
	public static String recordDigitsMismatch = "本条语音录制失败，录制的语音与屏幕显示数字不符，请您正确读出屏幕显示数字";
	public static String recordNoiseTooLoud = "本条语音录制失败，环境噪音太大，请重试";
	public static String recordVolumeTooLow = "本条语音录制失败，您的音量太小，请重试";
	public static String recordVolumeTooHigh = "本条语音录制失败，您的音量太大，请重试";
	public static String recordNetworkInterrupted = "本条语音录制失败，网络中断，请您检查网络后重试";
	public static String voiceUpdating = "您的声音正在更新，请稍后再试";
	public static String voiceInfoInvalid = "声音信息有误，请重试";
	public static String textTimeoutRetry = "文本超时，请重新进行操作";
	public static String sessionTimeout = "会话超时，请重新进行操作！";
	public static String connectionTimeout = "连接超时！请检查您的网络。";
	public static String speechTooShort = "语音过短";
	public static String speechVolumeTooLow = "语音音量过小";
	public static String environmentTooNoisy = "环境太吵了，杂音太多";
	public static String textSpeechMismatch = "文本语音不匹配";
	public static String textTimeout = "文本超时";
	public static String invalidSpeech = "无效语音";
	public static String userNameAlreadyRegistered = "该用户名已经被注册过";
	public static String wrongUserNameOrPassword = "用户名或密码不正确";
	public static String enterpriseInviteCodeNotFound = "企业邀请码不存在";
	public static String userNameNotFound = "该用户名不存在";
	public static String serverError = "服务器出错了，请稍后重试";
	public static String voiceServerConnectionError = "声音服务端连接异常";
	public static String serviceSuspended = "服务暂停";
	public static String remoteServiceError = "远程服务错误";
	public static String taskTimeout = "任务超时";
	public static String tooManyTasks = "任务过多,系统繁忙";
	public static String voiceServiceBusy = "声音服务正忙";
	public static String localVoiceServerConnectionError = "声音服务端连接异常";
	public static String interfaceNotFound = "接口不存在";
	public static String httpMethodNotSupported = "HTTP方法不支持请求";
	public static String authenticationFailed = "身份验证不通过";
	public static String invalidParameterFormat = "输入参数格式错误";
	public static String requestTooLong = "请求长度超过限制";
	public static String recognitionSpeechTooShort = "语音过短";
	public static String recognitionVolumeTooHigh = "语音音量过大";
	public static String recognitionVolumeTooLow = "语音音量过小";
	public static String recognitionTooNoisy = "噪音过多";
	public static String speechQualityProblem = "语音质量有问题";
	public static String wrongOperationStep = "错误的操作步骤";
	public static String textExpired = "文本已超过有效时长";
	public static String verificationFailed = "验证失败";
	public static String recognitionTextSpeechMismatch = "文本语音不匹配";
	public static String accessTokenNotFound = "acces_token不存在";
	public static String creationFailed = "创建失败";
	public static String accessTokenTimeout = "acces_token超时";
	public static String appSecretOrIdError = "app_secret或者app_id 错误";
	public static String voiceGroupNotFound = "声音组不存在";
	public static String voiceGroupError = "声音组错误";
	public static String voiceprintNotFound = "声纹信息不存在";
	public static String ipRestricted = "IP限制不能请求该资源";
	public static String appPermissionDenied = "App权限被拒绝";
	public static String higherPermissionRequired = "该资源/请求需要更高权限级别的app_secret";
	public static String ipRequestRateExceeded = "IP 请求频次超过上限";
	public static String userRequestRateExceeded = "用户请求频次超过上限";
	public static String userSpecialRequestRateExceeded = "用户请求特殊接口频次超过上限";
	public static String permissionVerificationFailed = "验证失败";
	public static String voiceprintTextSpeechMismatch = "文本语音不匹配";

	/**
	 * Maps an error code to its message, or null for unknown codes.
	 */
	public static String getErrorMessage(int numErrorCode) {

		// Codes fall into bands: negative values for recording and account errors, 10001 to 10007
		// for server faults, 20001 to 20031 for request, recognition and voiceprint errors, and
		// 30001 to 30007 for permission and rate limits. Gaps inside a band, such as -202 or 20018
		// to 20021, reach the default.
		switch (numErrorCode) {
		// The three distinct codes -413, -411 and -410 all return the same serverError text.
		case -413:
			return serverError;
		case -411:
			return serverError;
		case -410:
			return serverError;
		case -210:
			return textTimeout;// 文本超时

		case -211:
			return invalidSpeech;// 无效语音
		case -212:
			return userNameAlreadyRegistered;// 该用户名已经被注册过
		case -213:
			return wrongUserNameOrPassword;// 用户名或密码不正确
		case -214:
			return enterpriseInviteCodeNotFound;// 企业邀请码不存在
		case -215:
			return userNameNotFound;// 该用户名不存在
		case -201:
			return speechTooShort;// 语音过短
		case -203:
			return speechVolumeTooLow;// 语音音量过小
		case -204:
			return environmentTooNoisy;// 环境太吵了，杂音太多
		case -205:
			return textSpeechMismatch;// 文本语音不匹配
	/*
	 * 远程服务器错误
	 */
		case 10001:
			// 10001 and 10007 return different fields that hold the same text, so rewording one
			// field leaves the other code's message unchanged.
			return voiceServerConnectionError;// 声音服务端连接异常
		case 10002:
			return serviceSuspended;// 服务暂停
		case 10003:
			return remoteServiceError;// 远程服务错误
		case 10004:
			return taskTimeout;// 任务超时
		case 10005:
			return tooManyTasks;// "任务过多,系统繁忙"
	/*
	 * 本地服务器错误
	 */
		case 10006:
			return voiceServiceBusy;// "声音服务正忙"
		case 10007:
			return localVoiceServerConnectionError;// "声音服务端连接异常"
	/*
	 * 请求错误
	 */
		case 20001:
			return interfaceNotFound;// 接口不存在
		case 20002:
			return httpMethodNotSupported;// HTTP方法不支持请求
		case 20003:
			return authenticationFailed;// 身份验证不通过
		case 20004:
			return invalidParameterFormat;// 输入参数格式错误
		case 20005:
			return requestTooLong;// 请求长度超过限制
	/*
	 * 识别错误
	 */
		case 20006:
			// Recognition codes return their own fields even where the text matches the
			// negative-code fields, for example 20006 and -201.
			return recognitionSpeechTooShort;// 语音过短
		case 20007:
			return recognitionVolumeTooHigh;// 语音音量过大
		case 20008:
			return recognitionVolumeTooLow;// 语音音量过小
		case 20009:
			return recognitionTooNoisy;// 噪音过多
		case 20010:
			return speechQualityProblem;// 语音质量有问题
		case 20011:
			return wrongOperationStep;// 错误的操作步骤
		case 20012:
			return textExpired;// 文本已超过有效时长
		case 20013:
			return verificationFailed;// 验证失败
		case 20014:
			return recognitionTextSpeechMismatch;// 文本语音不匹配
		case 20015:
			return accessTokenNotFound;// acces_token不存在

		case 20016:
			return accessTokenTimeout;// acces_token超时
		case 20017:
			return appSecretOrIdError;// app_secret或者app_id错误
	/*
	 * 声纹错误
	 */
		case 20022:
			return voiceGroupNotFound;// 声音组不存在
		case 20023:
			return voiceGroupError;// 声音组错误

		// 21023 has its own field, separate from 20014 and -205, so its wording can be changed
		// without affecting those codes.
		case 21023:
			return voiceprintTextSpeechMismatch;// 文本语音不匹配

	/*
	 * 权限拒绝
	 */

		case 30001:
			return ipRestricted;// IP限制不能请求该资源
		case 30002:
			return appPermissionDenied;// App权限被拒绝
		case 30003:
			return higherPermissionRequired;// 该资源/请求需要更高权限级别的app_secret
		case 30004:
			return ipRequestRateExceeded;// IP 请求频次超过上限
		case 30005:
			return userRequestRateExceeded;// 用户请求频次超过上限
		case 30006:
			return userSpecialRequestRateExceeded;// 用户请求特殊接口频次超过上限
		case 30007:
			return permissionVerificationFailed;// 验证失败
		// 2015 lies outside the bands above; case order in a switch has no effect, so it and 20031
		// can sit after the permission codes.
		case 2015:
			return creationFailed;// 创建失败
		case 20031:
			return voiceprintNotFound;// 声纹信息不存在
		// For example getErrorMessage(0) or getErrorMessage(-202) lands here, so callers must
		// handle a null result before showing it.
		default:
			return null;
		}

	}
}

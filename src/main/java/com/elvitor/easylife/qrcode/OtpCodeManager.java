/*
 * Builds the payment code text from an account index and a one-time password, then mixes the index
 * digits with the password digits. A six-digit password gives an 18-digit result. One shared
 * instance holds the AccountService that makes passwords, and Input replaces it with setOtpManager
 * before each generateCode call.
 */
package com.elvitor.easylife.qrcode;

import android.content.Context;

import com.elvitor.easylife.service.session.AccountDatabase;
import com.elvitor.easylife.service.session.AccountService;
import com.elvitor.easylife.service.session.SessionManager;

/**
 * 二维码生成管理类
 *
 */
public class OtpCodeManager {
	/**二维码规则：标识码(2位)，用户ID(10位)，动态密码(6位)。**/
	private AccountService otpManager;
	private static OtpCodeManager instance;
	final String codePrefix = "66";
	private OtpCodeManager(Context context){
		SessionManager.init(context);
		otpManager = SessionManager.getAccountService();
	}
	
	public void setOtpManager(AccountService otpManager){
		this.otpManager = otpManager;
	}
	
	/**
	 * The instance is created on the first call and reused on later calls.
	 */
	public static OtpCodeManager getInstance(Context context){
		// The context is used only when the instance is first built; later calls ignore theirs.
		if (instance == null){
			synchronized(OtpCodeManager.class){
				if (instance == null)
					instance = new OtpCodeManager(context);
			}
		}
		return instance;
	}
	
	/**
	 * 设置二维码有效时间
	 * @param minutes 单位：分钟
	 */
	public void setExpireMinutes(int minutes) {
		SessionManager.getTotpClock().setIntervalMinutes(minutes);
	}
	
	/**
	 * 生成二维码文本
	 * @param loginId 用户id或登录名
	 * @return 二维码文本
	 */
	public String generateCode(String loginId){
		AccountDatabase in = SessionManager.getAccountDb();
		String strUserId = in.getAccountIndex(loginId);
		// Shorter indexes are left-padded with zeros to ten digits, so "123" becomes "0000000123";
		// longer ones are kept whole.
		if(strUserId.length() < 10){
			int difference = 10- strUserId.length();
			StringBuilder strUserIdBuilder = new StringBuilder();
			for(int i=0;i<difference;i++){
				strUserIdBuilder.append("0");
			}
			
			strUserId = strUserIdBuilder.toString() + strUserId;
		}
		// If generateOtp throws, otp stays empty and scramble receives only 12 digits, so its copy
		// of six digits from position 12 throws.
		String otp = "";
		try {
			otp = otpManager.generateOtp(loginId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String strTotp = codePrefix + strUserId + otp;
		return scramble(strTotp);
	}
	
	
	/**
	 *  按加密规则用动态密码打乱用户id部分
	 *
	 *	@param originalCode	原来的二维码
	 *	@return	打乱后的二维码文本
	 */
	private String scramble(String originalCode) {
		int[] originalStrArr = new int[originalCode.length()];
		for(int k = 0; k < originalCode.length(); k++){
			// Every character must be a decimal digit, or parseInt throws NumberFormatException.
			originalStrArr[k] = Integer.parseInt(originalCode.substring(k, k+1));
		}
		int [] optArr = new int[6];
		int [] indexArr = new int[10];
		int [] middle = new int[10];
		System.arraycopy(originalStrArr, 2, indexArr, 0, 10);
		System.arraycopy(originalStrArr, 12, optArr, 0, 6);
		for( int j = 0; j < middle.length; j++ ){
			// Take index 0000000123 with password 456789: middle becomes 4567894444. At j=9,
			// (3*109+7)%10 = 334%10 = 4, and j%6 cycles the six password digits across the ten
			// positions.
			middle[ j ] = ( indexArr[ j ] * 109 + optArr[ j % optArr.length ] ) % 10;
		}
		String resultcode = "66"+joinDigits(middle)+joinDigits(optArr);
		return resultcode;
	}
	
	/**
	 * 将数组转换成字符串
	 */
	private String joinDigits(int[] intArr){
		StringBuffer stringbuffer = new StringBuffer();
		for(int k = 0; k < intArr.length; k++){
			stringbuffer.append(intArr[k]);
		}
		return stringbuffer.toString();
	}
}

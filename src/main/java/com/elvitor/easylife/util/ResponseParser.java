/*
 * Turns server JSON text into model objects, using org.json to find the right object or array and
 * Gson to bind it to bean classes. parseLogin binds a whole object to LoginModel and fills absent
 * string fields with "". parseCardList binds the "bankList" array. parseHospitalCards either
 * builds a single card from "defaultHospitalcard" or binds the "bindedCards" array. Every parser
 * catches and prints its exceptions and returns whatever it had built before the failure, usually
 * an empty model or list.
 */
package com.elvitor.easylife.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvitor.easylife.bean.myaccount.MyCardBean;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.model.LoginModel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResponseParser {
    private static ResponseParser instance = null;
    private ResponseParser() {
    }

    public static ResponseParser getInstance() {
        // Created lazily on first call; the parse methods are static and do not need this
        // instance.
        if (instance == null) {
        	instance = new ResponseParser();
        }
        return instance;
    }
    public static LoginModel parseLogin(String response) {
    	LoginModel modelInfo = new LoginModel();
        // Only text starting with "{" is parsed; null, array or plain-text responses return the
        // empty LoginModel created above.
        if (response != null && response.startsWith("{")) {
            try {
                JSONTokener jsonParser = new JSONTokener(response);
                // The startsWith check is what makes this cast hold, since nextValue yields a
                // JSONObject for text that opens with "{".
                JSONObject jo = (JSONObject) jsonParser.nextValue();
    			String ajsonInfo = null;
    			ajsonInfo = jo.toString();

            	Gson gson = new Gson();
            	// Gson fills LoginModel fields by matching JSON keys to field names; keys absent
            	// from the response leave fields null.
            	modelInfo = gson.fromJson(ajsonInfo,LoginModel.class);
            	// Every string field left null is set to "", so after this block none of these
            	// fields is null.
            	if(modelInfo!=null){
            		if( modelInfo.accHead == null){
            			modelInfo.accHead = "";
            		}
            		if( modelInfo.accInfo == null){
            			modelInfo.accInfo = "";
            		}
            		if( modelInfo.accNick == null){
            			modelInfo.accNick = "";
            		}
            		if( modelInfo.accountEmail == null){
            			modelInfo.accountEmail = "";
            		}
            		if( modelInfo.accountId == null){
            			modelInfo.accountId = "";
            		}
            		if( modelInfo.accountLevel == null){
            			modelInfo.accountLevel = "";
            		}
            		if( modelInfo.accountName == null){
            			modelInfo.accountName = "";
            		}
            		if( modelInfo.checkId == null){
            			modelInfo.checkId = "";
            		}
            		if( modelInfo.checkPhone == null){
            			modelInfo.checkPhone = "";
            		}
            		if( modelInfo.transferMax == null){
            			modelInfo.transferMax = "";
            		}
            		if( modelInfo.transferMin == null){
            			modelInfo.transferMin = "";
            		}
            		if( modelInfo.briberyCount == null){
            			modelInfo.briberyCount = "";
            		}
            		if( modelInfo.briberyAmount == null){
            			modelInfo.briberyAmount = "";
            		}
            		if( modelInfo.accTel == null){
            			modelInfo.accTel = "";
            		}
            		if( modelInfo.realName == null){
            			modelInfo.realName = "";
            		}
            	}
             }catch (JSONException je){
               	je.printStackTrace();
             }catch (Exception e){
               	e.printStackTrace();
             }
        }
        return modelInfo;
    }

    /**
	 * 获得用户绑卡列表
	 * @param jsonStr
	 * @return
	 */
	public static ArrayList<MyCardBean> parseCardList(String jsonStr) {
		// Returned as-is when parsing fails, so a missing or malformed "bankList" gives an empty
		// list rather than null.
		ArrayList<MyCardBean> bankCardInfo = new ArrayList<MyCardBean>();
	    try {
	    	JSONObject jo = new JSONObject(jsonStr);

	    	// getJSONArray throws JSONException if the key is absent or not an array, which leaves
	    	// the empty list in place.
	    	String jsonBank = jo.getJSONArray("bankList").toString();
        	Gson gson = new Gson();
        	if (jsonBank != null &&!"".equals(jsonBank)){
        		// The TypeToken keeps the generic element type that erasure would lose, so Gson
        		// builds MyCardBean elements; for example "bankList":[] gives an empty list.
        		bankCardInfo =  gson.fromJson(jsonBank,new TypeToken<ArrayList<MyCardBean>>(){}.getType());
            }else return null;

	    }catch (JSONException je){
        	je.printStackTrace();
        }catch (Exception e){
        	e.printStackTrace();
        }
		return bankCardInfo;
	}

	/**
	 * 获取用户医院就诊卡信息
	 * @param whichTag
	 * @param jsonStr
	 * @return
	 */
	public static ArrayList<HosCardBean> parseHospitalCards(String whichTag,String jsonStr){
		ArrayList<HosCardBean> cardInfo = new ArrayList<HosCardBean>();
        try {

        	JSONObject jo = new JSONObject(jsonStr);
        	// The tag "def" selects the single default card and any other tag reads the bound-card
        	// array; a null tag throws inside the try and yields the empty list.
        	if(whichTag.equals("def")){
        		JSONObject jsDefaultCard = null;
        		jsDefaultCard = jo.getJSONObject("defaultHospitalcard");
        		if(jsDefaultCard != null &&!"".equals(jsDefaultCard.toString())){
        			HosCardBean modelInfo = new HosCardBean();
        			// getString throws if any of these five keys is missing, leaving the list
        			// empty; phone uses optString, so a missing phone becomes "".
        			modelInfo.cardId = jsDefaultCard.getString("cardId");
        			modelInfo.cardNo = jsDefaultCard.getString("cardNo");
        			modelInfo.cardOwner = jsDefaultCard.getString("cardOwner");
        			modelInfo.isDefault = jsDefaultCard.getString("isDefault");
        			modelInfo.hospitalId = jsDefaultCard.getString("hospitalId");
        			modelInfo.phone = jsDefaultCard.optString("phone");
        			cardInfo.add(modelInfo);
        		}else return null;

        	}else{
    			String jsonList = jo.getJSONArray("bindedCards").toString();
    			Gson gson = new Gson();
            	if (jsonList != null&&!"".equals(jsonList)){
            		// The whole list is replaced by Gson's result, with elements bound by field
            		// name as in parseCardList.
            		cardInfo =  gson.fromJson(jsonList,new TypeToken<ArrayList<HosCardBean>>(){}.getType());
                }else return null;
        	}
		}catch (JSONException je){
        	je.printStackTrace();
        }catch (Exception e){
        	e.printStackTrace();
        }
		return cardInfo;
	}

}

/*
 * Carries an error, its code and its message, each starting as an empty string rather than null.
 */
package com.elvitor.easylife.model;

public class ErrorResult {

	public String error = "";
	public String errorCode = "";
	public String errorMsg = "";

}

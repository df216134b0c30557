/*
 * Declares an empty public class with no fields or methods.
 */
package com.elvitor.easylife.model.messaging;

public class ReservedStub {
	
}

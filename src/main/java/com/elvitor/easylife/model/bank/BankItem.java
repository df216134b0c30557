/*
 * Holds one bank's display name and whether it is checked.
 */
package com.elvitor.easylife.model.bank;

import java.io.Serializable;

public class BankItem implements Serializable {
	
	public String name ; 
	
	public boolean checked ;
	
}

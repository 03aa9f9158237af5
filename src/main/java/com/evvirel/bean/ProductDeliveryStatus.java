/*
 * Declares a type that is constructed from an id string and a name string.
 */
package com.evvirel.bean;

public class ProductDeliveryStatus {
	
	public ProductDeliveryStatus(String id, String  name){
		
		
	}

}

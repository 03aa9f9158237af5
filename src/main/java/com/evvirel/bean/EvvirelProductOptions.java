/*
 * Holds one chosen product option: the option type and name, the chosen value's id and name, and
 * an option number. The no-arg constructor is private, so other classes must pass all five values.
 * Int fields default to -1 and strings to empty. The cart writes these fields to JSON and reads
 * them back, using the type as the option number when a saved entry lacks one.
 */
package com.evvirel.bean;

public class EvvirelProductOptions {

	private EvvirelProductOptions(){
		
	}
	

	
	public EvvirelProductOptions(int pdType, String pdName, int ovId, String ovName, int optionNumber ){
		setProductOptionType(pdType);
		setProductOptionName(pdName);
		setOptionValueId(ovId);
		setOptionValueName(ovName);
		setOptionNumber(optionNumber);
	}
	
	public int getProductOptionType() {
		return productOptionType;
	}

	public void setProductOptionType(int productOptionType) {
		this.productOptionType = productOptionType;
	}



	public String getOptionValueName() {
		return optionValueName;
	}



	public void setOptionValueName(String optionValueName) {
		this.optionValueName = optionValueName;
	}

	private int productOptionType=-1;
	private String productOptionName="";
	private int optionValueId=-1;
	private String optionValueName="";
	private int optionNumber=-1;


	public int getOptionNumber() {
		return optionNumber;
	}



	public void setOptionNumber(int optionNumber) {
		this.optionNumber = optionNumber;
	}



	public String getProductOptionName() {
		return productOptionName;
	}



	public void setProductOptionName(String productOptionName) {
		this.productOptionName = productOptionName;
	}



	public int getOptionValueId() {
		return optionValueId;
	}



	public void setOptionValueId(int optionValueId) {
		this.optionValueId = optionValueId;
	}
}

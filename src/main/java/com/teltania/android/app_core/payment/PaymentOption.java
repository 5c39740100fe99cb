/*
 * Holds one price choice (a string key, a numeric id, a price in cents and a selected flag) plus a
 * display label that the constructor builds from the price in whole yuan.
 */
package com.teltania.android.app_core.payment;

public class PaymentOption {
	String name = "";
	int id = 0;
	int priceCents = 0;
	boolean selected = false;
	String label = "";
	
	public PaymentOption(String name, int id, int priceCents, boolean selected)
	{
		this.name = name;
		this.id = id;
		this.priceCents = priceCents;
		this.selected = selected;
		
		// Whole-yuan price comes from integer division, so 1999 cents gives 19 and the label reads
		// 售价:19元.
		setLabel("售价" + ":" + this.getPriceYuan() + "元");
	}


	public String getName() {
		return label;
	}
	
	public String getId()
	{
		return name;
	}

	public void setId(String productId)
	{
		this.name = productId;
	}

	public int getPriceCents() {
		return id;
	}
	
	public int getPriceCentsRaw()
	{
		return priceCents;
	}
	
	public int getPriceYuan()
	{
		return this.priceCents/100;
	}
	
	public boolean isSelected()
	{
		return selected;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}

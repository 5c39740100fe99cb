/*
 * Plain holder for a count, a list of order numbers and a timestamp.
 */
package com.teltania.android.app_core.payment;

import java.util.ArrayList;

public class PaymentSummary {
	public int count;
	public ArrayList<String> orderNos;
	public long timestamp;
}

/*
 * Keeps purchase orders in the local table T_OFFLINE_PURCHASE_ORDER, identified by their order
 * number. orderToValues and orderFromCursor map the same set of columns in both directions, and
 * the small column helpers look each column up by name. saveOrder inserts or updates by ORDER_NO,
 * while updateOrderStatus changes only the status. Every public method holds the shared AppContext
 * lock.
 */
package com.teltania.android.app_core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.payment.PurchaseOrder;

import java.util.ArrayList;

public class PurchaseOrderDao {

	/**
	 * Maps every order field onto its column except the local ID, which SQLite assigns on insert
	 * and listOrders sorts on. SERVER_ORDER_ID holds the order's own id.
	 */
	protected static ContentValues orderToValues(PurchaseOrder order) {
		ContentValues values = new ContentValues();
		values.put("SERVER_ORDER_ID", order.getId());
		values.put("ORDER_NO", order.getOrderNo());

		values.put("SELLER_USER_ID", order.getSellerUserId());
		values.put("SELLER_USER_NICK", order.getSellerNick());
		values.put("SELLER_USER_AVATAR", order.getSellerAvatar());
		values.put("SELLER_USER_AVATAR_URL", order.getSellerAvatarUrl());
		values.put("SELLER_REVIEW_SCORE", order.getSellerReviewScore());
		values.put("SELLER_REVIEW_COMMENT", order.getSellerReviewComment());

		values.put("BUYER_USER_ID", order.getBuyerUserId());
		values.put("BUYER_USER_NICK", order.getBuyerNick());
		values.put("BUYER_USER_AVATAR", order.getBuyerAvatar());
		values.put("BUYER_USER_AVATAR_URL", order.getBuyerAvatarUrl());
		values.put("BUYER_REVIEW_SCORE", order.getBuyerReviewScore());
		values.put("BUYER_REVIEW_COMMENT", order.getBuyerReviewComment());

		values.put("POST_ID", order.getPostId());
		values.put("TITLE", order.getTitle());
		values.put("DESCRIPTION", order.getDescription());
		
		values.put("STATUS", order.getStatus());
		values.put("FEE", order.getFee());

		values.put("TIMESTAMP", order.getTimestamp());

		return values;
	}
	/**
	 * Looks the column up by name on each call; getColumnIndex returns -1 when the result set has
	 * no such column.
	 */
	protected static int getIntColumn(Cursor cursor, String colName) {
		int field_id = cursor.getColumnIndex(colName);
		return cursor.getInt(field_id);
	}
	protected static long getLongColumn(Cursor cursor, String colName) {
		int field_id = cursor.getColumnIndex(colName);
		return cursor.getLong(field_id);
	}
	protected static String getStringColumn(Cursor cursor, String colName) {
		int field = cursor.getColumnIndex(colName);
		return cursor.getString(field);
	}
	/**
	 * ORDER_NO is passed as a bound argument rather than placed in the SQL text. Returns the first
	 * matching order, or null.
	 */
	public static PurchaseOrder findOrderByNo(String orderNo) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(1);
			StringBuilder query = new StringBuilder();

			query.append("SELECT * FROM T_OFFLINE_PURCHASE_ORDER ");
			query.append(" WHERE ORDER_NO = ?");

			PurchaseOrder order = null;
			Cursor cursor = database.rawQuery(query.toString(), new String[] {orderNo});

			cursor.moveToFirst();

			if (!cursor.isAfterLast()) {
				order = orderFromCursor(cursor);

			}
			cursor.close();
			return order;
		}
	}
	/**
	 * Reads back every column that orderToValues writes: review scores, status and fee as ints,
	 * and the timestamp as a long.
	 */
	protected static PurchaseOrder orderFromCursor(Cursor cursor) {
		PurchaseOrder order = new PurchaseOrder();
		
		order.setId(getIntColumn(cursor, "SERVER_ORDER_ID"));
		order.setOrderNo( getStringColumn(cursor, "ORDER_NO"));
		order.setSellerUserId(getIntColumn(cursor, "SELLER_USER_ID"));
		order.setSellerNick(getStringColumn(cursor, "SELLER_USER_NICK"));
		order.setSellerAvatar(getStringColumn(cursor, "SELLER_USER_AVATAR"));
		order.setSellerAvatarUrl(getStringColumn(cursor, "SELLER_USER_AVATAR_URL"));
		order.setSellerReviewScore(getIntColumn(cursor, "SELLER_REVIEW_SCORE"));
		order.setSellerReviewComment( getStringColumn(cursor, "SELLER_REVIEW_COMMENT"));
		
		order.setBuyerUserId(getIntColumn(cursor, "BUYER_USER_ID"));
		order.setBuyerNick(getStringColumn(cursor, "BUYER_USER_NICK"));
		order.setBuyerAvatar(getStringColumn(cursor, "BUYER_USER_AVATAR"));
		order.setBuyerAvatarUrl(getStringColumn(cursor, "BUYER_USER_AVATAR_URL"));
		order.setBuyerReviewScore(getIntColumn(cursor, "BUYER_REVIEW_SCORE"));
		order.setBuyerReviewComment( getStringColumn(cursor, "BUYER_REVIEW_COMMENT"));
		
		order.setPostId(getIntColumn(cursor, "POST_ID"));
		order.setTitle( getStringColumn(cursor, "TITLE"));
		order.setDescription( getStringColumn(cursor, "DESCRIPTION"));
		
		order.setStatus(getIntColumn(cursor, "STATUS"));
		order.setFee(getIntColumn(cursor, "FEE"));
		
		
		order.setTimestamp(getLongColumn(cursor, "TIMESTAMP"));
		

		return order;
	}
	/**
	 * Returns orders where userId is either the seller or the buyer. A positive anotherUserId
	 * requires the other party to be that user, and a positive postId limits results to that post.
	 * In SQLite, LIMIT a,b means offset a then count b, so page is a row offset: page 20 with
	 * pageSize 10 returns the 21st to 30th newest orders by local ID.
	 */
	public static ArrayList<PurchaseOrder> listOrders(int userId, int anotherUserId, int postId, int page, int pageSize) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(1);

			StringBuilder query = new StringBuilder();

			query.append("SELECT * FROM T_OFFLINE_PURCHASE_ORDER ");
			query.append(" WHERE ");
			query.append("(");
			query.append("(SELLER_USER_ID = ");
			query.append( Integer.toString(userId));
			if (anotherUserId > 0) {
				query.append(" AND BUYER_USER_ID = ");
				query.append( Integer.toString(anotherUserId));
			}
			query.append(")");
			query.append(" OR (BUYER_USER_ID =  ");
			query.append( Integer.toString(userId));
			if (anotherUserId > 0) {
				query.append(" AND SELLER_USER_ID =  ");
				query.append( Integer.toString(anotherUserId));
			}
			query.append(")) ");
			if (postId>0) {
				query.append(" AND POST_ID = ");
				query.append( Integer.toString(postId));
			}
			query.append(" ORDER BY ID DESC");
			query.append(" LIMIT " + page + ","+pageSize);
			Cursor cursor = database.rawQuery(query.toString(), null);

			cursor.moveToFirst();
			ArrayList<PurchaseOrder> orderList = new ArrayList<PurchaseOrder>();

			while (!cursor.isAfterLast()) {
				PurchaseOrder order = orderFromCursor(cursor);
				orderList.add(order);
				cursor.moveToNext();
			}
			cursor.close();

			return orderList;
		}
	}
	/**
	 * Inserts or updates by ORDER_NO inside one transaction. An existing row gets only its status
	 * and both reviews updated, keeping the rest as first stored; when the update reports zero
	 * rows, the whole order is inserted. Example: saving the same order number twice leaves one
	 * row whose status and reviews come from the second call.
	 */
	public static void saveOrder(PurchaseOrder order) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(0);
			
			database.beginTransaction();
			
			ContentValues values = new ContentValues();
			
			values.put("STATUS", order.getStatus());
			values.put("BUYER_REVIEW_SCORE", order.getBuyerReviewScore());
			values.put("BUYER_REVIEW_COMMENT", order.getBuyerReviewComment());
			values.put("SELLER_REVIEW_SCORE", order.getSellerReviewScore());
			values.put("SELLER_REVIEW_COMMENT", order.getSellerReviewComment());
			
			int n = database.update("T_OFFLINE_PURCHASE_ORDER", values, "ORDER_NO=?", new String[] {order.getOrderNo()});
			
			// no existing row for this order number: insert the full order
			if (n <= 0) {
				values = orderToValues(order);
				database.insert("T_OFFLINE_PURCHASE_ORDER", null, values);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		}
		
	}
	/**
	 * Changes only STATUS for the given order number; nothing is inserted when no row matches.
	 */
	public static void updateOrderStatus(String orderNo, int orderStatus) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(0);
			
			ContentValues values = new ContentValues();
			
			values.put("STATUS", orderStatus);
			
			database.update("T_OFFLINE_PURCHASE_ORDER", values, "ORDER_NO=?", new String[] {orderNo});
		}
		
	}
}

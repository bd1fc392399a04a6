/*
 * Reads and writes invoice records in one SQLite table, rec_table, through the database handle
 * obtained once in the constructor. Most updates, deletes and lookups identify a record by its
 * invoice number together with its period, while a few match the invoice number alone. Each query
 * that returns items turns its rows into Item objects through cursorToItem, which reads columns by
 * position, so every such query must return the table's full column set in table order. The
 * per-seller and per-date statistics first collapse rows to one per invoice number, so a repeated
 * invoice number counts once. The batch writers wrap their statements in a single transaction.
 */
package app.invoice.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.feature.RecordDbHelper;
import app.invoice.DateValue;
import app.invoice.SellerStat;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.bean.Item;

public class InvoiceDao {
	public final String[] presetNames = { "鮪魚飯糰", "爪哇咖哩飯", "佛蒙特咖哩飯", "珍飽涼麵",
			"日式煎餃", "美式熱咖啡", "勁辣雞腿堡", "烏龍麵", "紅燒牛肉燴飯", "經典拿鐵咖啡",
			"冰釀綠茶","鐵道便當"};
	public final String[] storeNames={"7-ELEVEN","全家","萊爾富","全聯"};
	/**
	 * Shared handle from RecordDbHelper; every method here uses it directly and none of them opens
	 * or closes it.
	 */
	public SQLiteDatabase db;
	
	public InvoiceDao(Context context) {
		db = RecordDbHelper.getDatabase(context);
	}

	/**
	 * Writes the carrier type and the second carrier id to the row keyed by the item's invoice
	 * number and period; nothing is returned, so a caller cannot tell whether a row matched.
	 */
	public void updateCarrier(Item item) {
		ContentValues values = new ContentValues();
		values.put("i_rev5", item.getCarrierType());
		values.put("i_rev4", item.getCarrierId2());

		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { item.getInvoice(), item.getPeriod() };
		db.update("rec_table", values, where, whereArgs);
	}

	/**
	 * Returns true when at least one uncategorized row of this seller ban received the category,
	 * and false both when the seller has no rows and when all of its rows already have a category.
	 */
	public boolean updateSellerCategory(String sellerBan, int category) {
		// 要避免更新到已經設定過品類的發票喔！
		ContentValues values = new ContentValues();
		values.put("i_ext7", category);

		String where = "i_rev2=? and i_ext7 is null";
		String[] whereArgs = { sellerBan };
		int rows = db.update("rec_table", values, where, whereArgs);
		return rows > 0;
	}

	/**
	 * Overwrites the editable fields of the row matching the item's invoice number and period;
	 * type, creation time, carrier and donate columns keep their stored values. Returns true if a
	 * row matched.
	 */
	public boolean updateItem(Item item) {
		ContentValues values = new ContentValues();
		values.put("i_money", item.getMoney());
		values.put("i_date", item.getDate());
		values.put("i_remark", item.getRemark());
		values.put("i_random_no", item.getRandom_num());
		values.put("i_einvoice_json", item.getJson_string());
		values.put("i_seller_name", item.getSellerName());
		values.put("i_rev2", item.getSellerBan());
		values.put("i_rev3", item.getRaw());
		values.put("i_rev1", item.getPoint());
		values.put("i_ext6", item.getIsNew());
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { item.getInvoice(), item.getPeriod() };
		int rows = db.update("rec_table", values, where, whereArgs);
		return rows > 0;
		
	}
	/**
	 * Replaces only the JSON and raw text columns of the keyed row, leaving every other field as
	 * stored.
	 */
	public boolean updateRawData(Item item) {
		ContentValues values = new ContentValues();
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { item.getInvoice(), item.getPeriod() };
		values.put("i_einvoice_json", item.getJson_string());
		values.put("i_rev3", item.getRaw());
		int rows = db.update("rec_table", values, where, whereArgs);
		return rows > 0;
	}
	/**
	 * Writes only the point column, taking both the key and the value from the item.
	 */
	public boolean updatePoint(Item item) {
		ContentValues values = new ContentValues();
		values.put("i_rev1", item.getPoint());
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { item.getInvoice(), item.getPeriod() };
		int rows = db.update("rec_table", values, where, whereArgs);
		return rows > 0;
	}
	/**
	 * With a null where clause the update touches every row, resetting the new flag that
	 * insertIfAbsent and insertAll set to "1"; it returns true whenever the table holds any row.
	 */
	public boolean clearNewFlags(){
		ContentValues values = new ContentValues();
		values.put("i_ext6", "0");
		String where = null;
		int rows = db.update("rec_table", values, where, null);
		return rows > 0;
	}
	/**
	 * Same keyed JSON update as updateRawData, but the key and the JSON come in as plain strings
	 * and the raw column is left alone.
	 */
	public boolean updateJson(String invoiceNo, String period,
			String json_string) {
		ContentValues values = new ContentValues();
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { invoiceNo, period };
		values.put("i_einvoice_json", json_string);
		int rows = db.update("rec_table", values, where, whereArgs);
		return rows > 0;
	}

	/**
	 * Moves a record to another period by rewriting part of its key; from then on the record must
	 * be addressed with newPeriod, and the old key no longer finds it.
	 */
	public boolean updatePeriod(String invoiceNo, String oldPeriod,
			String newPeriod) {
		ContentValues values = new ContentValues();
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { invoiceNo, oldPeriod };
		values.put("i_inv_period", newPeriod);
		int rows = db.update("rec_table", values, where, whereArgs);
		return rows > 0;
	}
	public boolean updatePointByInvoice(String invoiceNo, String period,
			String point) {
		ContentValues values = new ContentValues();
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { invoiceNo, period };
		values.put("i_rev1", point);
		int rows = db.update("rec_table", values, where, whereArgs);
		return rows > 0;
	}
	/**
	 * An empty point string leaves the stored point unchanged, while the seller name is written in
	 * every case.
	 */
	public boolean updateSellerAndPoint(String invoiceNo, String period,
			String sellerName, String point) {
		ContentValues values = new ContentValues();
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { invoiceNo, period };
		values.put("i_seller_name", sellerName);
		if (!point.isEmpty()) {
			values.put("i_rev1", point);
		}
		int rows = db.update("rec_table", values, where, whereArgs);
		return rows > 0;
	}
	/**
	 * Matches on invoice number alone, so the rows carrying this number in every period receive
	 * the category.
	 */
	public boolean updateCategoryByInvoice(String invoiceNo, int category) {
		ContentValues values = new ContentValues();
		values.put("i_ext7", category);
		String where = "i_invoice=? ";
		String[] whereArgs = { invoiceNo };
		int rows = db.update("rec_table", values, where, whereArgs);
		return rows > 0;
	}
	public boolean updateType(Item item, String type) {
		ContentValues values = new ContentValues();
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { item.getInvoice(), item.getPeriod() };
		values.put("i_type", type);
		int rows = db.update("rec_table", values, where, whereArgs);
		return rows > 0;
	}

	/**
	 * Deletes only the row with this invoice number and period, and returns true if one was
	 * removed.
	 */
	public boolean deleteInvoice(String invoiceNo, String period) {
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { invoiceNo, period };
		int rows = db.delete("rec_table", where, whereArgs);
		return rows > 0;
	}

	/**
	 * Deletes every row with this invoice number, whatever its period.
	 */
	public boolean deleteByInvoiceNo(String invoiceNo) {
		String where = "i_invoice=?";
		String[] whereArgs = { invoiceNo };
		int rows = db.delete("rec_table", where, whereArgs);
		return rows > 0;
	}

	/**
	 * Lists the period's rows whose donate mark is "0" and whose random number is "0000"; the
	 * GROUP BY keeps one row per invoice number, and the ordering is by type and then date, both
	 * descending.
	 */
	public List<Item> findUnassignedByPeriod(String currentPeriod) {
		List<Item> list = new ArrayList<Item>();
		String where = "i_inv_period=? and i_rev6=? and i_random_no=?";
		String[] whereArgs = { currentPeriod, "0", "0000" };
		Cursor cursor = db.query("rec_table", null, where, whereArgs,
				"i_invoice", null, "i_type DESC, i_date DESC", null);
		Item item = null;
		while (cursor.moveToNext()) {
			item = cursorToItem(cursor);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/**
	 * Sums amounts per category for dates that begin with either prefix; each prefix gets a
	 * trailing % so LIKE treats it as a leading substring, for example "abc" becomes "abc%".
	 */
	public ArrayList<ItemCategory> listCategoryStats(String prev_period,
			String first_period) {
		ArrayList<ItemCategory> list = new ArrayList<ItemCategory>();
		ItemCategory tmp;
		// 品類為 0 的發票歸入品類 6
		String sql = "select sum(i_money),"
				+ "case when i_ext7='0' then '6' "
				+ "else i_ext7 end as cate from rec_table"
				+ " where i_date like ? or i_date like ?"
				+ " group by cate";
		String[] args = { prev_period + "%", first_period + "%" };

		Cursor cursor = db.rawQuery(sql, args);

		while (cursor.moveToNext()) {
			// Column 1 is the category and column 0 is the summed amount, and they are passed to
			// ItemCategory in that order.
			tmp = new ItemCategory(cursor.getInt(1), cursor.getInt(0));
			list.add(tmp);
		}
		cursor.close();
		return list;
	}

	/**
	 * When orderType is true, sellers are ranked by invoice count and then by amount; when it is
	 * false, amount comes first and count breaks ties.
	 */
	public List<SellerStat> listSellerStats(String prev_prefix,
			String first_prefix, boolean orderType) {
		List<SellerStat> list = new ArrayList<SellerStat>();
		SellerStat stat;
		String order = orderType ? "COUNT(*) DESC, sum(i_money) DESC "
				: "sum(i_money) DESC, COUNT(*) DESC ";

		// The inner query keeps one row per invoice number, so an invoice stored in several
		// periods is counted and summed only once for its seller.
		String dailyDistinctInvoice = "(SELECT + i_invoice, i_date, i_money,i_seller_name FROM rec_table "
				+ "GROUP BY i_invoice) AS a";
		String sql = "SELECT i_seller_name, COUNT(*), sum(i_money) FROM "
				+ dailyDistinctInvoice + " WHERE i_date LIKE ? OR i_date LIKE ?"
				+ " GROUP BY i_seller_name ORDER BY " + order;
		String[] args = { prev_prefix + "%", first_prefix + "%" };
		Cursor cursor = null;
		try {
			// A failed query is swallowed and leaves cursor null, so the method then returns an
			// empty list.
			cursor = db.rawQuery(sql, args);
		} catch (SQLException e) {
		}
		if (cursor != null) {
			while (cursor.moveToNext()) {
				stat = new SellerStat();
				stat.name = cursor.getString(0);
				// The columns are the seller name, its invoice count and its total amount.
				stat.count = cursor.getInt(1);
				stat.amount = cursor.getInt(2);
				list.add(stat);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Never returns null: when nothing matches, the result is a fresh empty Item, so callers have
	 * to check its fields rather than test for null.
	 */
	public Item findByInvoice(String invoiceNo, String period) {
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { invoiceNo, period };
		Cursor cursor = db.query("rec_table", null, where, whereArgs, null,
				null, null, null);
		Item item = new Item();
		if (cursor.moveToNext()) {
			item = cursorToItem(cursor);
		}
		cursor.close();
		return item;
	}

	/**
	 * Lists the period's rows for one carrier type and one second carrier id, with one row per
	 * invoice number and the same ordering as findUnassignedByPeriod.
	 */
	public List<Item> listByPeriodAndCarrier(String period,
			String carrier_type, String carrier_id2) {
		List<Item> list = new ArrayList<Item>();
		String where = "i_inv_period=? and i_rev5=? and i_rev4=?";
		String[] whereArgs = { period, carrier_type, carrier_id2 };
		Cursor cursor = db.query("rec_table", null, where, whereArgs,
				"i_invoice", null, "i_type DESC, i_date DESC", null);
		while (cursor.moveToNext()) {
			Item item = cursorToItem(cursor);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/**
	 * The category id is written into the SQL text as a number, while the two date prefixes are
	 * bound arguments; rows come back oldest date first.
	 */
	public ArrayList<Item> listByCategory(String prev_period,
			String first_period, int category_id) {
		ArrayList<Item> list = new ArrayList<Item>();
		Item item;

		String sql = "SELECT * FROM rec_table WHERE ( i_date LIKE ? OR i_date LIKE ? ) AND i_ext7="
				+ category_id
				+ " ORDER BY i_date";
		String[] args = { prev_period + "%", first_period + "%" };
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			item = cursorToItem(cursor);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/**
	 * Exact match on the date with no grouping, so a record stored under several periods appears
	 * once for each period.
	 */
	public List<Item> listByDate(String date) {
		List<Item> list = new ArrayList<Item>();
		String where = "i_date=?";
		String[] whereArgs = { date };
		Cursor cursor = db.query("rec_table", null, where, whereArgs, null,
				null, null, null);
		while (cursor.moveToNext()) {
			Item item = cursorToItem(cursor);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/**
	 * Ordering puts the donate mark first, ascending, then type and date descending, with one row
	 * per invoice number.
	 */
	public List<Item> listByPeriodRaw(String period) {
		List<Item> list = new ArrayList<Item>();
		String where = "i_inv_period=?";
		String[] whereArgs = { String.valueOf(period) };

		Cursor cursor = db.query("rec_table", null, where, whereArgs,
				"i_invoice", null,
				"i_rev6 ASC, i_type DESC, i_date DESC", null);
		while (cursor.moveToNext()) {
			Item item = cursorToItem(cursor);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/**
	 * Limits the period's rows to donate mark "0", with one row per invoice number.
	 */
	public List<Item> listNonDonatedByPeriod(String period) {
		List<Item> list = new ArrayList<Item>();
		String where = "i_inv_period=? and i_rev6=?";
		String[] whereArgs = { period, "0" };
		Cursor cursor = db.query("rec_table", null, where, whereArgs,
				"i_invoice", null, "i_type DESC, i_date DESC", null);

		while (cursor.moveToNext()) {
			Item item = cursorToItem(cursor);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/**
	 * Both date prefixes get a trailing % and are combined with an exact seller-name match; rows
	 * come back oldest first.
	 */
	public List<Item> listBySellerAndDate(String prev_period,
			String first_period, String seller_name) {
		ArrayList<Item> list = new ArrayList<Item>();
		Item item;

		String sql = "SELECT * FROM rec_table WHERE ( i_date LIKE ? OR i_date LIKE ? )"
				+ " AND i_seller_name=? ORDER BY i_date";
		String[] args = { prev_period + "%", first_period + "%", String.valueOf(seller_name) };
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			item = cursorToItem(cursor);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/* 尚未有商店名稱的發票 */
	public List<Item> listWithoutSeller() {
		// Only an empty name matches, so rows whose name is NULL are not returned, because = never
		// matches NULL in SQL.
		List<Item> list = new ArrayList<Item>();
		String where = "i_seller_name=?";
		String[] whereArgs = { "" };
		Cursor cursor = db.query("rec_table", null, where, whereArgs, null,
				null, null, null);
		while (cursor.moveToNext()) {
			Item item = cursorToItem(cursor);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/* 隨機碼為 0000 且載具類型未填寫的發票清單 */
	public List<Item> listUnclaimedBetween(String startDate, String endDate) {
		List<Item> list = new ArrayList<Item>();
		Cursor cursor = null;
		// BETWEEN includes both end dates and compares i_date as it is stored, and a carrier type
		// counts as missing whether it is NULL or empty.
		String sql = "SELECT * FROM rec_table WHERE i_random_no=?"
				+ " AND ( "
				+ "i_rev5 IS NULL"
				+ " or "
				+ "i_rev5=?"
				+ " ) and i_date BETWEEN ? and ?";
		String[] args = { "0000", "", startDate, endDate };
		try {
			// An SQLException is swallowed here, so a failing query yields an empty list instead
			// of an error.
			cursor = db.rawQuery(sql, args);
		} catch (SQLException e) {

		}
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Item item = cursorToItem(cursor);
				list.add(item);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Returns the period's rows whose type is "9" or "10", the same pair that resetTypeByPeriod
	 * sets back to "0"; there is no grouping, so every stored row appears.
	 */
	public List<Item> listByTypeAndPeriod(String current_period) {
		List<Item> list = new ArrayList<Item>();

		String where = "(i_type=? or i_type=?) and i_inv_period=?";
		
		String[] whereArgs = { "9", "10", current_period };
		
		Cursor cursor = db.query("rec_table", null, where, whereArgs,null, null, null, null);
		
		while (cursor.moveToNext()) {
			Item item = cursorToItem(cursor);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/* Return Date String, Count and Total */
	public List<DateValue> statsByDate(String invoicePeriod) {
		List<DateValue> list = new ArrayList<DateValue>();
		DateValue value;

		// Collapses rows to one per invoice number before counting and summing per date, so
		// duplicate invoice numbers do not inflate a day's figures.
		String dailyDistinctInvoice = "(SELECT i_invoice, i_date, i_money FROM rec_table GROUP BY i_invoice)"
				+ " AS a";
		String sql = "SELECT i_date, COUNT(*), sum(i_money) FROM " + dailyDistinctInvoice
				+ " WHERE i_date LIKE ? GROUP BY i_date ORDER BY i_date ASC";
		String[] args = { invoicePeriod + "%" };

		Cursor cursor = null;
		try {
			// A query error is swallowed, and the method then returns an empty list.
			cursor = db.rawQuery(sql, args);
		} catch (SQLException e) {
		}
		if (cursor != null) {
			while (cursor.moveToNext()) {
				value = new DateValue();
				value.dateText = cursor.getString(0);
				value.count = cursor.getInt(1);
				value.total = cursor.getInt(2);
				list.add(value);
			}
			cursor.close();
		}

		return list;
	}

	/**
	 * Returns every row in either period, newest date first, with no grouping by invoice number.
	 */
	public List<Item> listByPeriods(String prevPeriod, String candidatePeriod) {
		List<Item> list = new ArrayList<Item>();
		String where = "i_inv_period=? or i_inv_period=?";
		String[] whereArgs = { prevPeriod, candidatePeriod };
		Cursor cursor = db.query("rec_table", null, where, whereArgs, null,
				null, "i_date DESC", null);
		while (cursor.moveToNext()) {
			Item item = cursorToItem(cursor);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/**
	 * Maps a row by column position, so the cursor must carry every rec_table column in table
	 * order. Null seller ban and raw text become "", null carrier fields leave the Item's values
	 * unchanged, and a null donate mark becomes "0". A point of "20" on a row dated "d" is kept as
	 * "20", but a point equal to the date gives "-1".
	 */
	public Item cursorToItem(Cursor cursor) {
		Item item = new Item();
		item.setId(cursor.getLong(0));
		item.setMoney(cursor.getString(1));
		item.setDate(cursor.getString(2));
		item.setRemark(cursor.getString(6));
		item.setCreateTime(cursor.getString(8));
		item.setType(cursor.getString(9));
		item.setInvoice(cursor.getString(11));
		item.setRandom_num(cursor.getString(12));
		item.setIsNew(cursor.getInt(30));
		item.setCategory(cursor.getInt(31));
		if (cursor.getString(17) == null) {
			item.setSellerBan("");
		} else {
			item.setSellerBan(cursor.getString(17));
		}
		if (cursor.getString(18) == null) {
			item.setRaw("");
		} else {
			item.setRaw(cursor.getString(18));
		}
		item.setJson_string(cursor.getString(19));
		item.setSellerName(cursor.getString(14));
		item.setPeriod(cursor.getString(15));
		if(cursor.getString(20)!=null)item.setCarrierId2(cursor.getString(20));
		if(cursor.getString(21)!=null)item.setCarrierType(cursor.getString(21));
		if(cursor.getString(22)!=null)
			item.setDonateMark(cursor.getString(22));
		else
			item.setDonateMark("0");
		// 點數欄位為空或與日期相同時視為無點數
		if(cursor.getString(16)!=null&&!cursor.getString(16).equals(cursor.getString(2)))
			item.setPoint(cursor.getString(16));
		else item.setPoint("-1");
		
		return item;
	}

	/**
	 * Returns the distinct seller bans among rows that still lack a category, which are the same
	 * rows updateSellerCategory is able to change.
	 */
	public ArrayList<String> listSellerBans() {
		ArrayList<String> list = new ArrayList<String>();

		String sql = "SELECT i_rev2 FROM rec_table WHERE i_ext7 IS NULL"
				+ " GROUP BY i_rev2";
		Cursor cursor = db.rawQuery(sql, null);
		String sellerBan;
		while (cursor.moveToNext()) {
			sellerBan = cursor.getString(0);
			list.add(sellerBan);
		}
		cursor.close();
		return list;
	}

	/*
	 * 寫入本機資料庫，發票已存在時回傳 false
	 * */
	public boolean insertIfAbsent(Item item) {
		// Checks for an existing row with the same invoice number and period; the insert that
		// follows always sets the new flag i_ext6 to "1".
		if (existsItem(item)) return false;

		ContentValues values = new ContentValues();
		values.put("i_money", item.getMoney());
		values.put("i_date", item.getDate());
		values.put("i_create", item.getCreateTime());
		values.put("i_remark", item.getRemark());
		values.put("i_type", item.getType());
		values.put("i_invoice", item.getInvoice());
		values.put("i_random_no", item.getRandom_num());
		values.put("i_einvoice_json", item.getJson_string());
		values.put("i_seller_name", item.getSellerName());
		values.put("i_inv_period", item.getPeriod());
		values.put("i_rev2", item.getSellerBan());
		values.put("i_rev3", item.getRaw());
		values.put("i_rev1", item.getPoint());
		values.put("i_ext6", "1");
		values.put("i_rev4", item.getCarrierId2());
		values.put("i_rev5", item.getCarrierType());
		values.put("i_rev6", item.getDonateMark());
		// The row id returned by insert is written back into the item.
		long id = db.insert("rec_table", null, values);
		item.setId(id);
		return true;
	}

	/*
	 * 以 Transaction 寫入多筆發票
	 */
	public void insertAll(List<Item> items) {
		if (items.size() == 0)
			return;
		Item obj;
		db.beginTransaction();
		// Unlike insertIfAbsent, this loop makes no existence check and does not store row ids
		// back into the items.
		for (int i = 0; i < items.size(); i++) {
			obj = items.get(i);
			ContentValues values = new ContentValues();
			values.put("i_money", obj.getMoney());
			values.put("i_date", obj.getDate());
			values.put("i_create", obj.getCreateTime());
			values.put("i_remark", obj.getRemark());
			values.put("i_type", obj.getType());
			values.put("i_invoice", obj.getInvoice());
			values.put("i_random_no", obj.getRandom_num());
			values.put("i_einvoice_json", obj.getJson_string());
			values.put("i_seller_name", obj.getSellerName());
			values.put("i_inv_period", obj.getPeriod());
			values.put("i_rev2", obj.getSellerBan());
			values.put("i_rev3", obj.getRaw());
			values.put("i_rev1", obj.getPoint());
			values.put("i_ext6", "1");
			values.put("i_rev4", obj.getCarrierId2());
			values.put("i_rev5", obj.getCarrierType());
			values.put("i_rev6", obj.getDonateMark());
			long id = db.insert("rec_table", null, values);
		}
		// Marking the transaction successful before endTransaction commits all the inserts
		// together; without this call, endTransaction would roll every one of them back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * True when at least one row has this invoice number and period; only the two key columns are
	 * fetched.
	 */
	public boolean existsByKey(String invoiceNo, String period) {
		String[] columns = { "i_invoice", "i_inv_period" };
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { invoiceNo, period };

		Cursor cursor = db.query("rec_table", columns, where, whereArgs,
				null, null, null, null);
		boolean hasRecords = cursor.moveToFirst();
		cursor.close();
		return hasRecords;
	}

	/**
	 * Same check as existsByKey, but the key is taken from the item.
	 */
	public boolean existsItem(Item item) {
		String[] columns = { "i_invoice", "i_inv_period" };
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { item.getInvoice(), item.getPeriod() };

		Cursor cursor = db.query("rec_table", columns, where, whereArgs,
				null, null, null, null);
		boolean hasRecords = cursor.moveToFirst();
		cursor.close();
		return hasRecords;
	}

	/**
	 * Returns nothing, and rows of other types or other periods are left untouched.
	 */
	public void resetTypeByPeriod(String invoPeriod) {
		ContentValues values = new ContentValues();
		String where = "i_inv_period=? and (i_type =? or i_type=?)";
		String[] whereArgs = { invoPeriod, "9","10" };
		values.put("i_type", "0");
		int rows = db.update("rec_table", values, where, whereArgs);
	}

	/**
	 * Writes each item's type to its row keyed by invoice number and period, all within one
	 * transaction; an item with no matching row changes nothing and the loop moves on.
	 */
	public void updateTypes(List<Item> items) {
		if (items.size() == 0)
			return;
		db.beginTransaction();
		ContentValues values;
		String where, invo, period, type;
		String[] whereArgs;
		int rows;
		for (int i = 0; i < items.size(); i++) {
			values = new ContentValues();
			invo = items.get(i).getInvoice();
			period = items.get(i).getPeriod();
			type = items.get(i).getType();
			where = "i_invoice=? and i_inv_period=?";
			whereArgs = new String[] { invo, period };
			values.put("i_type", type);
			rows = db.update("rec_table", values, where, whereArgs);
			if (rows <= 0) {
				String msg = i + "th " + "Error";
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Writes the item's donate mark to the row keyed by its invoice number and period, without
	 * reporting whether a row matched.
	 */
	public void updateDonateMark(Item item) {
		ContentValues values = new ContentValues();
		values.put("i_rev6", item.getDonateMark());
		String where = "i_invoice=? and i_inv_period=?";
		String[] whereArgs = { item.getInvoice(), item.getPeriod() };
		int rows = db.update("rec_table", values, where, whereArgs);
	}
}

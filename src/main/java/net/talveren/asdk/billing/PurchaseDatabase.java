package net.talveren.asdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The market's receipts (signed data and signature) and their orders (order id, product, name,
 * state shown to the user, purchase time). A receipt stays uncompleted until the server took it.
 * Callers synchronize on this class.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "gree_purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String JSON_TABLE = "receipts";
    private static final String ORDER_TABLE = "orders";

    private final DatabaseHelper mHelper;
    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mHelper = new DatabaseHelper(context);
        mDb = mHelper.getWritableDatabase();
    }

    /** Returns the receipt's row id. */
    public long insertJSON(String signedData, String signature) {
        ContentValues values = new ContentValues();
        values.put("signed_data", signedData);
        values.put("signature", signature);
        values.put("completed", 0);
        return mDb.insert(JSON_TABLE, null, values);
    }

    /** An order the market notifies again replaces the stored one. */
    public void insertOrder(String orderId, String productId, String name, String state, long purchaseTime,
            long jsonId) {
        ContentValues values = new ContentValues();
        values.put("order_id", orderId);
        values.put("product_id", productId);
        values.put("name", name);
        values.put("state", state);
        values.put("purchase_time", purchaseTime);
        values.put("json_id", jsonId);
        mDb.replace(ORDER_TABLE, null, values);
    }

    /** The receipts the server has not taken yet, oldest first; null when there are none. */
    public List<ReceiptData> getUncompletedReceipt() {
        Cursor cursor = mDb.query(JSON_TABLE, new String[] {"signed_data", "signature"}, "completed = ?",
                new String[] {"0"}, null, null, "_id");
        List<ReceiptData> receipts = new ArrayList<ReceiptData>();
        try {
            while (cursor.moveToNext()) {
                receipts.add(new ReceiptData(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return receipts.isEmpty() ? null : receipts;
    }

    /** Marks the receipts with this signed data completed. */
    public void completeReceipt(String signedData) {
        ContentValues values = new ContentValues();
        values.put("completed", 1);
        mDb.update(JSON_TABLE, values, "signed_data = ?", new String[] {signedData});
    }

    public void close() {
        mHelper.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + JSON_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " signed_data TEXT, signature TEXT, completed INTEGER)");
            db.execSQL("CREATE TABLE " + ORDER_TABLE + " (order_id TEXT PRIMARY KEY, product_id TEXT,"
                    + " name TEXT, state TEXT, purchase_time INTEGER, json_id INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + JSON_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + ORDER_TABLE);
            onCreate(db);
        }
    }
}

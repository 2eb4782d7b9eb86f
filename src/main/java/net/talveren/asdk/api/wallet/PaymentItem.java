/*
 * Holds one item's identity, price, quantity and optional shop, display and time fields, and
 * converts it to and from JSON. toJSONObject and fromJsonObject share key names, including the
 * camel-case imageUrl among snake-case keys, so both must change together. fromJsonArrayString
 * unwraps a payment_items array, one element at a time.
 */
package net.talveren.asdk.api.wallet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentItem {
    String mShopItemId;
    String mItemId;
    String mItemName;
    double mUnitPrice;
    int mQuantity;
    String mImageUrl;
    String mDescription;

    String mStartTime;
    String mEndTime;
    String mLastUpdated;

    public PaymentItem(String itemId, String itemName, double unitPrice, int quantity) {
        mItemId = itemId;
        mItemName = itemName;
        mUnitPrice = unitPrice;
        mQuantity = quantity;
    }

    /**
     * Copies every field of item except quantity, which is replaced. A copy of a 3-unit item made
     * with quantity 1 keeps its price and times but reports 1. item must not be null, since its
     * fields are read directly.
     */
    public PaymentItem(PaymentItem item, int quantity) {
        this(item.mItemId, item.mItemName, item.mUnitPrice, quantity);
        mShopItemId = item.mShopItemId;
        mImageUrl = item.mImageUrl;
        mDescription = item.mDescription;
        mStartTime = item.mStartTime;
        mEndTime = item.mEndTime;
        mLastUpdated = item.mLastUpdated;
    }

    public String getShopItemId() {
        return mShopItemId;
    }

    public void setImageUrl(String url) {
        mImageUrl = url;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getItemName() {
        return mItemName;
    }
	
	public double getUnitPrice() {
		return mUnitPrice;
	}

    public int getQuantity() {
        return mQuantity;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getDescription() {
        return mDescription;
    }
	
	public String getStartTime() {
	    return mStartTime;
	}
	
	public String getEndTime() {
	    return mEndTime;
	}
	
	public String getLastUpdated() {
	    return mLastUpdated;
	}

    JSONObject toJSONObject() throws JSONException {
        JSONObject itemJsonObj = new JSONObject();
        if(mShopItemId != null) {
            itemJsonObj.put("shop_item_id", mShopItemId);
        }
        // The required keys are put even when null. org.json's put removes the key for a null
        // value, so a null id is simply omitted.
        itemJsonObj.put("item_id", mItemId);
        itemJsonObj.put("item_name", mItemName);
        // org.json throws JSONException here if the price is NaN or infinite.
        itemJsonObj.put("unit_price", mUnitPrice);
        itemJsonObj.put("quantity", mQuantity);
        if(mImageUrl != null) {
            itemJsonObj.put("imageUrl", mImageUrl);
        }    
        if(mDescription != null) {
            itemJsonObj.put("description", mDescription);
        }    
        if(mStartTime != null) {
            itemJsonObj.put("start_time", mStartTime);
        }
        if(mEndTime != null) {
            itemJsonObj.put("end_time", mEndTime);
        }
        if(mLastUpdated != null) {
            itemJsonObj.put("last_updated", mLastUpdated);
        }                
        return itemJsonObj;
    }
    
    static PaymentItem fromJsonObject(JSONObject jsonObj) throws JSONException{
    	if(jsonObj == null){
    		throw new JSONException("parameter is null.");
    	}
        // A missing unit_price or quantity falls back to 0 rather than failing, giving a
        // zero-priced, zero-quantity item.
        PaymentItem item = new PaymentItem(jsonObj.optString("item_id", null), jsonObj.optString("item_name", null), jsonObj.optDouble("unit_price", 0), jsonObj.optInt("quantity", 0));
        item.mShopItemId = jsonObj.optString("shop_item_id", null); 
        item.mImageUrl   = jsonObj.optString("imageUrl", null);
        item.mDescription = jsonObj.optString("description", null);
        item.mStartTime = jsonObj.optString("start_time", null);
        item.mEndTime = jsonObj.optString("end_time", null);
        item.mLastUpdated = jsonObj.optString("last_updated", null);
        return item;
    }
    
    /**
     * Returns null, not an empty array, when payment_items is absent or not an array. An empty
     * JSON array gives a zero-length result.
     */
    static PaymentItem[] fromJsonArrayString(String itemsJson) throws JSONException{
    	if(itemsJson == null){
    		throw new JSONException("parameter is null.");
    	}
    	JSONObject jsonObj = new JSONObject(itemsJson);
    	JSONArray itemsArray = jsonObj.optJSONArray("payment_items");
    	PaymentItem[] items = null;
    	
    	if(itemsArray != null){
    		items = new PaymentItem[itemsArray.length()];
    		for(int i=0; i<itemsArray.length(); i++){
    			// A non-object element makes optJSONObject return null, which fromJsonObject
    			// rejects with a JSONException, ending the whole parse.
    			items[i] = PaymentItem.fromJsonObject(itemsArray.optJSONObject(i));
    		}
    	}
    	return items;
    }
}

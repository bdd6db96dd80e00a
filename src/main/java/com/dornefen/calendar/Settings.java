/*
 * Keeps app-wide display settings and the premium status in static fields that load fills from the
 * default shared preferences on its first call only. It builds date and time formatters from
 * stored patterns, falling back to resource defaults when a pattern is invalid. The premium flag
 * comes either from a stored hash matching this device's key or from an asynchronous billing
 * inventory query. A purchase started with startBilling finishes in mPurchaseFinishedListener,
 * which persists the key through setPremium. load must run before any billing call or getKey,
 * since it creates mHelper and sets mContext.
 */
package com.dornefen.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.dornefen.calendar.util.IabHelper;
import com.dornefen.calendar.util.IabResult;
import com.dornefen.calendar.util.Inventory;
import com.dornefen.calendar.util.Purchase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Settings {
    public static final String HOUR_FORMAT = "HH";
    public static final String HOUR12_FORMAT = "hh";
    public static final String MIN_FORMAT = "mm";
    public static final String EMPTY_STRING = "";
    
    public static String TAG = "Neat Calendar";
    public static SimpleDateFormat dayFormatter;
    public static SimpleDateFormat dayLongFormatter;
    public static SimpleDateFormat monthFormatter;
    public static SimpleDateFormat dateFormatter;
    /**
     * ARGB colours; the defaults are opaque white and white at alpha 0x60 (dim) and 0xa0 (grey).
     */
    public static int fontColor, fontColorDim, fontColorGrey;
    public static boolean showLocation;
    public static boolean showMonthView;
    public static DateFormat timeFormatter;
    
    private static String sHourFormat;
    private static String sHour12Format;
    private static String sMinFormat;
    private static String sDayFormat;
    private static String sDayLongFormat;
    private static String sMonthFormat;
    private static String sDateFormat;
    
    /**
     * Package-private clock formatters whose hour pattern depends on the system 24-hour setting at
     * load time.
     */
    static SimpleDateFormat clockHourFormatter;
    static SimpleDateFormat clockMinFormatter;
    
    /**
     * Once true, later load calls skip all reading, so preference changes made after the first
     * load are not picked up by load.
     */
    public static boolean isSettingsLoaded = false;
    
    /**
     * Last context given to load; getKey and setPremium use it, so neither works before load has
     * run.
     */
    private static Context mContext;
	
    /**
     * Set by startBilling so the purchase listener has an activity to show its dialogs on.
     */
    private static Activity activity;
	static final int RC_REQUEST = 10001;
	static IabHelper mHelper;
    public static boolean mIsPremium = false;
    static final String SKU_PREMIUM = "pro.version";
	static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
    /**
     * On a failed query mIsPremium is left unchanged; on success premium requires a purchase for
     * SKU_PREMIUM in the inventory, and is then persisted.
     */
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {    
            if (!result.isFailure()) {
                // does the user have the premium upgrade?
                Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
                mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
                if (mIsPremium) {
                	setPremium();
                }
            }
        }
        
	};
	
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, 
                Purchase purchase) {
			// Failures show a dialog and return before any SKU check, so mIsPremium stays as it
			// was.
			if (result.isFailure()) {
				alert("Error purchasing: " + result, activity);
				return;
			}      
			else if (!verifyDeveloperPayload(purchase)) {
				alert("Error purchasing. Authenticity verification failed.", activity);
				return;
			}

			// Only the premium SKU grants premium; another successful SKU is silently ignored.
			if (purchase.getSku().equals(SKU_PREMIUM)) {
		        alert("Thank you for purchasing Pro version!", activity);
		        mIsPremium = true;
		        setPremium();
			}
		}
    };
    
    // The developer payload is not checked; every purchase is accepted.
    static boolean verifyDeveloperPayload(Purchase purchase) {
        return true;
    }
    
    /**
     * The OK button has a null listener, so it only dismisses the dialog.
     */
    static void alert(String message, Context ctx) {
        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }
    
    
    /**
     * Every call refreshes mContext and returns the default preferences, even when the settings
     * are already loaded.
     */
    public static SharedPreferences load(Context context) {
        mContext = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!isSettingsLoaded) {
            fontColor = prefs.getInt("fontColor", Color.WHITE);
        	fontColorDim = prefs.getInt("fontColorDim", Color.argb(0x60, 0xff, 0xff, 0xff));
        	fontColorGrey = prefs.getInt("fontColorGrey", Color.argb(0xa0, 0xff, 0xff, 0xff));
            
            sHourFormat = prefs.getString("hourFormat", HOUR_FORMAT);
            sHour12Format = prefs.getString("hour12Format", HOUR12_FORMAT);
            sMinFormat = prefs.getString("minFormat", MIN_FORMAT);
            // Missing pattern keys default to locale-specific string resources; month and date
            // patterns are stored under the keys ending in 2.
            sDayFormat = prefs.getString("dayFormat", context.getString(R.string.day_format));
            sDayLongFormat = prefs.getString("dayLongFormat", context.getString(R.string.day_long_format));
            sMonthFormat = prefs.getString("monthFormat2", context.getString(R.string.month_format));
            sDateFormat = prefs.getString("dateFormat2", context.getString(R.string.date_format));
            
            // SimpleDateFormat throws on an invalid stored pattern; the catch swaps in the
            // resource default so a bad preference cannot break loading.
            try {
                dayFormatter = new SimpleDateFormat(sDayFormat, Locale.getDefault());
            } catch (Exception e) {
                dayFormatter = new SimpleDateFormat(context.getString(R.string.day_format), Locale.getDefault());
            }
            
            try {
                dayLongFormatter = new SimpleDateFormat(sDayLongFormat, Locale.getDefault());
            } catch (Exception e) {
                dayLongFormatter = new SimpleDateFormat(context.getString(R.string.day_long_format), Locale.getDefault());
            }
    
            try {
                // For example, at 13:05 a 24-hour device with the default pattern shows 13, while
                // a 12-hour device using hh shows 01.
                clockHourFormatter = new SimpleDateFormat((android.text.format.DateFormat.is24HourFormat(context) ? sHourFormat : sHour12Format), Locale.getDefault());
            } catch (Exception e) {
                clockHourFormatter = new SimpleDateFormat((android.text.format.DateFormat.is24HourFormat(context) ? HOUR_FORMAT : HOUR12_FORMAT), Locale.getDefault());
            }
            
            try {
                clockMinFormatter = new SimpleDateFormat(sMinFormat, Locale.getDefault());
            } catch (Exception e) {
                clockMinFormatter = new SimpleDateFormat(MIN_FORMAT, Locale.getDefault());
            }
            
            // Follows the system locale and 24-hour setting, not any stored pattern.
            timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
        
            try {
                dateFormatter = new SimpleDateFormat(sDateFormat, Locale.getDefault());
            } catch (Exception e) {
                dateFormatter = new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault());
            }
            
            try {
                monthFormatter = new SimpleDateFormat(sMonthFormat, Locale.getDefault());
            } catch (Exception e) {
                monthFormatter = new SimpleDateFormat(context.getString(R.string.month_format), Locale.getDefault());
            }
            
            showLocation = prefs.getBoolean("showEventLocation", true);
            showMonthView = prefs.getBoolean("showMonthView", false);
            
    		mHelper = new IabHelper(context, base64EncodedPublicKey);
    		mHelper.enableDebugLogging(false);

            isSettingsLoaded = true;
            
            // A stored value equal to getKey grants premium with no billing query; otherwise setup
            // runs asynchronously and the inventory is queried only if setup succeeds.
            checkPremium(prefs.getString("premium", ""));
            if (!mIsPremium) {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            	    public void onIabSetupFinished(IabResult result) {
            	        if (result.isSuccess()) {
	            	        try {
	            	        	mHelper.queryInventoryAsync(mGotInventoryListener);
	            	        } catch (Exception e) {
	            	        	// A query that throws is only logged, leaving mIsPremium false for
	            	        	// this session.
	            	        	e.printStackTrace();
	            	        }
            	        }
            	    }
            	});
            }

        }
        return prefs;
    }
    
    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or an
     * empty string if MD5 is unavailable.
     */
    public final static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops negative bytes sign-extending; byte 0x0A gives "a",
                // padded below to "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Combines this device's ANDROID_ID with fixed text and base64EncodedPublicKey, so the hash
     * differs per device and a premium value copied from another device won't match.
     */
    private static String getKey() {
        String android_id = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID); 
        // A null ID is replaced by base64EncodedPublicKey so the concatenation and hash still
        // succeed.
        if (android_id == null) {
        	android_id = base64EncodedPublicKey;
        }
        String s = android_id+"neatcalendar"+base64EncodedPublicKey;
        return md5(s);
    }
    
    private static void checkPremium(String p) {
        if (getKey().equals(p)) {
            mIsPremium = true;
        }
    }
    
    /**
     * commit writes synchronously, so the next first load finds the key through checkPremium.
     */
    protected static void setPremium() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("premium", getKey());
        editor.commit();
    }

	/**
	 * The purchase launches with an empty payload; exceptions are only logged and no dialog
	 * appears.
	 */
	public static void startBilling(Activity context) {
		activity = context;
	    String payload = "";
	    try {
	        mHelper.launchPurchaseFlow(context, SKU_PREMIUM, RC_REQUEST, 
	           mPurchaseFinishedListener, payload);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	/**
	 * mHelper is created only in load, so this must not run before load.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);  
	}
}

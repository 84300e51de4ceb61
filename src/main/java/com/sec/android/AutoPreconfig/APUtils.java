/*
 * Gives the default sales code and operating mode from the auto-configuration CSC feature, gives
 * the current codes from system properties, and applies a device locale from a language setting.
 * The feature string is split on commas into a static array that every instance shares. Each
 * construction refills that array, so overrides from setTestMode last only until the next APUtils
 * is built.
 */
package com.sec.android.AutoPreconfig;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemProperties;

import com.sec.android.app.CscFeature;

import java.util.Arrays;
import java.util.Locale;

public class APUtils implements Constants {

	private Context mContext = null;

	/* CscFeature_Common_AutoConfigurationType entries.
	 * [0] : Default sales code
	 * [1] : Operating mode name
	 * */
	private static String[] mFeatureValues = {"",""};

	public APUtils(Context context) {
		mContext = context.getApplicationContext();
		// A feature value of "ABC,GLOBAL" gives ["ABC", "GLOBAL"]. The default "DISABLE" gives a
		// single entry, so the mode name falls back to UNKNOWN.
		mFeatureValues = CscFeature.getInstance().getString("CscFeature_Common_AutoConfigurationType", "DISABLE").split(",");
	}

	/**
	 * Refused on ship builds and when both arguments are null. Growing the array to two entries
	 * first lets a mode be set even when the feature held only one entry.
	 */
	public boolean setTestMode(String defSales, String mode) {

		boolean result = false;
		if (AutoPreconfigService.mIsShipBuild) {
            Log.e("AutoPreconfig", "This is ship build so couldn't set test mode.", true);
        } else {
            if (defSales == null && mode == null) {
            	Log.e("AutoPreconfig", "Test mode isn't set.", true);
                result = false;
            } else {
                if (defSales != null) {
                    mFeatureValues[0] = defSales;
                }
                if (mode != null) {
                    mFeatureValues = Arrays.copyOf(mFeatureValues, 2);
                    mFeatureValues[1] = mode;
                }
                result = true;
            }
        }
		return result;
	}

	public boolean isEnableFeature() {
		if ("DISABLE".equals(CscFeature.getInstance().getString("CscFeature_Common_AutoConfigurationType", "DISABLE")))
			return false;
		else
			return true;
	}

	public boolean isEnableFeatureOneSku() {
		if ("DISABLE".equals(CscFeature.getInstance().getString("CscFeature_Common_ConfigOneSkuVariant", "DISABLE")))
			return false;
		else
			return true;
	}

	public String getCurrentSalescode() {
		return SystemProperties.get("ro.csc.sales_code","UNKNOWN");
	}

	public String getCurrentcountrycode() {
		return SystemProperties.get("ro.csc.country_code","UNKNOWN");
	}

	public String getDefaultSalescode() {
		return mFeatureValues.length > 0 ? mFeatureValues[0] : "UNKNOWN";
	}

	public String getOperatingModeName() {
		return mFeatureValues.length > 1 ? mFeatureValues[1] : "UNKNOWN";
	}

	public int getOperatingMode() {
	    // Unrecognised names, including UNKNOWN, give 10, the same as GLOBAL. Matching ignores
	    // case, so "voda" gives 13.
	    int ret = 10;
	    String mode = getOperatingModeName().toUpperCase();

        if ("GLOBAL".equalsIgnoreCase(mode))
            ret = 10;
        else if ("GLOBAL_SIMPLE".equalsIgnoreCase(mode))
            ret = 11;
        else if ("UNIVERSAL".equalsIgnoreCase(mode))
            ret = 12;
        else if ("VODA".equalsIgnoreCase(mode))
            ret = 13;
        else if ("Telefonica".equalsIgnoreCase(mode))
            ret = 14;
        else if ("DT".equalsIgnoreCase(mode))
            ret = 16;
        else if ("CANADA_ONESKU".equalsIgnoreCase(mode))
            ret = 17;
        else if ("ORANGE".equalsIgnoreCase(mode))
            ret = 18;

	    return ret;
	}

	/**
	 * Sets both the JVM default locale and the application resources' configuration, so later
	 * resource lookups through mContext use the new language.
	 */
	public void setLocale(String defLang) {

	    Log.d("AutoPreconfig","defLanguage: "+defLang);

	    String [] languageInfo = getConvertLocale(defLang);//language, region

	    Log.d("AutoPreconfig","language: "+languageInfo[0]);
	    Log.d("AutoPreconfig","region: "+languageInfo[1]);

	    Locale localeLang = new Locale(languageInfo[0], languageInfo[1]);

	    Locale.setDefault(localeLang);

	    Configuration config = new Configuration();

	    config.locale = localeLang;
	    mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
	    Log.d("AutoPreconfig","Set Language: "+ mContext.getResources().getConfiguration().locale.getDisplayLanguage());
	}

	/**
	 * A value containing an underscore is split directly, so "de_AT" gives de and AT. Otherwise a
	 * LangMap key such as "german" gives de and DE, and anything else falls back to en and US; the
	 * map lookup is case sensitive.
	 */
	private String[] getConvertLocale(String lang_str) {

	    String [] languageInfo = {"", ""};//language, region

	    if (lang_str.contains("_")) {
	        languageInfo = lang_str.split("_");
	    }
	    else {
	        if (LangMap.containsKey(lang_str)) {
	            languageInfo = LangMap.get(lang_str).split("_");
	        }
	        else {
	            languageInfo[0] = "en";
	            languageInfo[1] = "US";
	        }
	    }
	    return languageInfo;
	}
}

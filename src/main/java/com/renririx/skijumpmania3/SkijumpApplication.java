/*
 * Sets up process-wide services when the app starts: the Facebook SDK, cookie acceptance for
 * WebViews, a java.net default CookieHandler backed by WebkitCookieManagerProxy, and AppsFlyer
 * install tracking with this class as its conversion listener. The install campaign arrives
 * through onInstallConversionDataLoaded into the static campaign field, and getCampaign trims it
 * for callers. currentLogin is a static field that Languages reads to choose the locale.
 */
package com.renririx.skijumpmania3;

import android.app.Application;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.renririx.skijumpmania3.server.LoginResponse;
import com.renririx.skijumpmania3.tools.Helper;
import com.renririx.skijumpmania3.tools.WebkitCookieManagerProxy;

import java.net.CookiePolicy;
import java.util.Map;

public class SkijumpApplication extends Application implements AppsFlyerConversionListener {
	private WebkitCookieManagerProxy mCoreCookieManager;
	public static LoginResponse currentLogin;
	public static String campaign;
	@Override
	public void onCreate() {
		super.onCreate();
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		
		CookieManager cookieManager = CookieManager.getInstance();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
		}

		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			CookieManager.setAcceptFileSchemeCookies(true);
		}

		CookieSyncManager.createInstance(this);

		// Installing the proxy as the default CookieHandler means java.net connections that
		// consult the default handler use this instance.
		mCoreCookieManager = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
		java.net.CookieHandler.setDefault(mCoreCookieManager);
		
		AppsFlyerLib.getInstance().startTracking(this, "YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.getInstance().registerConversionListener(this, this);
	}
	
	/**
	 * On Lollipop and later, third-party cookies must be enabled per WebView; earlier versions
	 * have only the global accept flag.
	 */
	public void setAcceptCookies(WebView webViewCookies){
		//WEBVIEW COOKIE MANAGER
		CookieManager cookieManager = android.webkit.CookieManager.getInstance();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(webViewCookies, true);
		}else {
			cookieManager.setAcceptCookie(true);
		}
		
	}
	
	public static String getCampaign(){
    	if(campaign==null){
    		return "";
    	}else if(campaign.contains("-")){
    		// Skips the last dash and the character after it, then keeps text up to the first
    		// underscore: "x-1ab_cd" gives "ab". A dash as the final character makes startIndex
    		// exceed the length and returns the campaign unchanged; a dash second-to-last returns
    		// "".
    		int startIndex = campaign.lastIndexOf("-")+2;
    		if(startIndex<=campaign.length()){
    			String tempCampaign = campaign.substring(startIndex, campaign.length());
        		if(tempCampaign.contains("_")){
        			tempCampaign = tempCampaign.substring(0, tempCampaign.indexOf("_"));
        			return tempCampaign;
        		}
        		return tempCampaign;
    		}else{
    			return campaign;
    		}
    		
    	}
    	return campaign;
	}


	@Override
	public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
		// Stays null when the data has no "campaign" key, which getCampaign turns into "".
		campaign = conversionData.get("campaign");
		for (String attrName : conversionData.keySet()) {
			Helper.logMessage("CAMPAIGN     :" + attrName);
			Helper.logMessage("CAMPAIGN     :" + conversionData.get(attrName));
		}

		Helper.logMessage("CAMPAIGN:"+campaign);

	}

	@Override
	public void onInstallConversionFailure(String errorMessage) {
		Helper.logMessage("CAMPAIGN onInstallConversionFailure: " + errorMessage);
	}

	@Override
	public void onAppOpenAttribution(Map<String, String> conversionData) {

	}

	@Override
	public void onAttributionFailure(String errorMessage) {
		Helper.logMessage("CAMPAIGN onAttributionFailure: " + errorMessage);
	}
}

/*
 * Static entry points that let a caller place and manage native views over an Activity: ad banners
 * and icon ads in ten numbered slots each, up to ten WebViews, analytics, share intents, an offer
 * wall, and a point balance kept in step with a remote server. init must run first, because it
 * attaches the shared mainLayout that every add, move and remove method changes. Each of those
 * methods posts its work with runOnUiThread, so view changes happen on the UI thread in the order
 * they were called. The server methods make HTTP requests on new threads and report back only
 * through public static flags and the shared point field, which a caller can poll. JavaScript in
 * the managed WebViews pushes strings into a 100-slot queue, and getWebviewCallback drains that
 * queue first-in, first-out.
 */
package com.meltario.unity.meltarioUnityPlugin2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.imobile.sdkads.android.ImobileIconParams;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import net.metaps.sdk.Factory;
import net.nonchang.android.utils.ApplicationListManager;

public class meltarioUnityPlugin2Controller{
	
	/**
	 * Point count that getCurrentPointWithServer sends to the server and mixes, multiplied by 441,
	 * into its hash; this class reads it but never sets it.
	 */
	public static int initial_point;
	/**
	 * Local balance: pointUpWithServer raises it on success, pointUseWithServer lowers it, and
	 * getCurrentPointWithServer overwrites it with the server's number, or with 0 on failure.
	 */
	public static int point;
	
	private static final int WC = RelativeLayout.LayoutParams.WRAP_CONTENT;
	private static final int FP = RelativeLayout.LayoutParams.MATCH_PARENT;
	/**
	 * Shared overlay created by init; it stays null until init's runnable has run, so any add
	 * before that throws on the UI thread.
	 */
	static RelativeLayout mainLayout;
	
	public static void init(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Wrap-content size lets the overlay grow to fit its children, whose left and top
				// margins place them from the top-left corner.
				mainLayout = new RelativeLayout(activity);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WC,WC);
				activity.addContentView(mainLayout, params);
			}
		});	
	}
	
	public static void toaster(final Activity activity,final String toastText) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/********************
	 * iMobileSdk
	 ********************/
	static RelativeLayout[] iMobileBanner = new RelativeLayout[10];
	/**
	 * Ten slots for each kind of ad, indexed by number, which must be 0 to 9. The index is read
	 * inside the posted runnable, so a bad number throws on the UI thread rather than in the
	 * caller.
	 */
	static RelativeLayout[] iMobileIconBanner = new RelativeLayout[10];
	
	public static void addIMobile(final Activity activity,final int number,final int publisherId,final int mediaId,final int spotId,final int widthMargin,final int heightMargin,final int widthSize,final int heightSize){
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
			
			// A slot is replaced, never stacked: the old container leaves the layout before a new
			// one is made.
			if(iMobileBanner[number] != null){
				mainLayout.removeView(iMobileBanner[number]);
				iMobileBanner[number] = null;
			}
			
			//spotを登録する
			ImobileSdkAd.registerSpotInline(activity, publisherId + "", mediaId + "", spotId + "");
			
			//レイアウトにバナーを載せる
			ImobileSdkAd.start(spotId + "");
			// The empty container is what showAd fills. It is widthSize by heightSize, with its
			// top-left corner at (widthMargin, heightMargin) inside mainLayout; the ids go to the
			// SDK as decimal strings, so spotId 12345 becomes "12345".
			iMobileBanner[number] = new RelativeLayout(activity);
			RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(widthSize,heightSize);
			viewParams.setMargins(widthMargin, heightMargin, 0, 0);
			mainLayout.addView(iMobileBanner[number], viewParams);
			
			//表示
	           ImobileSdkAd.showAd(activity, spotId + "", iMobileBanner[number]);
		}
		
			    });
	
	}
	
	/**
	 * INVISIBLE keeps both the view's layout space and its slot entry, so showIMobile can bring it
	 * back; on an empty slot the call does nothing.
	 */
	public static void hideIMobile(final Activity activity, final int number) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(iMobileBanner[number] != null) {
					iMobileBanner[number].setVisibility(View.INVISIBLE);
	            } 
	        }
	    });
	}
	
	public static void showIMobile(final Activity activity,final int number){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(iMobileBanner[number] != null) {
					iMobileBanner[number].setVisibility(View.VISIBLE);
	            } 	            
	        }
		});
	}
	
	/**
	 * Clearing the slot lets a later addIMobile with the same number start fresh, and it makes
	 * hide, show and move do nothing for that number.
	 */
	public static void removeIMobile(final Activity activity,final int number){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// 追加されている場合のみ削除
	            if(iMobileBanner[number] != null) {
	                mainLayout.removeView(iMobileBanner[number]);
	                // バナーをnullにする
	                iMobileBanner[number] = null;
	            } 	            
	        }
		});
	}
	
	/**
	 * The layout params are replaced whole, so width, height and both margins must be passed again
	 * even if only one of them changes; the right and bottom margins go back to 0.
	 */
	public static void moveIMobile(final Activity activity,final int number,final int widthMargin,final int heightMargin,final int widthSize,final int heightSize){
		activity.runOnUiThread(new Runnable() {
			public void run() {
	        	if(iMobileBanner[number] != null) {
	                // 変更先の位置・サイズを指定する。
	                RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(widthSize, heightSize);
	                viewParams.setMargins(widthMargin, heightMargin, 0, 0);
	                // バナーに適用する。
	                iMobileBanner[number].setLayoutParams(viewParams);
	            } 
			}
		});
		
	}
	
	/********************
	 * iMobileSdk Icon
	 ********************/
	
	public static void addIMobileIcon(final Activity activity,final int number,final int publisherId,final int mediaId,final int spotId,final int widthMargin,final int heightMargin,final int widthSize,final int heightSize){
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
			
			if(iMobileIconBanner[number] != null){
				mainLayout.removeView(iMobileIconBanner[number]);
				iMobileIconBanner[number] = null;
			}
			
			//spotを登録する
			ImobileIconParams adParams = new ImobileIconParams();
		    // The icon settings are read from the per-slot arrays only when this runnable runs.
		    // set_iMobileIconBanner_* calls must therefore come before addIMobileIcon; changing
		    // them later does not affect an icon already shown.
		    adParams.setIconSize(iMobileIconBanner_Size[number]);
		    adParams.setIconTitleEnable(iMobileIconBanner_TitleEnable[number]);
		    adParams.setIconTitleFontColor(iMobileIconBanner_TitleFontColor[number]);
		    adParams.setIconTitleShadowColor(iMobileIconBanner_TitleShadowColor[number]);
		    adParams.setIconNumber(iMobileIconBanner_Number[number]);
			// Same order as addIMobile (register, start, add container, showAd), except that
			// showAd also receives adParams.
			ImobileSdkAd.registerSpotInline(activity, publisherId + "", mediaId + "", spotId + "");
			
			//レイアウトにバナーを載せる
			ImobileSdkAd.start(spotId + "");
			iMobileIconBanner[number] = new RelativeLayout(activity);
			RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(widthSize,heightSize);
			viewParams.setMargins(widthMargin, heightMargin, 0, 0);
			mainLayout.addView(iMobileIconBanner[number], viewParams);
			
			//表示
	           ImobileSdkAd.showAd(activity, spotId + "", iMobileIconBanner[number],adParams);
		}
		
			    });
	
	}
	
	/**
	 * Same visibility rules as hideIMobile, applied to the icon slots.
	 */
	public static void hideIMobileIcon(final Activity activity, final int number) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(iMobileIconBanner[number] != null) {
					iMobileIconBanner[number].setVisibility(View.INVISIBLE);
	            } 
	        }
	    });
	}
	
	public static void showIMobileIcon(final Activity activity,final int number){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(iMobileIconBanner[number] != null) {
					iMobileIconBanner[number].setVisibility(View.VISIBLE);
	            } 	            
	        }
		});
	}
	
	/**
	 * As with banners, the slot is set back to null so a later addIMobileIcon starts clean.
	 */
	public static void removeIMobileIcon(final Activity activity,final int number){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// 追加されている場合のみ削除
	            if(iMobileIconBanner[number] != null) {
	            	mainLayout.removeView(iMobileIconBanner[number]);
	                // バナーをnullにする
	                iMobileIconBanner[number] = null;
	            } 	            
	        }
		});
	}
	
	/**
	 * Like moveIMobile, this rebuilds all four values and resets the right and bottom margins to
	 * 0.
	 */
	public static void moveIMobileIcon(final Activity activity,final int number,final int widthMargin,final int heightMargin,final int widthSize,final int heightSize){
		activity.runOnUiThread(new Runnable() {
			public void run() {
	        	if(iMobileIconBanner[number] != null) {
	                // 変更先の位置・サイズを指定する。
	                RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(widthSize, heightSize);
	                viewParams.setMargins(widthMargin, heightMargin, 0, 0);
	                // バナーに適用する。
	                iMobileIconBanner[number].setLayoutParams(viewParams);
	            } 
			}
		});
		
	}
	
	
	// iMobileBannerIconのパラメータ
	public static int[] iMobileIconBanner_Number = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
	/**
	 * Each array holds one setting per icon slot 0–9, and every slot starts with the same default
	 * value.
	 */
	public static int[] iMobileIconBanner_Size = {57, 57, 57, 57, 57, 57, 57, 57, 57, 57};
	public static int[] iMobileIconBanner_SpaceMargin = {20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
	public static int[] iMobileIconBanner_MarginBottom = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static int[] iMobileIconBanner_MarginTop = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static int[] iMobileIconBanner_MarginLeft = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
	public static int[] iMobileIconBanner_MarginRight = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
	public static boolean[] iMobileIconBanner_TitleEnable = {true, true, true, true, true, true, true, true, true, true};
	public static String[] iMobileIconBanner_TitleFontColor = {"#FFFFFF", "#FFFFFF", "#FFFFFF","#FFFFFF","#FFFFFF","#FFFFFF","#FFFFFF","#FFFFFF","#FFFFFF","#FFFFFF"};
    public static String[] iMobileIconBanner_TitleShadowColor = {"#000000", "#000000", "#000000","#000000","#000000","#000000","#000000","#000000","#000000","#000000"};

	
	
	/**
	 * The setters write directly on the calling thread, without runOnUiThread. They only change
	 * what the next addIMobileIcon for that slot reads: icon count, size, title flag and the two
	 * colours.
	 */
	public static void set_iMobileIconBanner_Number(int number,int param) {
		iMobileIconBanner_Number[number] = param;
	    }
	 
	public static void set_iMobileIconBanner_Size(int number,int param) {
		iMobileIconBanner_Size[number] = param;
	    }
	
    public static void set_iMobileIconBanner_SpaceMargin(int number,int param) {
    	iMobileIconBanner_SpaceMargin[number] = param;
    }

    public static void set_iMobileIconBanner_MarginBottom(int number,int param) {
    	iMobileIconBanner_MarginBottom[number] = param;
    }

    public static void set_iMobileIconBanner_MarginTop(int number,int param) {
    	iMobileIconBanner_MarginTop[number]= param;
    }

    public static void set_iMobileIconBanner_MarginLeft(int number,int param) {
    	iMobileIconBanner_MarginLeft[number] = param;
    }

    public static void set_iMobileIconBanner_MarginRight(int number,int param) {
    	iMobileIconBanner_MarginRight[number] = param;
    }

    public static void set_iMobileIconBanner_TitleEnable(int number,boolean param) {
    	iMobileIconBanner_TitleEnable[number] = param;
    }

    /**
     * The colour strings are passed to the SDK unchanged; the defaults use the #RRGGBB form.
     */
    public static void set_iMobileIconBanner_TitleFontColor(int number,String param) {
    	iMobileIconBanner_TitleFontColor[number] = param;
    }
    public static void set_iMobileIconBanner_TitleShadowColor(int number,String param) {
    	iMobileIconBanner_TitleShadowColor[number] = param;
    }
    

	
	/********************
	 * GoogleAnalytics
	 ********************/
	private static GoogleAnalytics GAInstance;
	/**
	 * Set together by startGoogleAnalytics; sendGoogleAnalyticsEvent checks GAInstance as its sign
	 * that GATracker exists.
	 */
	private static Tracker GATracker;
	private static String GATrackingId;
	
	/**
	 * Only the first call takes effect. Once GAInstance is set, later calls leave the tracker as
	 * it is, even when given another tracking id.
	 */
	public static void startGoogleAnalytics(final Activity activity, final String tid) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(GAInstance == null){
					// GAの取得
					GAInstance = GoogleAnalytics.getInstance(activity.getApplicationContext());
					// トラッキングIDのセット
					GATrackingId = tid;
					// ロガー(Tracker)の生成
					GATracker = GAInstance.getTracker(tid);
					// セッションを開始する
					GATracker.setStartSession(true);
				}
			}
		});
	}
	
	/**
	 * Events sent before startGoogleAnalytics's runnable has run are dropped with no error; each
	 * event carries the fixed value 1000.
	 */
	public static void sendGoogleAnalyticsEvent(final Activity activity, final String category, final String action, final String label){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(GAInstance != null){
			        GATracker.sendEvent(category, action, label, 1000L);
				}
			}
		});
	}

	/**
	 * Hands value as plain text to an app that handles ACTION_SEND. If no app can take it,
	 * startActivity throws and the error is only logged.
	 */
	public static void sendPlaneTextIntent(final Activity activity, final String value){
		activity.runOnUiThread(new Runnable() {
			public void run() {
		    	try {

		    		Intent intent = new Intent();
		    		intent.setAction(Intent.ACTION_SEND);
		    		intent.setType("text/plain");
		    		intent.putExtra(Intent.EXTRA_TEXT, value);

		    		// アプリ起動
					activity.startActivity(intent);
		    	} catch (Exception e) {
		    		Log.d("meltarioUnityPlugin", "Error sendPlaneTextIntent");
		    	}
			}
		});
	}
	
	/********************
	 * net.metaps.sdk
	 ********************/

    public static void initialize_metaps(final Activity activity, final String userId, final String appId, final String appKey, boolean test_mode) {
    	// test_mode chooses the last argument passed to Factory.initialize: 1 when true, 0 when
    	// false.
    	if(test_mode) {
    		Factory.initialize(activity, null, appId, 1);
    	} else {
    		Factory.initialize(activity, null, appId, 0);
    	}
    }
    
    /**
     * Runs on the caller's thread, unlike the view methods in this class.
     */
    public static void launchOfferWall_metaps(final Activity activity, final String userId, final String scenario) {
    	Factory.launchOfferWall(activity, userId, scenario);
    }
    
    /********************
     * webView
     ********************/
    static WebView[] webview = new WebView[10];
    /**
     * A single JSInterface is shared by every WebView, and its callback does not record which view
     * called it, so strings from different views end up in one queue.
     */
    static JSInterface jsInterface;
    
    /**
     * FIFO queue of JavaScript callback strings. Non-null entries are always packed from index 0,
     * because inserts fill the first null slot and reads shift everything left.
     */
    private static String[] webviewCallbackStrings = new String[100];
    
    public static void addWebview(final Activity activity, final int webviewNumber, final String loadUrl, final int widthMargin, final int heightMargin,final int widthSize,final int heightSize){
    	
    	activity.runOnUiThread(new Runnable() {
            public void run() {
            // 追加されている場合のみ削除
        	if(webview[webviewNumber] != null) {
        		mainLayout.removeView(webview[webviewNumber]);
                // WebViewをnullにする
               	webview[webviewNumber] = null;
        	} 
            
            // 位置・サイズを指定する。
            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(widthSize, heightSize);
            viewParams.setMargins(widthMargin, heightMargin, 0, 0);

            // webViewに適用する。
            webview[webviewNumber] = new WebView(activity);
            webview[webviewNumber].getSettings().setJavaScriptEnabled(true);
            
            if(jsInterface == null){
            	jsInterface = new JSInterface();
            }
            // Page scripts see the shared bridge as window.meltarioUnityPlugin and call
            // webviewCallback on it.
            webview[webviewNumber].addJavascriptInterface(jsInterface,"meltarioUnityPlugin");
            
         // mainLayoutにwebViewを追加する。
            mainLayout.addView(webview[webviewNumber], viewParams);
            // Returning true after handing the link to forceOpenByBrowser means the WebView never
            // follows links itself; only URLs given to addWebview or reloadWebview load inside it.
            webview[webviewNumber].setWebViewClient(new WebViewClient() {
        		@Override
        		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        			forceOpenByBrowser(activity, url);
        			return true;
        		}
        		// A load error sets the view to GONE rather than INVISIBLE, so it gives up its
        		// layout space; showWebview makes it VISIBLE again.
        		@Override
                public void onReceivedError(
                		WebView view,
                		int errorCode,
                		String description,
                		String failingUrl) {
        		    // Hide webview
					view.setVisibility(View.GONE);
                	}
            	});
            webview[webviewNumber].setBackgroundColor(Color.TRANSPARENT);
            // URLを読み込む。
            webview[webviewNumber].loadUrl(loadUrl);
            }
    	});
    }
    
    public static void addWebviewTransparent(final Activity activity, final int webviewNumber, final String loadUrl, final int widthMargin, final int heightMargin,final int widthSize,final int heightSize){
    	// Delegates unchanged, since addWebview already gives every WebView a transparent
    	// background.
    	addWebview(activity, webviewNumber, loadUrl, widthMargin, heightMargin, widthSize, heightSize);
    }

    /***
     * webviewを非表示にする
     */
    public static void hideWebview(final Activity activity, final int webviewNumber) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
				// Hidden views keep their slot and page, so showWebview or reloadWebview can still
				// reach them.
				if(webview[webviewNumber] != null) {
					webview[webviewNumber].setVisibility(View.INVISIBLE);
            } 
        }
    });
    }
    
    
    /**
     * Webviewを表示する
     * @param activity
     * @param webviewNumber
     */
    public static void showWebview(final Activity activity,final int webviewNumber){
    	activity.runOnUiThread(new Runnable() {
            public void run() {
            	// Also undoes the GONE state set after a load error.
            	if(webview[webviewNumber] != null) {
                webview[webviewNumber].setVisibility(View.VISIBLE);
            } 	            
        }
    	});
    }
    
    
    /**
     * webviewを消します。
     * @param activity
     * @param webviewNumber
     */
	public static void removeWebview(final Activity activity,final int webviewNumber){
		activity.runOnUiThread(new Runnable() {
            public void run() {
            
            // 追加されている場合のみ削除
            if(webview[webviewNumber] != null) {
                mainLayout.removeView(webview[webviewNumber]);
                // WebViewをnullにする
                webview[webviewNumber] = null;
            } 	            
        }
    	});
	}
    
	/**
	 * webviewの位置やサイズを変更する
	 */
	public static void moveWebview(final Activity activity, final int webviewNumber, final int widthMargin, final int heightMargin,final int widthSize,final int heightSize) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
            // All four values are reapplied, and the right and bottom margins go back to 0.
            if(webview[webviewNumber] != null) {
                // 変更先の位置・サイズを指定する。
                RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(widthSize, heightSize);
                viewParams.setMargins(widthMargin, heightMargin, 0, 0);
                // webViewに適用する。
                webview[webviewNumber].setLayoutParams(viewParams);
            } 
        }
    });
	}
	
	/**
	 * JavascriptからAndoridブリッジを用いて呼び出すクラスです
	 */
	static class JSInterface{
		// webviewCallBack						0~99まで
		
		@JavascriptInterface
		public void webviewCallback(String backString){
			// Empty strings are ignored, so they never take a queue slot.
			if(!backString.equals("")){
			
			// バッファの空いている先頭にいれる。
				synchronized (meltarioUnityPlugin2Controller.class) {
				// Bridge calls arrive on a WebView background thread, so the queue is guarded by
				// the class monitor, the same one the static synchronized getWebviewCallback
				// holds. When all 100 slots are full, the string is dropped.
				for(int i = 0;i <= 99;i++){
					if (webviewCallbackStrings[i] == null){
						webviewCallbackStrings[i] = backString;
						break;
					}
				}
				}
			}
		}
	}
	
	public static synchronized String getWebviewCallback() {
		String returnString;
		
		// Because entries are packed from index 0, a null at index 0 means the whole queue is
		// empty.
		if (webviewCallbackStrings[0] == null){
			// null
			returnString = null;
		}else{
			// アレイの先頭の値をreturnStringに、末尾にnullを代入する。
			returnString = webviewCallbackStrings[0];
			
			// Shifts each entry one slot left; for example, ["a","b",null,…] returns "a" and
			// leaves ["b",null,…].
			for(int i = 0;i <= 98;i++){
				webviewCallbackStrings[i] = webviewCallbackStrings[i+1];
			}
			webviewCallbackStrings[99] = null;
			
		}

		return returnString;
    }
	
	public static void reloadWebview(final Activity activity,final int webviewNumber,final String loadUrl) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Reloads only an existing slot; reloading an empty number does nothing.
				if(webview[webviewNumber] != null) {
					webview[webviewNumber].loadUrl(loadUrl);
				}
	        }
	    });
	}
	
	/******************************************************************
     * ポイントサーバと通信するメソッド
     ******************************************************************/
    static public boolean pointUpWithServer_error = false;
    /**
     * While a request is pending, both _successful and _error are false. Exactly one of them
     * becomes true when the reply is handled, and clock_error is set along with _error for codes 2
     * and 3.
     */
    static public boolean pointUpWithServer_successful = false;
    static public boolean pointUpWithServer_clock_error = false;
    
    static public void pointUpWithServer(final Activity context,final String appUUID, final int upPoint,final String extra_value) {
		// The flags are reset on the caller's thread before the worker starts, so a poll right
		// after this call already sees the request as pending.
		pointUpWithServer_error = false;
		pointUpWithServer_successful = false;
		pointUpWithServer_clock_error = false;
		
    	new Thread(new Runnable() {
			public void run() {
				// The URL is built on the worker thread, so its timestamp and random token belong
				// to the moment of sending.
				String url = getPointUpServerUrl(upPoint,appUUID,extra_value);

				final String result = getRemoteServerResponce(url);

				// The reply is handled on the UI thread, so the flags and point change there, not
				// on the worker.
				context.runOnUiThread(new Runnable() {
					public void run() {
						// A failed request returns exception text from getRemoteServerResponce;
						// that text matches none of "1", "2" or "3" and falls to the generic error
						// branch.
						if (result.equals("1")){
						    // 成功
							synchronized (meltarioUnityPlugin2Controller.class) { point += upPoint; }
							pointUpWithServer_successful = true;
							}
						else if (result.equals("2")){
							// 時刻が不正
							pointUpWithServer_error = true;
							pointUpWithServer_clock_error = true;
						}
						else if(result.equals("3")) {
							// Code "3" sets the same two flags as "2", so a poller cannot tell
							// them apart.
							pointUpWithServer_error = true;
							pointUpWithServer_clock_error = true;
						}
						else{
							// error
							pointUpWithServer_error = true;
						}
					}
				});
			}
    	}).start();
    }
    
    static public boolean pointUseWithServer_error = false;
    static public boolean pointUseWithServer_successful = false;
    
    static public void pointUseWithServer(final Activity context,final String appUUID,final int usePoint,final String value1,final String value2,final String value3) {
    	pointUseWithServer_successful = false;
		pointUseWithServer_error = false;
		
    	new Thread(new Runnable() {
			public void run() {
				
				// The three values become value1 to value3 in the query and are also included in
				// the hash.
				String url = getPointUseServerUrl(usePoint, appUUID, value1,value2,value3);
				String result = getRemoteServerResponce(url);
				
				// Unlike pointUpWithServer, the result is handled on the worker thread; the point
				// change is still made under the class lock.
				if (result.equals("1")){
				    // 成功
					synchronized (meltarioUnityPlugin2Controller.class) { point -= usePoint; }
					pointUseWithServer_successful = true;
					}
				else{
					// 失敗
					pointUseWithServer_error = true;
				}
			}
    	}).start();
    }
    
    static public boolean getCurrentPointWithServer_error = false;
    static public boolean getCurrentPointWithServer_successful = false;
    
    static public void getCurrentPointWithServer(final Activity context,final String appUUID) {
		getCurrentPointWithServer_successful = false;
		getCurrentPointWithServer_error = false;
		
    	new Thread(new Runnable() {
			public void run() {
				
				// If the request throws, this stays "0", but the catch sets point to 0 either way.
				String returnStr = "0";
				
				int firstPoint = initial_point;
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.US);
				
				// Ten digits of year, month, day and hour in the device's time zone, so the hash
				// changes every hour.
				String YmdH = sdf.format(new Date());
				
				// For example, with initial_point 10 the source is appUUID + "4410" + the hour
				// stamp.
				String md5Source = appUUID + (firstPoint * 441) + YmdH;
				String hash = getMD5Strings(md5Source);
				
				try{
					returnStr = getRemoteServerResponce("http://points.example/point_refer.php?appuuid="+appUUID+"&point=" + firstPoint+"&hash=" + hash);
					// Any reply that is not a plain integer, including exception text, makes
					// parseInt throw, which leads to the error path.
					point = Integer.parseInt(returnStr);
					
					getCurrentPointWithServer_successful = true;
				}catch(Exception e){
					getCurrentPointWithServer_error = true;
					point = 0;
				}
				
			}
			
    	}).start();
    }
    
    /******************************************************************
     * 以下はポイントサーバー用の共通メソッド
     ******************************************************************/
	public static String keyPrefix = "KEY_PREFIX";
	/**
	 * Placed around appUUID to form the key given to EUtils in getPointUpServerUrl; both are
	 * public, so a caller can set them before any point-up request.
	 */
	public static String keySuffix = "KEY_SUFFIX";
    
    /**
     * Tries two named browser activities in turn, then the default ACTION_VIEW handler. The last
     * attempt is not caught, so if nothing can open the URL the exception reaches the caller.
     */
    static public void forceOpenByBrowser(final Activity context,final String url) {
        try {
            Intent browserIntent = new Intent();
            browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            browserIntent.setData(Uri.parse(url));
            browserIntent.setAction(Intent.ACTION_VIEW);
            context.startActivity(browserIntent);
        } catch (Exception e) {
            try{
				Intent browserIntent = new Intent();
				browserIntent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
				browserIntent.setData(Uri.parse(url));
				browserIntent.setAction(Intent.ACTION_VIEW);
				context.startActivity(browserIntent);
			} catch (Exception e2) {
				//	既定のブラウザで開く
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				context.startActivity(intent);
			}
		
			}
        }
    
    
    
    /**
     * チェックサムを生成して、使用ポイント用url文字列を返すメソッド
     */
    public static String getPointUseServerUrl(int usePoint, String appUUID, String... values) {
    	final String basePHPFileName = "point_use.php";
    	// Throws when five or more values are passed; pointUseWithServer passes three.
    	if (values.length >= 5) {
    		throw new IllegalStateException("ポイントサーバに渡せる引数の数は5つまでです。values.length()=" + values.length);
    	}

    	// ハッシュ文字列
    	String valuesHashString = "";
    	// URL文字列
    	String valuesQueryString = "";
    	int i = 0;
    	// Values are numbered from 1 in the order given. For example, "a","b","c" give "abc" for
    	// the hash and "&value1=a&value2=b&value3=c" for the query.
    	for (String value : values) {
    		i++;
    		valuesHashString += value;
    		// The hash uses the raw values while the query uses the URL-encoded ones, so the
    		// server must decode them before checking.
    		valuesQueryString += "&value" + i + "=" + URLEncoder.encode(value);
    	}

    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.US);

    	String YmdH = sdf.format(new Date());

    	// For example, usePoint 10 adds "2130" between appUUID and the joined values, followed by
    	// the hour stamp.
    	String md5Source = appUUID + (usePoint * 213) + valuesHashString + YmdH;
    	String hash = getMD5Strings(md5Source);

    	return "http://points.example/" + basePHPFileName +"?appuuid="+appUUID+"&point=" + usePoint + valuesQueryString + "&hash=" + hash;
    }
    
	/**
     * サーバーからのレスポンスを取得するメソッド<br>
     * 失敗した場合は例外の文字列を返す
     * @param urlStr リクエスト先のURL文字列
     * @return サーバーからのレスポンス
     */
    public static String getRemoteServerResponce(final String urlStr) {
    	// Never throws: a malformed URL or an I/O failure becomes the exception's toString, which
    	// callers treat as an unknown result code.
    	String remoteServerResponce;
		try {
			// 引数のURL文字列をもとにURLを作成する
			URL url = new URL(urlStr);

			//レスポンスを取得する
			remoteServerResponce = getRemoteServerResponce(url);
		} catch (Exception e) {
			//error
			remoteServerResponce = e.toString();
		}
		return remoteServerResponce;
    }
    
    /**
     * サーバーからのレスポンスを取得するメソッド
     * @param url リクエスト先のURL
     * @return サーバーからのレスポンス
     */
    public static String getRemoteServerResponce(final URL url) throws IOException {
    	// Reads the whole body and closes the stream in finally, even when reading fails.
    	InputStream in = url.openStream();
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader bf = new BufferedReader(new InputStreamReader(in));
			String s;
			// readLine drops line breaks, so "1\n" becomes "1" and a two-line body "1\n2" becomes
			// "12".
			while((s=bf.readLine())!=null) {
				sb.append(s);
			}
		} finally {
			in.close();
		}
    	
    	return sb.toString();
    }
    
    /**
     * ポイント加算用のURLを作って返すメソッド
     *
     * @param appUUID
     * @param upPoint
     * @return httpから始まるURL文字列
     */
    public static String getPointUpServerUrl(int upPoint, String appUUID) {
		// Same as the three-argument form with an empty extra, which leaves the plain text ending
		// in a ";".
		return getPointUpServerUrl(upPoint,appUUID,"");
	}
    public static String getPointUpServerUrl(int upPoint, String appUUID, String extra) {

    	// Seconds since the epoch. Its MD5 is sent as the key parameter, and the same number
    	// appears inside the plain text.
    	long currentUnixtime = System.currentTimeMillis() / 1000;
    	// A number from 0 to 999999 after a fixed prefix, sent in the clear as b and also inside
    	// the plain text as appUUID followed by the token. For example, uuid "u", upPoint 5 and
    	// extra "" give "u;5;<seconds>;udummy_123;".
    	String doubleCheckRandom = "dummy_" + (int)Math.floor(Math.random() * 1000000);
    	//---ここから暗号化対象
    	String plainText = 
    			appUUID + ";" +
    			upPoint + ";" +
    			currentUnixtime + ";" +
    			appUUID + doubleCheckRandom + ";" +
    			extra;
    	//---ここまで

    	return
    			"http://points.example/point_up.php" +
    			"?key=" + getMD5Strings(currentUnixtime+"") +
    			"&a=" + appUUID +
    			"&b=" + doubleCheckRandom +
    			"&c=" + EUtils.encryptWithPKCS5Padding(keyPrefix + appUUID + keySuffix, plainText);
    }

    
    /**
     * MD5の16進数の文字列を返すメソッド
     * @param md5Source MD5にしたい文字列
     * @return MD5の16進数の文字列
     */
    public static String getMD5Strings(final String md5Source){
        
        // Returned unchanged if the digest fails, so a failure yields this fixed string instead of
        // a hash.
        String ret="NOT_INIT";
        
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII input depends
            // on that charset.
            ret = asHex(md5.digest(md5Source.getBytes()));
        } catch (Exception ex) {
        }
        return ret;
    }
    /**
	 * バイト配列を16進数の文字列に変換する
	 */
	public static String asHex(byte bytes[]) {
		// Two hex characters per byte, so a 16-byte MD5 digest yields 32 characters.
		StringBuffer strbuf = new StringBuffer(bytes.length * 2);

		int bt;
		for (int index = 0; index < bytes.length; index++) {
			// Masking turns signed bytes into 0 to 255; for example, byte -1 becomes 255, which
			// prints as "ff".
			bt = bytes[index] & 0xff;
			// Pads single-digit values, so 10 gives "0a" rather than "a" and every byte keeps its
			// width of two.
			if (bt < 0x10) {
				strbuf.append("0");
			}
			strbuf.append(Integer.toHexString(bt));
		}
		return strbuf.toString();
	}
    
	/**
	 * 16進数の文字列をバイト配列に変換する
	 */
	public static byte[] asByteArray(String hex) {
		// An odd-length string loses its last character, because the length is rounded down to
		// whole pairs.
		byte bytes[] = new byte [hex.length() / 2];
		int i;

		for (i = 0; i < bytes.length; i++) {
			// Each pair is parsed as a number from 0 to 255 and narrowed to a byte; for example,
			// "0aff" gives {10, -1}.
			bytes[i] = (byte)Integer.parseInt(hex.substring(2*i, 2*(i+1)), 16);
		}
		return bytes;
	}
	
	/**
	 * Returns the screen density in dots per inch, for example 320 on an xhdpi display, which the
	 * caller can use to scale pixel margins and sizes.
	 */
	static public int getDIP(final Activity activity){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);  
		return displayMetrics.densityDpi;
	}
	
	// ApplicationListManagerを使う
	static public String[] getInstalledPackages(final Activity activity) {
		// Copies the package names in the order ApplicationListManager returns them; an empty list
		// gives an empty array.
		ArrayList<ApplicationListManager.AppListData> appListDatas = ApplicationListManager.getInstalledApplicationData(activity);
		String [] returnValue = new String[appListDatas.size()];
		for(int i = 0; i < appListDatas.size(); i++) {
			returnValue[i] = appListDatas.get(i).getPackageName();
		}
		return returnValue;
	}
	
	/**
	 * Adds a WebView like addWebview, but without JavaScript, the bridge or a slot, so no other
	 * method here can move, hide or remove it.
	 */
	public static void webviewTest(final Activity activity, final String loadUrl, final int widthMargin,
			final int heightMargin, final int widthSize, final int heightSize) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	    RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(widthSize, heightSize);
            	    viewParams.setMargins(widthMargin, heightMargin, 0, 0);

            	    WebView view =new WebView(activity);
            	    mainLayout.addView(view, viewParams);

            	    view.setWebViewClient(new WebViewClient() {
            	        @Override
            			public boolean shouldOverrideUrlLoading(WebView view, String url) {
            				forceOpenByBrowser(activity, url);
            				return true;
            			}
            	        @Override
            	                public void onReceivedError(
            	                		WebView view,
            	                		int errorCode,
            	                		String description,
            	                		String failingUrl) {
            	        		    // Hide webview
            						view.setVisibility(View.GONE);
            	                	}
            	    });
            	    view.setBackgroundColor(Color.TRANSPARENT);

            	    view.loadUrl(loadUrl);
            }
        });
	}
	
	/**
	 * Shows a toast and adds a plain button to mainLayout at a 100,100 margin; each call adds
	 * another button, and nothing here removes them.
	 */
	public static void testMethod2(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("meltarioUnityPlugin", "unko testMethod2");
				Toast.makeText(activity, "testMethod2", Toast.LENGTH_LONG).show();
				RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(WC,WC);
				buttonParams.setMargins(100, 100, 0, 0);
				Button button = new Button(activity);
				button.setText("button");
				mainLayout.addView(button, buttonParams);
			}
		});	
	}
}

package com.syvavex.base.support;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web view activity - displays html pages in a "webview".
 * 
 *  It opens the url directly if it is passed in the following format:
 *  syvavex.showweb://some_url
 *  Some links (contact us, ladder, forum, more games, terms, send mail) trigger special actions.
 */
public class WebViewActivity extends BaseActivity
{
	/**
	 * Pass this parameter if you want to show external url.
	 */
	public static final String INTENT_PARAM_EXTERNAL_URL = "url";
	
	/**
	 * Pass this parameter as boolean to load "Terms and Conditions" html.
	 */
	public static final String INTENT_PARAM_USE_TERMS_URL = "http://www.gamesite.example/cgi-bin/termsandcond.plx?lang={lang}";
	
	/**
	 * Pass this parameter as boolean to load "Rules" html.
	 * 
	 * The file is taken from the assets folder:  assets/help/{locale}/bgrules.html 
	 */
	public static final String INTENT_PARAM_USE_RULES_URL = "file:///android_asset/help/{lang}/bgrules.html";
	
	/**
	 * Pass this parameter as boolean to load "Help" html.
	 * 
	 * The file is taken from the assets folder:  assets/help/{locale}/help.html 
	 */
	public static final String INTENT_PARAM_USE_HELP_URL = "file:///android_asset/help/{lang}/help.html";
	
	/**
	 * Pass this parameter as boolean to load "Tickets" html.
	 * 
	 * The file is taken from the assets folder:  assets/help/{locale}/ontickets.html 
	 */
	public static final String INTENT_PARAM_USE_TICKETS_URL = "file:///android_asset/help/{lang}/ontickets.html";
	
	/**
	 * Created in onCreate and used again by the link handler and by onBackPressed.
	 */
	private WebView webview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);

		webview = (WebView)findViewById(R.id.webview);
        // Both settings are applied before any page is loaded, so they govern the first load as
        // well as later ones.
        webview.getSettings().setJavaScriptEnabled(false);
        webview.getSettings().setAllowFileAccess(false);
        
        String urlToLoad = null;
        String intentDataString = getIntent().getDataString();
        Bundle params = getIntent().getExtras();
        
        if(!TextUtils.isEmpty(intentDataString))
        {
        	Pattern p = Pattern.compile("syvavex.showweb://(.+)");
        	Matcher m = p.matcher(intentDataString);
        	if(m.find())
        	{
        		urlToLoad = m.group(1);
        	}
        }
        
        // A URL from the intent data wins over any extras; the extras are consulted only when the
        // data is absent or did not match.
        if(!TextUtils.isEmpty(urlToLoad))
        {
        	Log.i("Opening external url: " + urlToLoad);
        	webview.loadUrl(urlToLoad);
        }
        else if(params.containsKey(INTENT_PARAM_EXTERNAL_URL))
        {
        	Log.i("Opening external url: " + params.getString(INTENT_PARAM_EXTERNAL_URL));
        	webview.loadUrl(params.getString(INTENT_PARAM_EXTERNAL_URL));
        }
        else
        {
        	String urlToLoad2 = null;
        	// Each constant is used twice: as the key of a boolean extra and, when that extra is
        	// true, as the URL template. Only the first true flag in the order terms, rules, help,
        	// tickets is used.
        	if(params.getBoolean(INTENT_PARAM_USE_TERMS_URL, false))
        	{
        		urlToLoad2 = INTENT_PARAM_USE_TERMS_URL;
        	}
        	else if(params.getBoolean(INTENT_PARAM_USE_RULES_URL, false))
        	{
        		urlToLoad2 = INTENT_PARAM_USE_RULES_URL;
        	}
        	else if(params.getBoolean(INTENT_PARAM_USE_HELP_URL, false))
        	{
        		urlToLoad2 = INTENT_PARAM_USE_HELP_URL;
        	}
        	else if(params.getBoolean(INTENT_PARAM_USE_TICKETS_URL, false))
        	{
        		urlToLoad2 = INTENT_PARAM_USE_TICKETS_URL;
        	}
        	
        	// {lang} is replaced with the locale string resource, so with a locale resource of
        	// "de" the rules page becomes the asset help/de/bgrules.html.
        	urlToLoad2 = urlToLoad2.replace("{lang}", getString(R.string.locale));
        	webview.loadUrl(urlToLoad2);
        }

        // Returning true from shouldOverrideUrlLoading stops the WebView from loading the tapped
        // link itself, and false lets it navigate normally. The checks run top to bottom and the
        // first match wins. They match by substring, except for the terms link, which must be at
        // the end of the URL.
        webview.setWebViewClient(new WebViewClient() 
		{
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        		boolean handled = false;
        		
        		if(url.contains("contact_us.html"))
        		{
   					Intent contact_us = new Intent(WebViewActivity.this, ContactUsActivity.class);
   					startActivity(contact_us);
		
       					handled = true;
                     }
                     else if(url.contains("ladder.html"))
                     {
       					// The ladder page opens outside the WebView with ACTION_VIEW. Its query
       					// carries the game id, the URL-encoded user name and the session from the
       					// shared HTTP client.
       					final HTTPClient instance = HTTPClient.getInstance();
       					Intent intent = new Intent(Intent.ACTION_VIEW, 
       												Uri.parse(String.format("https://www.gamesite.example/cgi-bin/ladder.plx?gid=%d&partner=AA&a_usr=%s&a_sid=%s", 
       												Game.getInstance().getGameId(), Uri.encode(instance.getUser()), instance.getSession())));
       					startActivity(intent);
		
       					handled = true;
                     }
                     else if(url.contains("forum.html"))
                     {
       					// Built like the ladder link, but here the game id fills the forum
       					// parameter.
       					final HTTPClient instance = HTTPClient.getInstance();
       					Intent intent = new Intent(Intent.ACTION_VIEW, 
       												Uri.parse(String.format("https://www.gamesite.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s", 
       												Game.getInstance().getGameId(), Uri.encode(instance.getUser()), instance.getSession())));
       					startActivity(intent);
		
       					handled = true;
                     }
                     else if(url.contains("more_games.html"))
                     {
                    	 Intent more_games = new Intent(WebViewActivity.this, MoreGamesActivity.class);
    					 startActivity(more_games);
    					 handled = true;
                     }
                     else if(url.endsWith("gtc99.html"))
                     {
                    	 // Instead of following the tapped link, loads the terms page inside this
                    	 // same WebView, with the locale resource as the lang parameter.
                    	 String terms_url = "http://www.gamesite.example/cgi-bin/termsandcond.plx?lang=" + WebViewActivity.this.getString(R.string.locale);
                    	 webview.loadUrl(terms_url);
                    	 handled = true;
                     }
                     else if(url.contains("send_mail.html"))
                     {
                    	 HTTPClient instance = HTTPClient.getInstance();
                    	 // An empty user name counts as not logged in, and TextUtils.isEmpty
                    	 // treats null the same way.
                    	 if(TextUtils.isEmpty(instance.getUser()))
                    	 {
                        	 MessageBox.show(WebViewActivity.this, R.string.error, "You need to login before you can invite a friend.");
                    	 }
                    	 else
                    	 {
	    					try
		        			{
		        				// The message template is read from the locale's asset folder, and
		        				// {user_login} is replaced with the current user name. The text is
		        				// then converted from HTML and put into the send intent.
		        				String letterBodyText = InputStreamUtils.toString(WebViewActivity.this.getAssets().open("help/" + WebViewActivity.this.getString(R.string.locale) + "/refer_message.txt"));
		                    	letterBodyText = letterBodyText.replace("{user_login}", instance.getUser());
		                    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
		                    	sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(letterBodyText));
		                    	sendIntent.setType("text/html");
		                    	startActivity(sendIntent);	        				
		        			}
		        			catch (ActivityNotFoundException e) 
		        			{
		        	        	// This specific case must come before the generic catch below,
		        	        	// which takes any other failure, such as a missing asset.
		        	        	MessageBox.show(WebViewActivity.this, R.string.error, "No mail application found.");
		        			}
		        			catch(Exception e)
		        			{
		        				MessageBox.show(WebViewActivity.this, R.string.error, "Cannot send mail.");
		        			}
                    	 }
                    	 
                    	 // The link is reported as handled whether or not sending succeeded, so
                    	 // the WebView never navigates to the send_mail page itself.
                    	 handled = true;
                     }
        		
        		return handled;
        	}
		});
	}

	/**
	 * Finishes the activity; the View parameter gives it the signature of a click handler.
	 */
	public void cancelButtonClick(View v) 
	{
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// Going back in the WebView history comes first; only when there is no earlier page does
		// the default handling finish the activity.
		if (this.webview.canGoBack() == true)
		{
			this.webview.goBack();
		}
	    else
		{
	    	super.onBackPressed();
		}
	}
}

/*
 * Hosts a web app inside a WebView placed between a native top bar and a native bottom navigation
 * bar, and routes links, file picks, fullscreen video and launch intents between the page and
 * Android. After each successful same-origin page load, injected JavaScript hides the page's own
 * navigation and reports the page language and membership state. That report rebuilds the native
 * bars. Main-frame failures set mainFrameFailed and show an error overlay, which stays until a new
 * load commits or the user retries. The shared fields fileCallback, video and errorView each hold
 * at most one pending item at a time.
 */
package at.belvelin.connect.test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Builds its whole view tree in code, with no layout resource; the frame layer stacks the WebView,
 * the error overlay and any fullscreen video.
 */
public class CloudActivity extends Activity {
    private static final int BLACK = 0xFF121210;
    private static final int GOLD = 0xFFD5B66E;
    /**
     * Request code that ties onActivityResult back to the document picker started from
     * onShowFileChooser.
     */
    private static final int PICK = 42;

    private LinearLayout root, bottomItems, bottomNav; private FrameLayout frame; private ProgressBar progress; private WebView web;
    private ValueCallback<Uri[]> fileCallback; private View video; private WebChromeClient.CustomViewCallback videoCallback; private View errorView;
    /**
     * mainFrameFailed is true from a failed main-frame load until the next same-origin page start
     * or a reload. While it is set, page commit and finish leave the error overlay in place.
     * accountMember and activeLanguage mirror the page's state and drive the bottom bar's labels
     * and the language button.
     */
    private boolean mainFrameFailed; private boolean accountMember; private TextView languageButton; private String activeLanguage = "de";
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().setStatusBarColor(BLACK); getWindow().setNavigationBarColor(BLACK);
        // Removes the "server" and "notifications" keys from the "MainActivity" preferences on
        // every creation, before any view is built.
        getSharedPreferences("MainActivity", MODE_PRIVATE).edit().remove("server").remove("notifications").apply();
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BLACK);
        // Pads the root by the system window insets so the bars never sit under the status or
        // navigation bar; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        // Only "en" and "th" from the device's first locale are kept; any other language, e.g.
        // "fr", starts in "de".
        String device = getResources().getConfiguration().getLocales().get(0).getLanguage(); activeLanguage = "en".equals(device) || "th".equals(device) ? device : "de";
        root.addView(nativeTopBar(), new LinearLayout.LayoutParams(MATCH_PARENT, dp(60))); View top=new View(this); top.setBackgroundColor(0xFF39362B); root.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,dp(1)));
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); root.addView(progress,new LinearLayout.LayoutParams(MATCH_PARENT,dp(2)));
        // A height of 0 with weight 1 gives the frame all the height the fixed-size bars leave
        // free.
        frame=new FrameLayout(this); root.addView(frame,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        web=new WebView(this); web.setBackgroundColor(BLACK); frame.addView(web,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); root.addView(bottomNavigation(),new LinearLayout.LayoutParams(MATCH_PARENT,dp(64)));
        setContentView(root);

        // Turns off remote debugging of page contents, then configures the WebView: JavaScript and
        // DOM storage on, file access off, content access on, and mixed content never allowed.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings=web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(true); settings.setCacheMode(WebSettings.LOAD_DEFAULT); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false); settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(true); settings.setUserAgentString(settings.getUserAgentString() + " SIAMORAAndroid/1.0.6");
        // Keeps first-party cookies and blocks third-party ones for this WebView; they are written
        // to storage in onPageFinished and onPause.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        // Page JavaScript reads the push token that SiamoraMessagingService stores.
        web.addJavascriptInterface(new PushBridge(this),"PushBridge");

        // Returning false keeps a navigation inside the WebView; returning true cancels it.
        web.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){
                // Control-center URLs are always blocked with a toast, and this check runs before
                // the same-origin check.
                Uri uri=request.getUrl(); if(CloudConfig.controlCenter(uri.toString())){ toast("Die Steuerzentrale gibt es nur im Web-Browser."); return true; }
                if(CloudConfig.sameOrigin(uri.toString())) return false;
                // Other URLs open in an external app only for a top-level tap on an https or
                // mailto link; everything else, such as script redirects or subframe loads, is
                // dropped silently.
                if(request.isForMainFrame() && request.hasGesture() && ("https".equals(uri.getScheme())||"mailto".equals(uri.getScheme()))){
                    try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(Exception e){toast("Kein Browser verf\u00fcgbar.");}
                }
                return true;
            }
            // A new same-origin load clears the failure flag so that its commit or finish can
            // remove an old error overlay.
            @Override public void onPageStarted(WebView view,String url,Bitmap icon){ if(CloudConfig.sameOrigin(url)){ mainFrameFailed=false; progress.setVisibility(View.VISIBLE); } }
            @Override public void onPageCommitVisible(WebView view,String url){ if(CloudConfig.sameOrigin(url)&&!mainFrameFailed) clearError(); }
            // Hides the web page's own navigation, which the native bars replace.
            @Override public void onPageFinished(WebView view,String url){ progress.setVisibility(View.GONE); if(CloudConfig.sameOrigin(url)&&!mainFrameFailed){ clearError(); String styles="document.body.classList.add('siamora-native-app');"
                    + "document.querySelectorAll('.moments').forEach(section=>section.remove());"
                    + "if(!document.getElementById('native-layout')){const style=document.createElement('style');style.id='native-layout';style.textContent='.siamora-native-app #online .sidebar,.siamora-native-app #online .topbar,.siamora-native-app #online>.auth-brand{display:none!important}.siamora-native-app #online.app-mode{padding:0!important}.siamora-native-app #online .app{display:block!important;min-height:100%!important;padding-bottom:0!important}.siamora-native-app #online .workspace{margin:0!important;padding-bottom:0!important}.siamora-native-app #online .content{padding-bottom:20px!important}';document.head.appendChild(style)}";
                    // The result comes back JSON-encoded, e.g. "\"en|true\"". unquote turns it
                    // into en|true, which splits into ["en","true"] and sets accountMember before
                    // the language update rebuilds the bar. Cookies are flushed after every
                    // finished page, whatever its origin.
                    view.evaluateJavascript(styles, null); view.evaluateJavascript("document.documentElement.lang+'|'+document.body.classList.contains('siamora-members')", result -> { String[] parts=unquote(result).split("\\|"); if(parts.length==2){ accountMember="true".equals(parts[1]); updateNativeNavigation(); updateNativeLanguage(parts[0]); } }); } CookieManager.getInstance().flush(); }
            // ERR_ABORTED is skipped, so a cancelled or superseded navigation does not show the
            // error overlay; subframe and foreign-origin errors are ignored too.
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){ if(request.isForMainFrame() && CloudConfig.sameOrigin(request.getUrl().toString()) && !String.valueOf(error.getDescription()).contains("ERR_ABORTED")){ mainFrameFailed=true; connectionError(); }}
            // Any main-frame HTTP status of 400 or above, e.g. 404 or 503, counts as a failed
            // load.
            @Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse error){ if(request.isForMainFrame() && CloudConfig.sameOrigin(request.getUrl().toString()) && error.getStatusCode()>=400){ mainFrameFailed=true; connectionError(); }}
        });
        web.setWebChromeClient(new WebChromeClient(){
            // Progress 100 hides the bar; any lower value shows it again.
            @Override public void onProgressChanged(WebView view,int value){ progress.setProgress(value); progress.setVisibility(value==100?View.GONE:View.VISIBLE); }
            @Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){
                if(fileCallback!=null) fileCallback.onReceiveValue(null); fileCallback=callback; Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); ArrayList<String> types=new ArrayList<>(); String[] accepted=params.getAcceptTypes(); if(accepted!=null) for(String type:accepted) if(type!=null&&!type.isEmpty()&&type.contains("/")) types.add(type); intent.setType(types.size()==1?types.get(0):"*/*"); if(types.size()>1) intent.putExtra(Intent.EXTRA_MIME_TYPES,types.toArray(new String[0])); intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,params.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE);
                // If no app can handle the picker, the callback is answered with null at once;
                // returning true tells the WebView this activity handles the chooser.
                try{startActivityForResult(intent,PICK);}catch(Exception e){fileCallback.onReceiveValue(null); fileCallback=null; toast("Die Dateiauswahl ist nicht verf\u00fcgbar.");} return true;
            }
            // Only one fullscreen view is shown at a time; a second request is dismissed at once.
            // The WebView is hidden while the video fills the frame.
            @Override public void onShowCustomView(View view,CustomViewCallback callback){ if(video!=null){callback.onCustomViewHidden();return;} video=view; videoCallback=callback; web.setVisibility(View.GONE); frame.addView(view,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); }
            @Override public void onHideCustomView(){ hideVideo(); }
        });
        // Start-up order: a valid callback or route from the launch intent, then saved WebView
        // state, then the start URL. restoreState returns null when it cannot restore, which also
        // falls back to the start URL.
        String opened=callbackFrom(getIntent()); if(opened!=null) web.loadUrl(opened); else if(state==null || web.restoreState(state)==null) web.loadUrl(CloudConfig.START_URL);
    }
    /**
     * Only auth callbacks and app routes are accepted from intents, as their data or, without
     * data, as a notification's "route" extra. Any other data is ignored.
     */
    private String callbackFrom(Intent intent){ String url=intent==null?null:intent.getData()!=null?intent.getDataString():intent.getStringExtra("route"); return CloudConfig.authCallback(url)||CloudConfig.appRoute(url)?url:null; }
    /**
     * setIntent makes later getIntent calls see this intent, and any error overlay is removed
     * before the accepted URL loads.
     */
    @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); String opened=callbackFrom(intent); if(opened!=null){clearError(); web.loadUrl(opened);} }
    /**
     * The bar's parent gives it a fixed 64dp height; the items row takes the height left below the
     * 1dp separator.
     */
    private LinearLayout bottomNavigation(){
        LinearLayout nav=new LinearLayout(this); nav.setOrientation(LinearLayout.VERTICAL); nav.setBackgroundColor(0xFF171411); nav.setElevation(dp(8));
        View separator=new View(this); separator.setBackgroundColor(0xFF53432B); nav.addView(separator,new LinearLayout.LayoutParams(MATCH_PARENT,dp(1)));
        bottomItems=new LinearLayout(this); bottomItems.setGravity(Gravity.CENTER); nav.addView(bottomItems,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // bottomNav has no layout params yet at this point, so the height adjustment in
        // updateNativeNavigation is skipped on this first build.
        bottomNav=nav; updateNativeNavigation(); return nav;
    }
    /**
     * Throws away and rebuilds all items, so it runs again after each change to language or
     * membership; it does nothing until bottomItems exists.
     */
    private void updateNativeNavigation(){
        // labels, symbols and routes are parallel arrays indexed by position; navLabels always
        // returns five labels in the same order as routes.
        if(bottomItems==null) return; bottomItems.removeAllViews(); String[] labels=navLabels(activeLanguage, accountMember); String[] symbols={"\u2659","\u2661","\u2194","\u2709","\u2315"}; String[] routes={"profile","likes","swipe","messages","search"};
        for(int i=0;i<labels.length;i++){ String route=routes[i]; LinearLayout item=new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER); item.setClickable(true); item.setFocusable(true); item.setContentDescription(labels[i]);
            TextView icon=new TextView(this); icon.setText(symbols[i]); icon.setTextColor(GOLD); icon.setTextSize(19); icon.setGravity(Gravity.CENTER); item.addView(icon,new LinearLayout.LayoutParams(MATCH_PARENT,dp(25)));
            TextView text=new TextView(this); text.setText(labels[i]); text.setTextColor(0xFFD9C69A); text.setTextSize(9); text.setGravity(Gravity.CENTER); text.setSingleLine(true); item.addView(text,new LinearLayout.LayoutParams(MATCH_PARENT,dp(18)));
            // The tap sets the page hash from a fixed table: members go to their section, e.g.
            // "#app/likes", while non-members get "#app" for everything except search, which goes
            // to "#entdecken". The script also returns the membership flag, so the bar is rebuilt
            // only when that flag changed, and the language is re-applied after every tap.
            item.setOnClickListener(v -> web.evaluateJavascript("(()=>{const m=document.body.classList.contains('siamora-members');const r={profile:m?'#app/profile':'#app',likes:m?'#app/likes':'#app',swipe:m?'#app/swipe':'#app',messages:m?'#app/messages':'#app',search:m?'#app/discover':'#entdecken'};location.hash=r['"+route+"'];return m?'true':'false'})()",result -> { boolean member="true".equals(unquote(result)); if(member!=accountMember){accountMember=member;updateNativeNavigation();} updateNativeLanguage(activeLanguage); }));
            bottomItems.addView(item,new LinearLayout.LayoutParams(0,dp(60),1)); }
        // Re-sets the bar height to 64dp once the bar is attached to its parent.
        if(bottomNav!=null&&bottomNav.getLayoutParams() instanceof LinearLayout.LayoutParams){ LinearLayout.LayoutParams layout=(LinearLayout.LayoutParams)bottomNav.getLayoutParams(); layout.height=dp(64); bottomNav.setLayoutParams(layout); }
    }
    private LinearLayout nativeTopBar(){
        LinearLayout bar=new LinearLayout(this); bar.setPadding(dp(16),0,dp(10),0); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(BLACK);
        // getIdentifier returns 0 when no drawable named app_icon exists, so the logo then stays
        // empty but keeps its 38dp slot.
        ImageView logo=new ImageView(this); int icon=getResources().getIdentifier("app_icon","drawable",getPackageName()); if(icon!=0) logo.setImageResource(icon);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP); bar.addView(logo,new LinearLayout.LayoutParams(dp(38),dp(38)));
        LinearLayout title=new LinearLayout(this); title.setOrientation(LinearLayout.VERTICAL); title.setPadding(dp(10),0,0,0); title.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand=new TextView(this); brand.setText("SIAMORA"); brand.setTextColor(0xFFF4EDDF); brand.setTextSize(20); brand.setTypeface(Typeface.SERIF,Typeface.NORMAL); brand.setLetterSpacing(.07f); title.addView(brand);
        TextView subtitle=new TextView(this); subtitle.setText("THAILAND & DIE WELT"); subtitle.setTextColor(GOLD); subtitle.setTextSize(7); subtitle.setLetterSpacing(.16f); title.addView(subtitle);
        bar.addView(title,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        // Each tap moves the page's #language select one step through de→en→th→de via (index+1)%3;
        // a value not in the list gives index -1, which becomes "de". A change event that bubbles
        // lets the page's listeners react. Without the select, the page language is returned
        // unchanged, and the button shows the returned language.
        languageButton=new TextView(this); languageButton.setText(activeLanguage.equals("th")?"\u0e44\u0e17\u0e22":activeLanguage.toUpperCase()); languageButton.setTextColor(0xFFE6DDCA); languageButton.setTextSize(11); languageButton.setGravity(Gravity.CENTER); languageButton.setPadding(dp(12),0,dp(12),0); GradientDrawable pill=new GradientDrawable(); pill.setColor(0xFF1B1915); pill.setCornerRadius(dp(10)); pill.setStroke(dp(1),0xFF554329); languageButton.setBackground(pill); languageButton.setClickable(true); languageButton.setFocusable(true); languageButton.setContentDescription("Sprache wechseln"); languageButton.setOnClickListener(v -> web.evaluateJavascript("(()=>{const s=document.querySelector('#language');if(!s)return document.documentElement.lang;const a=['de','en','th'];s.value=a[(a.indexOf(s.value)+1)%a.length];s.dispatchEvent(new Event('change',{bubbles:true}));return s.value})()",result -> updateNativeLanguage(unquote(result))));
        bar.addView(languageButton,new LinearLayout.LayoutParams(dp(52),dp(38)));
        TextView reload=new TextView(this); reload.setText("\u21bb"); reload.setTextColor(GOLD); reload.setTextSize(22); reload.setGravity(Gravity.CENTER); reload.setContentDescription("Neu laden"); reload.setClickable(true); reload.setFocusable(true); reload.setOnClickListener(v -> reload()); bar.addView(reload,new LinearLayout.LayoutParams(dp(40),dp(42)));
        return bar;
    }
    /**
     * Only the profile, messages and search labels are translated; "Likes" and "Swipe" are the
     * same in every language, and any unknown language falls back to German.
     */
    private String[] navLabels(String language, boolean member){
        String messages="Nachrichten", search="Suche", profile="Profil";
        if("th".equals(language)){ messages="\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21"; search="\u0e04\u0e49\u0e19\u0e2b\u0e32"; profile="\u0e42\u0e1b\u0e23\u0e44\u0e1f\u0e25\u0e4c"; }
        else if("en".equals(language)){ messages="Messages"; search="Search"; profile="Profile"; }
        return new String[]{profile,"Likes","Swipe",messages,search};
    }
    /**
     * Only exact "de", "en" or "th" are accepted, so values like "en-US", "" or "null" leave the
     * language and bars unchanged.
     */
    private void updateNativeLanguage(String language){ if(!"de".equals(language)&&!"en".equals(language)&&!"th".equals(language)) return; activeLanguage=language; if(languageButton!=null) languageButton.setText("th".equals(language)?"\u0e44\u0e17\u0e22":language.toUpperCase()); updateNativeNavigation(); }
    /**
     * Removes escaped quotes first, then plain ones; null becomes an empty string, which the
     * callers treat as an unknown result.
     */
    private String unquote(String value){ return value!=null?value.replace("\\\"","").replace("\"",""):""; }
    /**
     * Converts dp to pixels with rounding, e.g. dp(60) at density 2.75 gives 165.
     */
    private int dp(int value){ return Math.round(value*getResources().getDisplayMetrics().density); }
    private Button button(String text){ Button b=new Button(this); b.setText(text); b.setTextColor(GOLD); b.setTextSize(12); b.setBackgroundColor(BLACK); return b; }
    private void toast(String message){ Toast.makeText(this,message,Toast.LENGTH_LONG).show(); }
    /**
     * Clears the memory and disk caches and any error state, then reloads the current page only
     * when it is same-origin; otherwise it loads the start URL.
     */
    private void reload(){ web.clearCache(true); clearError(); mainFrameFailed=false; if(CloudConfig.sameOrigin(web.getUrl())) web.reload(); else web.loadUrl(CloudConfig.START_URL); }
    private void clearError(){ if(errorView!=null){frame.removeView(errorView);errorView=null;} }
    /**
     * Returns early when an overlay is already shown, so repeated failures during one load add
     * just one overlay, drawn above the WebView in the frame.
     */
    private void connectionError(){ if(errorView!=null)return; progress.setVisibility(View.GONE); LinearLayout view=new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); view.setGravity(Gravity.CENTER); view.setPadding(dp(28),dp(20),dp(28),dp(20)); view.setBackgroundColor(BLACK);
        TextView message=new TextView(this); message.setTextColor(GOLD); message.setTextSize(16); message.setText("SIAMORA ist gerade nicht erreichbar.\n\nBitte pr\u00fcfe deine Internetverbindung und versuche es noch einmal. Dein PC muss daf\u00fcr nicht eingeschaltet sein."); view.addView(message); Button retry=button("Erneut versuchen"); retry.setOnClickListener(v->reload()); view.addView(retry); errorView=view; frame.addView(view,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); }
    /**
     * Removes the video from the frame and shows the WebView again, then tells the WebView the
     * custom view is gone.
     */
    private void hideVideo(){ if(video==null)return; frame.removeView(video); video=null; web.setVisibility(View.VISIBLE); if(videoCallback!=null){videoCallback.onCustomViewHidden();videoCallback=null;} }
    /**
     * At most 12 picked items are read from clip data, or the single data URI is used otherwise.
     * Only content URIs that open for reading are passed on. An empty result, whether cancelled or
     * all rejected, is answered with null, and the callback is always cleared.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){ super.onActivityResult(code,result,data); if(code!=PICK||fileCallback==null)return; ArrayList<Uri> uris=new ArrayList<>(); if(result==RESULT_OK&&data!=null){ if(data.getClipData()!=null) for(int i=0;i<Math.min(12,data.getClipData().getItemCount());i++) uris.add(data.getClipData().getItemAt(i).getUri()); else if(data.getData()!=null) uris.add(data.getData()); } ArrayList<Uri> readable=new ArrayList<>(); for(Uri uri:uris){ if(!"content".equals(uri.getScheme()))continue; try(ParcelFileDescriptor descriptor=getContentResolver().openFileDescriptor(uri,"r")){if(descriptor!=null)readable.add(uri);}catch(Exception ignored){}} fileCallback.onReceiveValue(readable.isEmpty()?null:readable.toArray(new Uri[0])); fileCallback=null; }
    /**
     * The WebView history goes into the same bundle that onCreate passes to restoreState.
     */
    @Override protected void onSaveInstanceState(Bundle state){ web.saveState(state); super.onSaveInstanceState(state); }
    /**
     * Back leaves fullscreen video first, then steps back through WebView history, and only then
     * closes the activity.
     */
    @Override public void onBackPressed(){ if(video!=null){hideVideo();return;} if(web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    /**
     * Cookies are flushed before pausing so that a process killed in the background keeps the
     * session.
     */
    @Override protected void onPause(){ CookieManager.getInstance().flush(); super.onPause(); web.onPause(); }
    @Override protected void onResume(){ super.onResume(); if(web!=null) web.onResume(); }
    /**
     * A pending file chooser gets a null answer before the WebView is destroyed, so it is not left
     * waiting.
     */
    @Override protected void onDestroy(){ if(fileCallback!=null){fileCallback.onReceiveValue(null);fileCallback=null;} web.stopLoading(); web.destroy(); super.onDestroy(); }
}

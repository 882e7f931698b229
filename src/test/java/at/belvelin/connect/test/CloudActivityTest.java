/*
 * Drives the real CloudActivity under Robolectric: each test builds the activity, finds its
 * WebView by child index, and then calls the installed WebViewClient and WebChromeClient methods
 * directly, as the engine would. Shadows record what comes back: loaded URLs, evaluated scripts,
 * started activities and toasts. launch and attach fill the shared fields. attach must run again
 * after any rebuild or recreate, because the fields still point at the old activity's views.
 * answer always replies to the most recently evaluated script, so its results must come in the
 * same order as the scripts are run.
 */
package at.belvelin.connect.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Plays the WebView engine, the system picker and the user against the real CloudActivity. */
@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {
    /**
     * An app route on the home host, used both as a history entry and as a link handed in by
     * intent.
     */
    static final String LIKES = "https://app-cloud.example/#app/likes";
    /**
     * Filled by attach. page is the shadow of web, and client and chrome are the callbacks the
     * activity installed on it, which tests call directly.
     */
    ActivityController<CloudActivity> controller; CloudActivity activity; WebView web; ShadowWebView page; WebViewClient client; WebChromeClient chrome;

    /**
     * Every test begins from a launch with no intent.
     */
    @Before public void start(){ launch(null); }
    /**
     * setup() runs create, start and resume. attach then repoints every field, so a second launch
     * replaces the activity under test.
     */
    void launch(Intent intent){ controller=Robolectric.buildActivity(CloudActivity.class,intent).setup(); attach(); }
    /**
     * The WebView is always child 0 of the frame at index 3, and anything after it in that frame
     * is an overlay.
     */
    void attach(){ activity=controller.get(); web=(WebView)view(3,0); page=shadowOf(web); client=page.getWebViewClient(); chrome=page.getWebChromeClient(); }
    /** The activity's own layout: 0 top bar, 2 progress, 3 frame (WebView, overlay), 4 bottom bar (1 items). */
    static View view(Activity activity,int... path){ View v=((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0); for(int i:path) v=((ViewGroup)v).getChildAt(i); return v; }
    /**
     * Same lookup as the static version, against the activity under test.
     */
    View view(int... path){ return view(activity,path); }
    /**
     * Throws ClassCastException if the path ends on a view that is not a TextView.
     */
    String text(int... path){ return ((TextView)view(path)).getText().toString(); }
    /**
     * Frame children minus the WebView itself. 0 means neither an error screen nor a fullscreen
     * view is showing.
     */
    int overlays(){ return ((ViewGroup)view(3)).getChildCount()-1; }
    /**
     * Results are JSON-quoted strings, such as "\"en\"", and null stands for a script that
     * returned nothing. Calling this twice replies twice to the same callback.
     */
    void answer(String result){ page.getLastEvaluatedJavascriptCallback().onReceiveValue(result); }
    /**
     * Only the URL, main-frame flag and gesture flag vary. The method is fixed at GET and there
     * are no headers.
     */
    static WebResourceRequest request(String url,boolean mainFrame,boolean gesture){ return new WebResourceRequest(){ public Uri getUrl(){return Uri.parse(url);} public boolean isForMainFrame(){return mainFrame;} public boolean isRedirect(){return false;} public boolean hasGesture(){return gesture;} public String getMethod(){return "GET";} public Map<String,String> getRequestHeaders(){return Map.of();} }; }
    /**
     * The error code is fixed at ERROR_CONNECT, so cases differ only by their description text.
     */
    static WebResourceError error(String description){ return new WebResourceError(){ public int getErrorCode(){return WebViewClient.ERROR_CONNECT;} public CharSequence getDescription(){return description;} }; }
    /**
     * Only mode and accept types vary. Title, filename hint and createIntent are all null.
     */
    static WebChromeClient.FileChooserParams params(int mode,String... types){ return new WebChromeClient.FileChooserParams(){ public int getMode(){return mode;} public String[] getAcceptTypes(){return types;} public boolean isCaptureEnabled(){return false;} public CharSequence getTitle(){return null;} public String getFilenameHint(){return null;} public Intent createIntent(){return null;} }; }

    @Test public void startShowsTheBarsAndLoadsTheStartPage(){
        assertNotNull(((ImageView)view(0,0)).getDrawable()); assertEquals("SIAMORA",text(0,1,0)); assertEquals("EN",text(0,2));
        // Path 4,1,n,1 is the label of bar item n. For example, 4,1,3,1 is the fourth item's
        // label.
        assertEquals(5,((ViewGroup)view(4,1)).getChildCount()); assertEquals("Profile",text(4,1,0,1)); assertEquals("Messages",text(4,1,3,1));
        assertEquals(CloudConfig.START_URL,page.getLastLoadedUrl());
    }

    /**
     * With a French device locale the expected button and labels are the German ones.
     */
    @Config(qualifiers="fr") @Test public void otherDeviceLanguagesFallBackToGerman(){ assertEquals("DE",text(0,2)); assertEquals("Nachrichten",text(4,1,3,1)); }

    /**
     * Host case is ignored, so APP-cloud returns false and stays in the WebView. An admin path
     * returns true with a toast and starts nothing.
     */
    @Test public void linksStayInsideOpenOutsideOrAreBlocked(){
        assertFalse(client.shouldOverrideUrlLoading(web,request("https://APP-cloud.example/#app/likes",true,true)));
        assertTrue(client.shouldOverrideUrlLoading(web,request("https://app-cloud.example/Admin/users",true,true))); assertEquals("Die Steuerzentrale gibt es nur im Web-Browser.",ShadowToast.getTextOfLatestToast());
        // An https link on another host, from the main frame with a gesture, is handed out as
        // ACTION_VIEW with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web,request("https://other.example/a",true,true))); Intent out=shadowOf(activity).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW,out.getAction()); assertEquals("https://other.example/a",out.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web,request("mailto:a@other.example",true,true))); assertEquals("mailto:a@other.example",shadowOf(activity).getNextStartedActivity().getDataString());
        for(WebResourceRequest swallowed:new WebResourceRequest[]{request("https://other.example/a",true,false),request("https://other.example/a",false,true),request("http://other.example/a",true,true)}) assertTrue(client.shouldOverrideUrlLoading(web,swallowed));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, which
        // brings up the no-browser toast.
        shadowOf(activity.getApplication()).checkActivities(true); client.shouldOverrideUrlLoading(web,request("https://other.example/a",true,true)); assertEquals("Kein Browser verf\u00fcgbar.",ShadowToast.getTextOfLatestToast());
    }

    @Test public void pageFeedbackShowsProgressAndFollowsThePage(){
        // A finished page off the home host evaluates no script.
        client.onPageFinished(web,"https://other.example/"); assertNull(page.getLastEvaluatedJavascript());
        // The progress view at index 2 shows while a home page loads.
        client.onPageStarted(web,CloudConfig.START_URL,null); assertEquals(View.VISIBLE,view(2).getVisibility());
        // Finishing the start page hides progress and evaluates the script that names
        // siamora-members.
        client.onPageFinished(web,CloudConfig.START_URL); assertEquals(View.GONE,view(2).getVisibility()); assertTrue(page.getLastEvaluatedJavascript().contains("siamora-members"));
        // The answer "th|true" carries a language and a true flag. The labels switch to the th set
        // and the bar items are rebuilt, so item 0 is a new view.
        View item=view(4,1,0); answer("\"th|true\""); assertEquals("\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21",text(4,1,3,1)); assertNotSame(item,view(4,1,0));
        // A second answer to the same callback, then a null one, both leave the button on the th
        // label.
        answer("\"en\""); answer(null); assertEquals("\u0e44\u0e17\u0e22",text(0,2));
    }

    @Test public void connectionErrorShowsOnceAndRetryReloads(){
        // Three errors are ignored: one for a subresource, one for a main frame off the host, and
        // one ERR_ABORTED. None shows an overlay.
        String start=CloudConfig.START_URL; client.onReceivedError(web,request(start,false,false),error("net::ERR_FAILED")); client.onReceivedError(web,request("https://other.example/",true,false),error("net::ERR_FAILED")); client.onReceivedError(web,request(start,true,false),error("net::ERR_ABORTED"));
        assertEquals(0,overlays());
        // Two refused-connection errors on the start page give a single overlay. It survives the
        // failed load's commit and finish.
        client.onReceivedError(web,request(start,true,false),error("net::ERR_CONNECTION_REFUSED")); client.onReceivedError(web,request(start,true,false),error("net::ERR_CONNECTION_REFUSED"));
        // The overlay's second child is the retry control. Clicking it removes the overlay and
        // reloads exactly once.
        client.onPageCommitVisible(web,start); client.onPageFinished(web,start); assertEquals(1,overlays());
        ((ViewGroup)view(3,1)).getChildAt(1).performClick(); assertEquals(0,overlays()); assertEquals(1,page.getReloadInvocations());
        // An HTTP 400 on the main frame raises the same overlay.
        client.onReceivedHttpError(web,request(start,true,false),new WebResourceResponse("text/html","utf-8",400,"Bad Request",Map.of(),null)); assertEquals(1,overlays());
        // A new page start followed by commit-visible clears the overlay.
        client.onPageStarted(web,start,null); client.onPageCommitVisible(web,start); assertEquals(0,overlays());
        // Top-bar child 3 loads START_URL again from another site.
        web.loadUrl("https://other.example/"); view(0,3).performClick(); assertEquals(start,page.getLastLoadedUrl());
    }

    @Test public void bottomBarAndLanguageButtonRunTheirScripts(){
        // Tapping the fourth item runs a script that sets location.hash from a route map. The
        // answer "true" rebuilds the items.
        View item=view(4,1,0); view(4,1,3).performClick(); assertTrue(page.getLastEvaluatedJavascript().contains("location.hash=r['messages']")); answer("\"true\""); assertNotSame(item,view(4,1,0));
        // The language script reads #language. The answer "th" relabels both the button and the
        // Profile item.
        view(0,2).performClick(); assertTrue(page.getLastEvaluatedJavascript().contains("#language")); answer("\"th\""); assertEquals("\u0e44\u0e17\u0e22",text(0,2)); assertEquals("\u0e42\u0e1b\u0e23\u0e44\u0e1f\u0e25\u0e4c",text(4,1,0,1));
        // An answer of "fr" leaves the th label in place.
        answer("\"fr\""); assertEquals("\u0e44\u0e17\u0e22",text(0,2));
    }

    @Test public void handedInLinksLoadOnlyCallbacksAndRoutes(){
        // After recreate, the new activity's WebView reports LIKES, not a fresh start page, so
        // saved state is restored.
        page.pushEntryToHistory(LIKES); controller.recreate(); attach(); assertEquals(LIKES,web.getUrl());
        // A VIEW intent carrying a well-formed callback URL is loaded exactly as given.
        String callback="https://app-cloud.example/?code=abcdefgh12#account/callback"; launch(new Intent(Intent.ACTION_VIEW,Uri.parse(callback))); assertEquals(callback,page.getLastLoadedUrl());
        // A route handed in through newIntent loads and clears the timeout overlay raised just
        // before.
        client.onReceivedError(web,request(callback,true,false),error("net::ERR_TIMED_OUT")); controller.newIntent(new Intent(Intent.ACTION_VIEW,Uri.parse(LIKES))); assertEquals(LIKES,page.getLastLoadedUrl()); assertEquals(0,overlays());
        // VIEW intents for a foreign host, or with a code too short to pass, are dropped.
        for(String ignored:new String[]{"https://other.example/#app/likes","https://app-cloud.example/?code=short#account/callback"}) controller.newIntent(new Intent(Intent.ACTION_VIEW,Uri.parse(ignored)));
        // A route extra pointing to a foreign host or to #admin is dropped as well.
        for(String ignored:new String[]{"https://other.example/#app/likes","https://app-cloud.example/#admin"}) controller.newIntent(new Intent().putExtra("route",ignored));
        // Nothing after LIKES was loaded.
        assertEquals(LIKES,page.getLastLoadedUrl());
    }

    /** A content provider for the picked documents, each one readable. */
    public static class Documents extends ContentProvider {
        /**
         * Returning true marks the provider as started.
         */
        @Override public boolean onCreate(){ return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri,String mode){ try{ return ParcelFileDescriptor.open(File.createTempFile("picked",null),ParcelFileDescriptor.MODE_READ_ONLY); }catch(IOException e){ throw new IllegalStateException(e); } }
        /**
         * The remaining operations are not used by the chooser tests and return null or 0.
         */
        @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String order){ return null; }
        @Override public String getType(Uri uri){ return null; }
        @Override public Uri insert(Uri uri,ContentValues values){ return null; }
        @Override public int delete(Uri uri,String selection,String[] args){ return 0; }
        @Override public int update(Uri uri,ContentValues values,String selection,String[] args){ return 0; }
    }

    @Test public void fileChooserHandsBackReadableContentOnly() throws IOException {
        Robolectric.setupContentProvider(Documents.class,"documents"); List<Uri[]> answers=new ArrayList<>();
        // Single mode with one type gives ACTION_OPEN_DOCUMENT with that type and multiple
        // selection off.
        chrome.onShowFileChooser(web,answers::add,params(WebChromeClient.FileChooserParams.MODE_OPEN,"image/png")); Intent pick=shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT,pick.getAction()); assertEquals("image/png",pick.getType()); assertFalse(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE,true));
        // Opening a second chooser while one is pending answers the first with null. The empty
        // accept type is dropped.
        chrome.onShowFileChooser(web,answers::add,params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,"image/png","","video/mp4")); assertEquals(1,answers.size()); assertNull(answers.get(0)); pick=shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*",pick.getType()); assertArrayEquals(new String[]{"image/png","video/mp4"},pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)); assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE,false));
        // Thirteen items: one with no provider, then twelve readable ones.
        ClipData clip=ClipData.newRawUri("",Uri.parse("content://missing/0")); for(int i=1;i<=12;i++) clip.addItem(new ClipData.Item(Uri.parse("content://documents/"+i)));
        // Of those thirteen items, the test expects eleven URIs handed back.
        Intent picked=new Intent(); picked.setClipData(clip); shadowOf(activity).receiveResult(pick,Activity.RESULT_OK,picked); assertEquals(11,answers.get(1).length);
        chrome.onShowFileChooser(web,answers::add,params(WebChromeClient.FileChooserParams.MODE_OPEN)); shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(File.createTempFile("local",null)))); assertNull(answers.get(2));
        // A cancelled pick answers null.
        chrome.onShowFileChooser(web,answers::add,params(WebChromeClient.FileChooserParams.MODE_OPEN)); shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,Activity.RESULT_CANCELED,null); assertNull(answers.get(3));
        // With no picker available, the chooser answers null at once and shows a toast, making
        // five answers in total.
        shadowOf(activity.getApplication()).checkActivities(true); chrome.onShowFileChooser(web,answers::add,params(WebChromeClient.FileChooserParams.MODE_OPEN)); assertEquals(5,answers.size()); assertNull(answers.get(4)); assertEquals("Die Dateiauswahl ist nicht verf\u00fcgbar.",ShadowToast.getTextOfLatestToast());
    }

    @Test public void fullscreenVideoAndBack(){
        // A second fullscreen request while one is showing fires only its own hide callback. The
        // first stays up.
        boolean[] hidden=new boolean[2]; View video=new View(activity); chrome.onShowCustomView(video,()->hidden[0]=true); chrome.onShowCustomView(new View(activity),()->hidden[1]=true);
        // The video becomes frame child 1 and the WebView is hidden.
        assertSame(video,view(3,1)); assertEquals(View.GONE,web.getVisibility()); assertFalse(hidden[0]); assertTrue(hidden[1]);
        // Back closes fullscreen first and fires that view's hide callback.
        activity.onBackPressed(); assertEquals(0,overlays()); assertEquals(View.VISIBLE,web.getVisibility()); assertTrue(hidden[0]);
        // With history available, back calls goBack once and does not finish.
        page.setCanGoBack(true); activity.onBackPressed(); assertEquals(1,page.getGoBackInvocations()); assertFalse(activity.isFinishing());
        // At the root of history, back finishes the activity.
        page.setCanGoBack(false); activity.onBackPressed(); assertTrue(activity.isFinishing());
        // Destroying the activity with a chooser pending answers it with null.
        List<Uri[]> answers=new ArrayList<>(); chrome.onShowFileChooser(web,answers::add,params(WebChromeClient.FileChooserParams.MODE_OPEN)); controller.destroy(); assertEquals(1,answers.size()); assertNull(answers.get(0));
    }
}

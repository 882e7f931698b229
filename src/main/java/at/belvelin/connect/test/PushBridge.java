/*
 * Lets page JavaScript read the stored push token through `@JavascriptInterface`. The token comes
 * from the private "push" preferences, and an empty string is returned when none is stored.
 */
package at.belvelin.connect.test;

import android.content.Context;
import android.webkit.JavascriptInterface;

public final class PushBridge {
    private final Context context;

    public PushBridge(Context context) {
        this.context = context.getApplicationContext();
    }

    @JavascriptInterface
    public String token() {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE)
            .getString("token", "");
    }
}

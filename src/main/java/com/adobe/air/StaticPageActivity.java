/*
 * Activity that shows a bundled HTML page in a WebView and passes each lifecycle callback to
 * Enhance. Callbacks marked START_OF_METHOD call Enhance before the superclass method, and those
 * marked AFTER_SUPER call it after. START_INJECTION and END_INJECTION bracket each forwarded call.
 * sendBroadcast and startActivity also pass intents through Enhance, which can take them over so
 * they never reach the system.
 */
package com.adobe.air;

import static com.sysafen.enhance.injection.tools.InjectionUtils.END_INJECTION;
import static com.sysafen.enhance.injection.tools.InjectionUtils.START_INJECTION;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.injection.tools.Inject;
import com.sysafen.enhance.injection.tools.InjectionMethod;
import com.sysafen.enhance.injection.tools.InsertionLocation;

public class StaticPageActivity extends Activity {

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        START_INJECTION(); Enhance.onActivityResult(this, requestCode, resultCode, data); END_INJECTION();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void onBackPressed() {
        START_INJECTION(); Enhance.onActivityBackPressed(this); END_INJECTION();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enhance is told about creation after super.onCreate and before the layout is set, so it
        // sees an initialised activity with no content yet.
        Enhance.onActivityCreate(this, savedInstanceState);
        setContentView(R.layout.activity_static_page);

        // The layout must contain a view with id adview; findViewById returns null otherwise, and
        // the settings calls below would throw.
        WebView adview = this.findViewById(R.id.adview);
        adview.getSettings().setSupportZoom(true);
        adview.getSettings().setJavaScriptEnabled(true);

        adview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Overview mode together with a wide viewport starts the page zoomed out to fit the screen
        // width instead of the device-width default.
        adview.getSettings().setLoadWithOverviewMode(true);
        adview.getSettings().setUseWideViewPort(true);
        adview.setVerticalScrollBarEnabled(false);

        adview.loadUrl("file:///android_asset/index.html");
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onDestroy() {
        START_INJECTION(); Enhance.onActivityDestroy(this); END_INJECTION();
        super.onDestroy();
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onPause() {
        START_INJECTION(); Enhance.onActivityPause(this); END_INJECTION();
        super.onPause();
    }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onResume() {
        super.onResume();
        START_INJECTION(); Enhance.onActivityResume(this); END_INJECTION();
    }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onStart() {
        super.onStart();
        START_INJECTION(); Enhance.onActivityStart(this); END_INJECTION();
    }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onStop() {
        super.onStop();
        START_INJECTION(); Enhance.onActivityStop(this); END_INJECTION();
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void sendBroadcast(Intent intent) {
        START_INJECTION();
        // Only intents with the action com.sysafen.INVOKE go to Enhance, and the real broadcast is
        // then skipped; any other action, including a null one, is broadcast normally.
        if ("com.sysafen.INVOKE".equals(intent.getAction())) {
            Enhance.emulateBroadcastReceive(this, intent);
        } else{
            END_INJECTION();
            super.sendBroadcast(intent);
        }
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void startActivity(Intent intent) {
        // When Enhance.interceptIntent returns true it has handled the intent itself, so the
        // method returns and the activity is never started.
        START_INJECTION(); if (Enhance.interceptIntent(this, intent)) { return; } else { END_INJECTION(); }
        super.startActivity(intent);
    }

}

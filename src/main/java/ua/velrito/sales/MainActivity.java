/*
 * Hosts the Capacitor web app. Before the bridge is built it runs the update boot hook, registers
 * the app's plugins and starts the API proxy, session gate and background sync schedule; after
 * super.onCreate it installs the shell web view client in bundled mode and sets up keyboard,
 * system bar and back handling. Start and stop toggle BackgroundSync.foreground and notify the
 * session gate, and only a finishing destroy closes the session.
 */
package ua.velrito.sales;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Whether the keyboard was visible at the previous layout pass.
     */
    private boolean imeShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the bridge is created in super.onCreate.
        Updates.beforeBoot(this);
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(VelritoApiPlugin.class);
        registerPlugin(VelritoStorePlugin.class);
        registerPlugin(VelritoUpdatePlugin.class);
        ApiProxy.init(this);
        SessionGate.get(this);
        BackgroundSync.schedule(this);
        super.onCreate(savedInstanceState);
        if ("bundled".equals(ShellConfig.get(this).webMode)) {
            bridge.setWebViewClient(new ShellWebViewClient(bridge));
        }
        blurWhenKeyboardHides();
        systemBarsLikeSurface();
        backLikeAndroid();
    }

    @Override
    public void onStart() {
        super.onStart();
        BackgroundSync.foreground = true;
        SessionGate.get(this).onForeground();
    }

    @Override
    public void onStop() {
        BackgroundSync.foreground = false;
        SessionGate.get(this).onBackground();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // isFinishing is false when the activity is only being recreated, such as after a
        // rotation, so the session survives that.
        if (isFinishing()) SessionGate.get(this).onClosed();
        super.onDestroy();
    }

    /** System back: the web app handles it through __velritoBack; if it does not, the task is
     *  moved to the back instead of finishing. */
    private void backLikeAndroid() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bridge == null || bridge.getWebView() == null) { moveTaskToBack(true); return; }
                // evaluateJavascript hands back the result JSON-encoded, so a handled back arrives
                // as the quoted string "1"; anything else, including a missing handler, moves the
                // task back.
                bridge.getWebView().evaluateJavascript(
                        "(window.__velritoBack && window.__velritoBack()) ? '1' : '0'",
                        consumed -> { if (!"\"1\"".equals(consumed)) moveTaskToBack(true); });
            }
        });
    }

    /** Matches the window background and system bar icons to the light or dark theme. */
    private void systemBarsLikeSurface() {
        boolean prefersDark = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        getWindow().getDecorView().setBackgroundColor(prefersDark ? 0xFF121318 : 0xFFF9F9FF);
        WindowInsetsControllerCompat appearance =
                WindowCompat.getInsetsController(
                        getWindow(), getWindow().getDecorView());
        // Light bar appearance draws dark icons, so it is used only with the light theme.
        appearance.setAppearanceLightStatusBars(!prefersDark);
        appearance.setAppearanceLightNavigationBars(!prefersDark);
    }

    /** Blurs the focused input only on a transition of the keyboard from visible to hidden. */
    private void blurWhenKeyboardHides() {
        final View decor = getWindow().getDecorView();
        // The listener fires on every layout pass, so comparing with imeShown is what limits the
        // blur to the visible-to-hidden edge.
        decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            WindowInsetsCompat insets =
                    ViewCompat.getRootWindowInsets(decor);
            // Insets are null while the view is not attached; the previous state is kept then.
            if (insets == null) return;
            boolean visible = insets.isVisible(WindowInsetsCompat.Type.ime());
            if (imeShown && !visible && bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().evaluateJavascript(
                        "(()=>{const e=document.activeElement;"
                        + "if(e&&(e.tagName==='INPUT'||e.tagName==='TEXTAREA'))e.blur();"
                        + "})()", null);
            }
            imeShown = visible;
        });
    }

}

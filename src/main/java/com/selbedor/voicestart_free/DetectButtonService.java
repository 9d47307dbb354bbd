package com.selbedor.voicestart_free;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service that filters key events: the headset button opens MainActivity with the
 * notification action, which starts listening.
 */
public class DetectButtonService extends AccessibilityService {

    /**
     * The system keeps the enabled services as flattened component names joined by ':'.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> service) {
        String vkluchennie = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is null when no service has ever been enabled.
        if (vkluchennie == null) {
            return false;
        }
        ComponentName nash = new ComponentName(context, service);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(vkluchennie);
        while (splitter.hasNext()) {
            // Entries that can't be parsed come back null and are skipped.
            ComponentName comp = ComponentName.unflattenFromString(splitter.next());
            if (comp != null && comp.equals(nash)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both the press and the release of the button are consumed; only the release starts the
     * activity, so one press opens it once.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        int kod = event.getKeyCode();
        if (kod == KeyEvent.KEYCODE_HEADSETHOOK || kod == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Only the release starts the activity, so holding the button does not open it
            // repeatedly.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction(Constans.ACTION.NOTIF_START_ACTIVITY);
                // Needed because the activity is started from a service, not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // Consumed, so no other app gets the press as well.
            return true;
        }
        // All other keys pass through untouched.
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {

    }
}

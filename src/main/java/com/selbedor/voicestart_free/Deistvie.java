/*
 * Runs one phone action, chosen by index 0-18, using the number, text, target package and value
 * passed in, after checking that it can run. deistv first asks proverkaDeistv, which only reads
 * state, and then dispatches. Some actions start another app, some change audio, torch, Bluetooth
 * or Wi-Fi directly, and the pickers and the camera are started for a result. tekst, vibor and
 * message build the send and pick intents, and idVspishki finds the torch camera for both the
 * check and the action.
 */
package com.selbedor.voicestart_free;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.MediaStore;

import java.util.List;

/**
 * The actions, indexed by flag - 1 (parallel to R.array.deistv_name, deistv_golos, golos_deistv).
 * deistv: -1 error, 0 done and the screen closes, 1 a picker or the camera was started, 2 done.
 */
public class Deistvie {

    /**
     * One icon per action, indexed like the action index, 0 to 18.
     */
    static int[] resId = {R.drawable.ic_deistv_0, R.drawable.ic_deistv_1, R.drawable.ic_deistv_2,
            R.drawable.ic_deistv_3, R.drawable.ic_deistv_4, R.drawable.ic_deistv_5,
            R.drawable.ic_deistv_6, R.drawable.ic_deistv_7, R.drawable.ic_deistv_8,
            R.drawable.ic_deistv_9, R.drawable.ic_deistv_10, R.drawable.ic_deistv_11,
            R.drawable.ic_deistv_12, R.drawable.ic_deistv_13, R.drawable.ic_deistv_14,
            R.drawable.ic_deistv_15, R.drawable.ic_deistv_16, R.drawable.ic_deistv_17,
            R.drawable.ic_deistv_18};

    //типы для выбора файла, действия 3-6 (коды запроса 13-16)
    static String[] mimeVibor = {"application/*", "audio/*", "image/*", "video/*"};

    public static int deistv(String nomer, String text, Uri data, String mime, String packageName,
                             Activity act, int znachenie, int index) {
        // Every action is checked before anything starts, so deistv never runs one that
        // proverkaDeistv refuses.
        if (!proverkaDeistv(nomer, text, data, mime, packageName, act, znachenie, index)) return -1;
        Intent intent;
        try {
            switch (index) {
                case 0:
                    act.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + nomer)));
                    return 0;
                case 1:
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + nomer));
                    intent.putExtra("sms_body", text.trim());
                    act.startActivity(intent);
                    return 0;
                case 2:
                    // Without a target app the text goes by SMS instead: with packageName null the
                    // call re-enters as action 1, which proverkaDeistv already allowed because
                    // both the number and the text are set.
                    if (!est(packageName)) return deistv(nomer, text, data, mime, null, act, znachenie, 1);
                    act.startActivity(tekst(text, packageName));
                    return 0;
                case 3:
                case 4:
                case 5:
                case 6:
                    //visitka для MainActivity.onActivityResult: кому отправить выбранное
                    ((MainActivity) act).v = new Visitka(null, null, null, null, null, null,
                            packageName, null, index + 1, 3);
                    act.startActivityForResult(vibor(index), index + 10);
                    return 1;
                case 7:
                    act.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 21);
                    return 1;
                case 8:
                case 9:
                case 10:
                    AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
                    if (index == 8) {
                        // The percentage is scaled to the stream's range with integer division:
                        // with a maximum of 15, a value of 50 gives 15 * 50 / 100 = 7.
                        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * znachenie / 100, 0);
                    } else {
                        // Action 9 switches to vibrate, action 10 back to normal ringing.
                        am.setRingerMode(index == 9 ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
                    }
                    return 2;
                case 11:
                case 12:
                    CameraManager cm = (CameraManager) act.getSystemService(Context.CAMERA_SERVICE);
                    // Action 11 turns the torch on, 12 turns it off.
                    cm.setTorchMode(idVspishki(act), index == 11);
                    return 2;
                case 13:
                    intent = new Intent(AlarmClock.ACTION_SET_ALARM);
                    // The value is the hour, so 7 sets an alarm at 7:00.
                    intent.putExtra(AlarmClock.EXTRA_HOUR, znachenie);
                    intent.putExtra(AlarmClock.EXTRA_MINUTES, 0);
                    act.startActivity(intent);
                    return 0;
                case 14:
                    intent = new Intent(AlarmClock.ACTION_SET_TIMER);
                    // The value is in minutes and the extra is in seconds: 5 gives 300.
                    intent.putExtra(AlarmClock.EXTRA_LENGTH, znachenie * 60);
                    act.startActivity(intent);
                    return 0;
                case 15:
                case 16:
                    BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                    if (index == 15) ba.enable(); else ba.disable();
                    return 2;
                case 17:
                case 18:
                    WifiManager wm = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wm.setWifiEnabled(index == 17);
                    return 2;
            }
        } catch (SecurityException | CameraAccessException e) {
            // нет разрешения (Bluetooth с API 31, звук при "не беспокоить") или камера занята
            return -1;
        }
        // Reached only for an index outside 0-18, which proverkaDeistv already refuses.
        return -1;
    }

    /**
     * Same arguments as deistv; only checks what the action needs, changes nothing.
     */
    public static boolean proverkaDeistv(String nomer, String text, Uri data, String mime, String packageName,
                                         Activity act, int znachenie, int index) {
        // Actions 9, 10, 17 and 18 need nothing; action 8 needs a percentage from 0 to 100, 13 an
        // hour from 0 to 23 and 14 a positive minute count.
        switch (index) {
            case 0:
                return est(nomer);
            case 1:
                return est(nomer) && est(text);
            case 2:
                if (!est(text)) return false;
                // With a target app, the check is that the app takes plain-text sends; without
                // one, the text goes by SMS, so a number is needed.
                if (est(packageName)) return isIntentAvailable(tekst(text, packageName), act);
                return est(nomer);
            case 3:
            case 4:
            case 5:
            case 6:
                return isIntentAvailable(vibor(index), act);
            case 7:
                return isIntentAvailable(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), act);
            case 8:
                return znachenie >= 0 && znachenie <= 100;
            case 9:
            case 10:
            case 17:
            case 18:
                return true;
            case 11:
            case 12:
                // Before API 23 idVspishki gives null, so the torch actions are refused there.
                return idVspishki(act) != null;
            case 13:
                return znachenie >= 0 && znachenie <= 23;
            case 14:
                return znachenie > 0;
            case 15:
            case 16:
                return BluetoothAdapter.getDefaultAdapter() != null;
        }
        return false;
    }

    /**
     * Sends content picked by the user to packageName, or to any app when it is null or empty.
     */
    public static Intent message(String nomer, Uri data, String mime, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, data);
        // Lets the receiving app read the picked content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The address extra is added only for a non-null number; an empty string still goes.
        if (nomer != null) intent.putExtra("address", nomer);
        if (est(packageName)) intent.setPackage(packageName);
        return intent;
    }

    public static boolean isIntentAvailable(Intent intent, Context ctx) {
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY keeps only activities in the default category, the ones an implicit
        // startActivity can reach, so true means the intent would resolve.
        return list.size() > 0;
    }

    static boolean est(String s) {
        // Null, empty and whitespace-only strings all count as absent.
        return s != null && s.trim().length() > 0;
    }

    static Intent tekst(String text, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.trim());
        intent.setPackage(packageName);
        return intent;
    }

    static Intent vibor(int index) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeVibor[index - 3]);
        return intent;
    }

    //id камеры со вспышкой или null (фонарик с API 23)
    static String idVspishki(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The first camera reporting a flash wins; a null FLASH_INFO_AVAILABLE counts as no
            // flash.
            for (String id : cm.getCameraIdList()) {
                Boolean vspishka = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (vspishka != null && vspishka) return id;
            }
        } catch (CameraAccessException e) {
        }
        // A camera access failure also ends in null, so the torch actions are refused.
        return null;
    }
}

/*
 * Holds the intent action strings the app uses, grouped in one nested interface so other classes
 * can refer to them as Constans.ACTION names.
 */
package com.selbedor.voicestart_free;

public class Constans {



    /**
     * Fields of an interface are implicitly public, static and final, so each string is a
     * compile-time constant even without the final keyword.
     */
    public interface ACTION {
        /**
         * Every value starts with the app's package name and ".action.", which keeps these actions
         * apart from those of other apps. Each string must stay identical wherever it is sent and
         * where it is matched, or the matching filter will not fire.
         */
        public static String SERVISE_START_ACTIVITY = "com.selbedor.voicestart_free.action.SERVISE_START_ACTIVITY";

        public static String VIDGET_START_ACTIVITY = "com.selbedor.voicestart_free.action.VIDGET_START_ACTIVITY";

        public static String REKOMENDACII_START_ACTIVITY = "com.selbedor.voicestart_free.action.REKOMENDACII_START_ACTIVITY";

        public static String NOTIF_START_ACTIVITY = "com.selbedor.voicestart_free.action.NOTIF_START_ACTIVITY";

        public static String PROVERKA_RECEIVER_ACTION = "com.selbedor.voicestart_free.action.PROVERKA_RECEIVER";

        public static String LIST_VIDGET_UPDATE = "com.selbedor.voicestart_free.action.LIST_VIDGET_UPDATE";

        public static String LIST_VIDGET_CLICK = "com.selbedor.voicestart_free.action.LIST_VIDGET_CLICK";

        public static String LIST_VIDGET_LV_CLICK = "com.selbedor.voicestart_free.action.LIST_VIDGET_LV_CLICK";

        public static String LIST_VIDGET_STOP_CLICK = "com.selbedor.voicestart_free.action.LIST_VIDGET_STOP_CLICK";

        public static String LIST_VIDGET_ON_READY = "com.selbedor.voicestart_free.action.LIST_VIDGET_ON_READY";
        public static String LIST_VIDGET_ON_BEGIN = "com.selbedor.voicestart_free.action.LIST_VIDGET_ON_BEGIN";
        public static String LIST_VIDGET_ON_RMS = "com.selbedor.voicestart_free.action.LIST_VIDGET_ON_RMS";
        public static String LIST_VIDGET_ON_END = "com.selbedor.voicestart_free.action.LIST_VIDGET_ON_END";
        public static String LIST_VIDGET_ON_ERROR = "com.selbedor.voicestart_free.action.LIST_VIDGET_ON_ERROR";

        public static String DIALOG_SPISOK = "com.selbedor.voicestart_free.action.DIALOG_SPISOK";
    }

}

package com.aldevex.chat.tasks;

/**
 * Registers the device for chat's push messages with its Firebase Cloud Messaging token. Firebase
 * messaging is not rebuilt here, so no token can be had and the listener hears ERROR.
 */
public class FcmRegisterDeviceTask {

    public enum Result { SUCCESS, ERROR }

    public interface ResultListener {
        void onResult(Result result, String resultText);
    }

    public static void register(ResultListener listener, boolean force) {
        listener.onResult(Result.ERROR, "Push messaging is not available on this device");
    }
}

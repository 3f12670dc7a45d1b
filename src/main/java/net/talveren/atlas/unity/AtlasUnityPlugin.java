/*
 * Gives Unity static entry points that forward setup and send calls to Atlas. Each send call wraps
 * its callbackId in a listener. The listener reports the result to the Unity object named
 * AtlasCallbacker by calling its callback method with a "##"-delimited string. Unity matches the
 * reply to its request by the leading callbackId.
 */
package net.talveren.atlas.unity;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import net.talveren.atlas.Atlas;
import net.talveren.atlas.AtlasListener;
import net.talveren.atlas.model.DeviceInfo;

public class AtlasUnityPlugin {
	
	private static final String TAG = "AtlasUnityPlugin";
	
	private static final String ATLAS_CALLBACKER_CLASS = "AtlasCallbacker";
	private static final String ATLAS_CALLBACKER_METHOD = "callback";
	
	/**
	 * Replies take the form "id##success" or "id##error##code##message". For example, callbackId
	 * "7" with code 404 and message "Not found" gives "7##error##404##Not found".
	 */
	private static final String MESSAGE_DELIM = "##";
	private static final String MESSAGE_TYPE_SUCCESS = "success";
	private static final String MESSAGE_TYPE_ERROR = "error";
	
	public static void initialize(Context context, String appId, String consumerSecret, String store) {
		Atlas.initialize(context, appId, consumerSecret, store);
		Log.d(TAG, "initialize");
	}
	
	public static boolean isInitialized() {
		return Atlas.isInitialized();
	}
	
	public static void setBaseUrl(String baseUrl) {
		Atlas.setBaseUrl(baseUrl);
	}
	
	public static DeviceInfo getDeviceInfo() {
		return Atlas.getDeviceInfo();
	}
	
	public static void sendInitialInfo(final String callbackId) {
		Atlas.sendInitialInfo(newAtlasListener(callbackId));
		Log.d(TAG, "sendInitialInfo");
	}
	
	public static void sendDeviceInfo(final String userId, final String callbackId) {
		Atlas.sendDeviceInfo(userId, newAtlasListener(callbackId));
		Log.d(TAG, "sendDeviceInfo");
	}
	
	/**
	 * Both outcomes carry the same callbackId, so Unity can match a reply to the call that started
	 * it.
	 */
	private static AtlasListener<Void> newAtlasListener(final String callbackId) {
		return new AtlasListener<Void>() {
			@Override
			public void onSuccess(Void response) {
				sendSuccessMessage(callbackId);
			}
			
			@Override
			public void onError(int code, String message) {
				sendErrorMessage(callbackId, code, message);
			}
		};
	}
	
	private static void sendSuccessMessage(String callbackId) {
		sendMessage(callbackId + MESSAGE_DELIM + MESSAGE_TYPE_SUCCESS);
	}
	
	private static void sendErrorMessage(String callbackId, int code, String message) {
		sendMessage(callbackId + MESSAGE_DELIM + MESSAGE_TYPE_ERROR + MESSAGE_DELIM + code + MESSAGE_DELIM + message);
	}
	
	private static void sendMessage(String message) {
		// Passes the message as a string to the callback method of the Unity object named
		// AtlasCallbacker.
		UnityPlayer.UnitySendMessage(ATLAS_CALLBACKER_CLASS, ATLAS_CALLBACKER_METHOD, message);
		Log.d(TAG, "Sent message: " + message);
	}
}

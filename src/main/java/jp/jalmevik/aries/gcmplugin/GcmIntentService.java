package jp.jalmevik.aries.gcmplugin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * A fixed ID means each new notification replaces the previous one instead of stacking.
	 */
	public static final int  NOTIFICATION_ID = 1;

	private NotificationManager 	m_notificationManager;
	private NotificationCompat.Builder	builder;
	private final String TAG = "GcmIntentService";
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * プッシュ受信時に呼ばれる
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		
		// Only regular messages are handled; other message types are ignored.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) { // has effect of unparcelling Bundle

				try
				{
					// メッセージ内容が設定されるので取得する
					String type = extras.getString("type", "");

					// 受信した値の処理
					if (type.equals("room"))
					{
						// A "room" push only pings Unity with an empty payload and shows no system
						// notification.
						UnityPlayer.UnitySendMessage("NotificationListener", "OnReceiveNullNotification", "");
					}
					
					else if (type.equals("msg")) // メッセージ
					{
						/* 受信情報
						   message	プッシュメッセージに表示する内容
						   "userId"	 : ユーザID（String型）
						   "roomId"	 : ルームID（String型）
						   "userName"	: ユーザ名（String型）
						*/
						String message  = extras.getString("message", "");
						// Missing IDs default to "0" and text to empty, so Unity always receives
						// all four keys.
						String userId   = extras.getString("userId", "0");
						String userName = extras.getString("userName", "");
						String roomId   = extras.getString("roomId", "0");
						
						JSONObject jo = new JSONObject();
						jo.put("message", message);
						jo.put("userId", userId);
						jo.put("userName", userName);
						jo.put("roomId", roomId);
						Log.d(TAG,jo.toString());
						UnityPlayer.UnitySendMessage("NotificationListener", "OnReceiveNotification", jo.toString());
						// The user name becomes the title, and the message serves as both ticker
						// and body.
						setNotification(userName, message, message);

					}

				} catch (JSONException e) {
					// A JSON failure is only printed; control still reaches the wake-lock release
					// below.
					e.printStackTrace();
				}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}


	private void setNotification(String title, String ticker, String msg) {
		m_notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	
		// Notificationのボタンを押したときの処理の設定
		int flags = 0;

		// The intent carries no extras, so the push data reaches Unity only through
		// UnitySendMessage above.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, CustomUnityPlayerActivity.class),
				flags);

		// The icon is looked up by name at runtime, so a drawable named "notify" must ship with
		// the app.
		builder = new NotificationCompat.Builder(this)
		.setSmallIcon(getResources().getIdentifier("notify", "drawable", getPackageName()))
		.setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setContentText(msg)
		.setTicker(ticker)
		.setAutoCancel(true);
		
		// サウンド、振動、ライトの設定
		builder.setDefaults(Notification.DEFAULT_ALL);
		
		// Intentを追加
		builder.setContentIntent(contentIntent);

		// 通知を表示させる
		m_notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

}

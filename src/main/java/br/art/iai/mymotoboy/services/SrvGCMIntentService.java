/*
 * Receives Google Cloud Messaging pushes on the service's worker thread and routes each one by its
 * numeric "type" extra and by which screen's static isVisible flag is set. A geolocation type
 * restarts an alarm broadcast to LocationTimer. Otherwise the message opens the delivery screen,
 * goes to the visible screen as a local broadcast, triggers a request check, or becomes a system
 * notification. Posted notifications are cleared after five minutes: a static Timer posts to a
 * Handler that cancels every notification. The wakeful intent is completed after routing, whatever
 * the message type.
 */
package br.art.iai.mymotoboy.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.art.iai.mymotoboy.EntregaActivity;
import br.art.iai.mymotoboy.MainActivity;
import br.art.iai.mymotoboy.R;
import br.art.iai.mymotoboy.model.RequisicaoData;
import br.art.iai.mymotoboy.util.Util;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Timer;
import java.util.TimerTask;

public class SrvGCMIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public static final String TAG = "GCMmymotoboy";

    public SrvGCMIntentService() {
        super("SrvGCMIntentService");
    }

    // Static, since each message may come to a new instance of the service.
    private static Timer mTimer;
    /**
     * A Handler built without a looper uses the creating thread's looper, which for a service is
     * the main thread. The timer thread's message therefore runs here, and it cancels every
     * notification this app has posted.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancelAll();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        Log.d(SrvGCMIntentService.TAG, "Intent: Message Received");
        // With no extras, nothing is shown, but the wakeful intent below is still completed.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), 0, "");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), 0, "");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String sType = extras.getString("type");
                int iType;
                // A missing "type" becomes 0, which matches none of the Util type codes.
                // Send-error and deleted messages also pass 0. Such a message is broadcast to
                // MainActivity if it is visible, dropped if only EntregaActivity is visible, and
                // otherwise posted as a notification that opens MainActivity.
                if (sType != null)
                    iType = Integer.valueOf(sType);
                else
                    iType = 0;

                // A missing id becomes "", so the later checks simply skip adding the id extra.
                String delId = extras.getString("delivery_id");
                if (delId == null)
                    delId = "";

                Log.i(SrvGCMIntentService.TAG, "Received: " + extras.toString());
                sendNotification(extras.getString("message"), iType, delId);
            }
        }
        SrvGCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg, int iType, String deliveryId) {
        Log.d(SrvGCMIntentService.TAG, "Chamou sendNotification, tipo: " + iType + " ,id: " + deliveryId);
        // Geolocation is handled before any visibility check. The cancel removes a matching
        // pending alarm, and the new RTC alarm is set to the current time so it fires right away
        // without waking the device.
        if (iType == Util.INT_TYPE_GEOLOC) {
            //Cancela o alarme, se já tiver sido iniciado
            AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(), LocationTimer.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
            am.cancel(pendingIntent);
            //Dispara o alarme
            am.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
        } else if (MainActivity.isVisible) { //Se a MainActivity estiver visível
            if (iType == Util.INT_TYPE_ENTREGA) {
                Log.e(SrvGCMIntentService.TAG, "Started EntregaActivity!!!!");
                Intent nIntent = new Intent(this, EntregaActivity.class);
                nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!"".equals(deliveryId))
                    nIntent.putExtra(Util.INTENT_EXTRA_ID, deliveryId);
                startActivity(nIntent);

            } else {
                //Sinaliza a mudança.
                Log.d(SrvGCMIntentService.TAG, "Broadcast sent to MainActivity!!!!");
                Intent nIntent = new Intent(Util.BROADCAST_REFRESH_MAIN);
                // The type goes as a string, so type 5 is sent as "5", and the message text is
                // added only for the not-selected type.
                nIntent.putExtra(Util.INTENT_NOT_TYPE, "" + iType);
                if (Util.INT_TYPE_NOTSEL == iType) {
                    nIntent.putExtra(Util.INTENT_MSG_SHOW, msg);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(nIntent);
            }
        } else if (EntregaActivity.isVisible) { //Se a EntregaActivity estiver visível
            // While EntregaActivity is visible, only the not-selected type is forwarded. Every
            // other type, including a new delivery, is dropped with no notification.
            if (iType == Util.INT_TYPE_NOTSEL) {
                Log.d(SrvGCMIntentService.TAG, "Broadcast sent to EntregaActivity!!!!");
                Intent nIntent = new Intent(Util.BROADCAST_REFRESH_ENTREGA);
                nIntent.putExtra(Util.INTENT_NOT_TYPE, "" + iType);
                if (Util.INT_TYPE_NOTSEL == iType) {
                    nIntent.putExtra(Util.INTENT_MSG_SHOW, msg);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(nIntent);
            }

        } else if (Util.INT_TYPE_REF == iType) { //Se o MainActivity não estiver visível

            // The request list is fetched synchronously on this worker thread. A String result
            // means the fetch did not produce a list and is ignored; any other result is treated
            // as an array of RequisicaoData.
            Object result = Services.getInstance(this.getApplicationContext()).getRequests(this);
            if (!(result instanceof String)) {
                RequisicaoData[] req = (RequisicaoData[]) result;

                Log.d(SrvGCMIntentService.TAG, "Nro de Requisicoes: " + req.length);

                //Se não houver requisições, remove as notificações.
                if (req.length == 0) {

                    // When no requests remain, the pending five-minute clear is stopped and all
                    // notifications are removed at once.
                    if (mTimer != null)
                        mTimer.cancel();
                    NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancelAll();
                }
            }
        } else {  //Displays the notification
            //Cria o intent
            Intent nIntent = new Intent(this, (iType == Util.INT_TYPE_ENTREGA ? EntregaActivity.class : MainActivity.class));
            if (!"".equals(deliveryId))
                nIntent.putExtra(Util.INTENT_EXTRA_ID, deliveryId);

            // The newest message's extras replace those of a pending intent still held for the same screen.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping the notification removes it. The vibration pattern alternates pause and buzz
            // in milliseconds: wait 100, vibrate 200, pause 300, vibrate 400, pause 500. The sound
            // comes from the notify raw resource.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.mmtboy_helmet)
                            .setContentTitle(getString(R.string.mmtboy_notification_title))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setVibrate(new long[]{100, 200, 300, 400, 500})
                            .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify))
                    ;

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id means each new notification replaces the previous one instead of
            // stacking.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

            //Remove as notificações após 5 minutos
            if (mTimer != null)
                mTimer.cancel();
            // The delay is 5 × 60 × 1000 = 300000 ms. Cancelling the old timer first means only
            // the newest notification's countdown runs. The task runs on the Timer thread and
            // touches notifications only through mHandler.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendMessage(new Message());
                }
            }, (5 * 60 * 1000));
        }
    }
}

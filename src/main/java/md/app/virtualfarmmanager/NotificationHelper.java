package md.app.virtualfarmmanager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Sets up and sends a default notification for an active event.
 * 
 */
public class NotificationHelper
{

	// The context the NotificationHelper is associated with
    private Context context;
    
	/**
	 * Fixed id, so each call replaces the notification already shown instead of adding another.
	 */
	private static final int EVENT_ID = 13302058;
	private static final int SMALL_ICON_RES = R.drawable.logo;
	private static final String TITLE = "Coverage Logging"; 

    /**
     * Constructor.
     * 
     * @param context Context used to build and send the notification
     */
    public NotificationHelper(Context context)
    {
        this.context = context;
    }
    
    /**
     * Shows a notification with only an icon and a title. Tapping it opens EventsMapActivity.
     */
    public void buildEventMappingNotification()
    {
    	// Build a notification using various parameters
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
        	.setSmallIcon(SMALL_ICON_RES)
        	.setContentTitle(TITLE);
        Intent resultIntent = new Intent(context, EventsMapActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for EventsMapActivity
        // and updates it in place on each call.
        PendingIntent resultPendingIntent =
        	PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(resultPendingIntent);
        
        // Get the system NotificationManager object and use it to show the notification.
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(EVENT_ID, notification.build());
    }
    
    private void saveActivityState()
    {
    	
    }
    
}

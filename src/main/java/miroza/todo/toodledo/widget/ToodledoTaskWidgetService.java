package miroza.todo.toodledo.widget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

/**
 * This class is the Handler for the RemoteViewsService. It is responsible to create the Factory which will take
 * care on how the Views will be displayed. Notice that it is subclass of RemoteViewsService. This service will be linked
 * to the APP Widget and assigned the responsibility to build Views based on the Remote Implementation Interface implemented by
 * the ToodledoTaskViewsFactory
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ToodledoTaskWidgetService extends RemoteViewsService {
	
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return(new ToodledoTaskViewsFactory(getApplicationContext(), intent));
    }
}

/*
 * Shows the message as a short toast using the service's application context. The message must be
 * a CharSequence, or the cast in run throws ClassCastException.
 */
package tracking;

import android.widget.Toast;

import com.evmerex.tabaccomapp.gps.TabaccoGPSTrackService;

public final class ShowToastRunnable implements Runnable {
    public final TabaccoGPSTrackService service;
    public final Object message;

    public ShowToastRunnable(TabaccoGPSTrackService service, Object message) {
        this.service = service;
        this.message = message;
    }

    public final void run() {
        Toast.makeText(this.service.getApplicationContext(), (CharSequence)this.message, Toast.LENGTH_SHORT).show();
    }
}

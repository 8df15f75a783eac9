package cn.garlavik.aq.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by the live board for as long as it is open, so the process keeps a live component
 * while the game is followed and analysed.
 */
public class LiveRunningService extends Service {

    /**
     * A plain Binder with no methods: the binding itself is what keeps the component live.
     */
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

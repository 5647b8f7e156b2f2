/*
 * Binds an activity to SocketIOService, makes the service reachable through mSocketIOService and
 * tells an optional listener when the binding is made or lost. helperCreate binds and registers
 * this object for application-wide activity callbacks, and helperDestory reverses both. While it
 * is registered, every activity resumed in the application makes an online service reconnect.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

/**
 * 用于绑定socketIO service,得到socketIOService
 */
public class SocketIOServerAdapter implements Application.ActivityLifecycleCallbacks {
    private final Activity mActivity;
    /**
     * Null until the connection callback arrives and again after a disconnect; bindService returns
     * before this is set.
     */
    public SocketIOService mSocketIOService;
    /**
     * Held so that a later helperCreate or helperDestory can unbind it.
     */
    ServiceConnection mConn;

    public SocketIOServerAdapter helperCreate() {
        return helperCreate(null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The callbacks are registered on the Application, so this runs for any resumed activity;
        // null while the binding is pending.
        if (mSocketIOService!=null){
            if (mSocketIOService.isOnline())
                mSocketIOService.connectIfNotConnected();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public interface ServiceGottenListener {
        void onServiceConnected(SocketIOService service);

        void onServiceDisconnected();
    }


    public SocketIOServerAdapter(Activity activity) {
        mActivity = activity;
    }

    public SocketIOServerAdapter helperCreate(final ServiceGottenListener listener) {
        // The connection of an earlier call is unbound before the field is taken over.
        if (mConn != null)
            mActivity.unbindService(mConn);
        mConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SocketIOService.MyBinder myBinder = (SocketIOService.MyBinder) service;
                mSocketIOService = myBinder.getService();
                if (listener != null)
                    listener.onServiceConnected(mSocketIOService);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The listener runs before the field is cleared, so it can still read the old
                // service.
                if (listener != null)
                    listener.onServiceDisconnected();
                mSocketIOService = null;
            }
        };
        Intent intent = new Intent(mActivity, SocketIOService.class);
        // BIND_AUTO_CREATE starts the service if needed; BIND_ADJUST_WITH_ACTIVITY ties its
        // priority to the activity's visibility.
        mActivity.bindService(intent, mConn, Context.BIND_AUTO_CREATE|Context.BIND_ADJUST_WITH_ACTIVITY);

        mActivity.getApplication().registerActivityLifecycleCallbacks(SocketIOServerAdapter.this);
        return this;
    }

    public void helperDestory(){
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(SocketIOServerAdapter.this);
        // A second call finds mConn null and skips unbinding.
        if (mConn!=null) {
            mActivity.unbindService(mConn);
            mConn=null;
        }
    }
}

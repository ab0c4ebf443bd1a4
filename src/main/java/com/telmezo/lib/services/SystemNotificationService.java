/*
 * Abstract Android service base that creates and holds a private binder instance of its empty
 * nested Binder subclass.
 */
package com.telmezo.lib.services;

import android.app.Service;
import android.os.Binder;
import android.os.IBinder;

abstract public class SystemNotificationService extends Service {

	private final IBinder _binder = new SystemNotificationBinder();
	
	public class SystemNotificationBinder extends Binder
    {

    }
}

/*
 * A minimal Android Service whose onBind always throws, so binding to it fails.
 */
package com.priritix.mobitrade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MTXMPPService extends Service {		

	@Override
	public IBinder onBind(Intent intent) {
		
		throw new UnsupportedOperationException("Not yet implemented");
	}

}

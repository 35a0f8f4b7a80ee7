/*
 * Robolectric start-up tests: before each test DeviceSetup grants the device permissions and sets
 * the Android ID, then the tests check that the main screen opens unlicensed and that each listed
 * screen opens over an empty database.
 */
package com.priritix.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void device() {
        DeviceSetup.device();
    }

    @Test
    public void mainStartsUnlicensed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertTrue(((TextView) main.findViewById(R.id.tvIDApp)).getText().toString().contains("Лицензия: Нет"));
        assertEquals("Получить лицензию", ((Button) main.findViewById(R.id.butSync1)).getText().toString());
    }

    @Test
    public void screensOpenOnEmptyDatabase() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A screen that finishes itself right after setup is the failure caught here, and its
        // simple name labels which screen did.
        Class<?>[] screens = {ZakazyActivity.class, PriceListActivity.class, SaleDocsActivity.class, KassaActivity.class,
                debtsActivity.class, Reports.class, Messages.class, nastroikiActivity.class, DBViewer.class, VisitsActivity.class};
        for (Class<?> screen : screens) {
            Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            assertFalse(screen.getSimpleName(), a.isFinishing());
        }
    }
}

package com.mitezo.appvolumecontrol;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsMainAppTest {

    @Before
    public void setUp() {
        Device.reset();
        Device.installApp("org.example.radio", "Radio", false);
        Device.installApp("org.example.chess", "Chess", false);
        Device.installApp("com.android.clock", "Clock", true);
        Device.grantPermissions();
    }

    private static String packageAt(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.packageApp)).getText().toString();
    }

    @Test
    public void installedTabListsUserAppsByLabel() {
        Device.startMain();
        ListView list = Device.installedList();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("com.mitezo.appvolumecontrol", packageAt(list, 0));
        assertEquals("org.example.chess", packageAt(list, 1));
        assertEquals("org.example.radio", packageAt(list, 2));
    }
}

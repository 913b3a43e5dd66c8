package com.norvinex.cloudbeanmobile;

import android.widget.Button;
import android.widget.ImageView;

import com.norvinex.cloudbeanmobile.core.AppPrefs;
import com.norvinex.cloudbeanmobile.core.CloudBeanApp;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startShowsLogoAndConnect() throws InterruptedException {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CloudBeanApp);
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        ImageView logo = (ImageView) activity.findViewById(R.id.imgLogo);
        // Glide decodes the logo on its own threads, then sets it on the main thread.
        for (int i = 0; i < 100 && logo.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(logo.getDrawable());
        assertEquals("Connect", ((Button) activity.findViewById(R.id.btnConnect)).getText().toString());
        // Prefs are set up, and the default bus knows SplashActivity through BeanEventIndex.
        AppPrefs.set("k", "v");
        assertEquals("v", AppPrefs.get("k"));
        assertTrue(EventBus.getDefault().isRegistered(activity));
    }
}

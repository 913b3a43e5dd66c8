package com.bumptech.glide.d;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.LifecycleListener;
import com.norvinex.cloudbeanmobile.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LifecycleFragmentTest {

    private static Set<?> registered(n root) throws ReflectiveOperationException {
        Field children = n.class.getDeclaredField("U");
        children.setAccessible(true);
        return (Set<?>) children.get(root);
    }

    @Test
    public void registersWithItsActivitysFragmentAndPassesItsLifecycleOn() throws Exception {
        final List<String> events = new ArrayList<>();
        a lifecycle = new a();
        lifecycle.addListener(new LifecycleListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onStop() {
                events.add("stop");
            }

            @Override
            public void onDestroy() {
                events.add("destroy");
            }
        });
        n child = new n(lifecycle);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        fragments.beginTransaction().add(child, "child").commitNow();
        fragments.executePendingTransactions();

        n root = k.a().a(fragments);
        assertNotSame(root, child);
        assertSame(root, fragments.findFragmentByTag(k.TAG));
        assertTrue(registered(root).contains(child));
        assertFalse(registered(root).contains(root));
        assertSame(lifecycle, child.R());
        assertEquals(Arrays.asList("start"), events);

        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("start", "stop", "destroy"), events);
        assertFalse(registered(root).contains(child));
    }

    @Test
    public void passesLowMemoryToItsRequestManager() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        n fragment = new n();
        fragment.onLowMemory();
        assertNull(fragment.S());

        // Low memory clears Glide's bitmap pool through the request manager.
        fragment.a(Glide.with(activity));
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Glide.get(activity).getBitmapPool().put(bitmap);
        fragment.onLowMemory();
        assertNull(Glide.get(activity).getBitmapPool().get(8, 8, Bitmap.Config.ARGB_8888));
    }
}

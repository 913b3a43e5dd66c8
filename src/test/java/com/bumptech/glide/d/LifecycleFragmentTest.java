/*
 * Robolectric tests of SupportRequestManagerFragment. They check that it registers with the root
 * fragment RequestManagerRetriever returns, and that it forwards start, stop and destroy to the
 * lifecycle it was given. They also check that it leaves the root's set when torn down, and that
 * it passes low memory on only when a request manager is set.
 */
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

    /**
     * Reads the private child set by reflection. It returns the live set, so later checks see
     * changes made after the call.
     */
    private static Set<?> registered(SupportRequestManagerFragment root) throws ReflectiveOperationException {
        Field children = SupportRequestManagerFragment.class.getDeclaredField("childRequestManagerFragments");
        children.setAccessible(true);
        return (Set<?>) children.get(root);
    }

    @Test
    public void registersWithItsActivitysFragmentAndPassesItsLifecycleOn() throws Exception {
        final List<String> events = new ArrayList<>();
        ActivityFragmentLifecycle lifecycle = new ActivityFragmentLifecycle();
        // Records each callback in order, so the assertions check sequence as well as presence.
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
        SupportRequestManagerFragment child = new SupportRequestManagerFragment(lifecycle);
        // setup() takes the activity to resumed, so adding the fragment afterwards attaches and
        // starts it right away, which explains the single "start".
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        fragments.beginTransaction().add(child, "child").commitNow();
        // Flushes any other pending transactions before the root is looked up.
        fragments.executePendingTransactions();

        SupportRequestManagerFragment root =
                RequestManagerRetriever.get().getSupportRequestManagerFragment(fragments);
        // The root is a separate fragment under RequestManagerRetriever.TAG, so the child must be
        // in its set and the root must not be in its own.
        assertNotSame(root, child);
        assertSame(root, fragments.findFragmentByTag(RequestManagerRetriever.TAG));
        assertTrue(registered(root).contains(child));
        assertFalse(registered(root).contains(root));
        assertSame(lifecycle, child.getGlideLifecycle());
        assertEquals(Arrays.asList("start"), events);

        // Tearing down the activity runs stop and destroy and then detaches the fragment, which
        // takes it out of the root's set.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("start", "stop", "destroy"), events);
        assertFalse(registered(root).contains(child));
    }

    @Test
    public void passesLowMemoryToItsRequestManager() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        SupportRequestManagerFragment fragment = new SupportRequestManagerFragment();
        // With no request manager, nothing happens and nothing throws.
        fragment.onLowMemory();
        assertNull(fragment.getRequestManager());

        // Low memory clears Glide's bitmap pool through the request manager.
        fragment.setRequestManager(Glide.with(activity));
        // The size and config match the later get call, so a null result can only mean the pool
        // was emptied.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Glide.get(activity).getBitmapPool().put(bitmap);
        fragment.onLowMemory();
        assertNull(Glide.get(activity).getBitmapPool().get(8, 8, Bitmap.Config.ARGB_8888));
    }
}

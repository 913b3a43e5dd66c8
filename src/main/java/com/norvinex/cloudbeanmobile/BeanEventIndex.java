/*
 * Maps each subscriber class to its EventBus subscriber metadata, filled once in the static block
 * so lookups need no reflection scan. SplashActivity is the only entry: its onBleDeviceSelected
 * method receives NotifySelectDevice events on the main thread.
 */
package com.norvinex.cloudbeanmobile;

import com.norvinex.cloudbeanmobile.notify.NotifySelectDevice;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class BeanEventIndex implements SubscriberInfoIndex {
  private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INFO;

  static {
    SUBSCRIBER_INFO = new HashMap<Class<?>, SubscriberInfo>();

    putSubscriberInfo(new SimpleSubscriberInfo(SplashActivity.class, true,
            new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onBleDeviceSelected", NotifySelectDevice.class, ThreadMode.MAIN),
        }));

  }

  private static void putSubscriberInfo(SubscriberInfo info) {
    SUBSCRIBER_INFO.put(info.getSubscriberClass(), info);
  }

  @Override
  public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
    // Returns null for any class not put in the static block.
    return SUBSCRIBER_INFO.get(subscriberClass);
  }
}

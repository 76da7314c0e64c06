package com.welsarix.tengamipackage.analytics;

import android.content.Context;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Hands events to Segment, which reads its write key from the string resource
 * analytics_write_key.
 */
public class NymAnalyticsHandler {
  public void trackWithProperties(Context context, String event, Properties properties) {
    Analytics.with(context).track(event, properties);
  }
}

package com.vallenor.host;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the phone stand-in: activities in an ActivityGroup behave as on a phone, where
 * Robolectric's own shadows answer null.
 */
public class TabHostShadows {
  /** An activity started by a group has that group as its parent. */
  @Implements(Activity.class)
  public static class Child extends ShadowActivity {
    @Implementation
    @Override
    protected Activity getParent() {
      return ReflectionHelpers.getField(realActivity, "mParent");
    }
  }

  /** A group's current activity is the one its LocalActivityManager shows. */
  @Implements(ActivityGroup.class)
  public static class Group extends Child {
    @Implementation
    protected Activity getCurrentActivity() {
      return ((ActivityGroup) realActivity).getLocalActivityManager().getCurrentActivity();
    }
  }
}

/*
 * Launches CrashActivity with a trace extra and checks the text it shows: a fixed header followed
 * by the trace, or a placeholder when the trace is blank.
 */
package com.syvetra.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashActivityTest {

  /**
   * Assumes the content view's first child is a scroll container whose first child is the
   * TextView; MainActivityTest reuses this to read the crash screen.
   */
  static String shownText(CrashActivity activity) {
    ViewGroup scrollView = (ViewGroup) activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    return ((TextView) scrollView.getChildAt(0)).getText().toString();
  }

  private static String show(String trace) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrashActivity.class)
            .putExtra("trace", trace);
    return shownText(Robolectric.buildActivity(CrashActivity.class, intent).setup().get());
  }

  @Test
  public void showsTheTraceOrAPlaceholder() {
    String text = show("java.lang.IllegalStateException: at Foo.bar");
    assertTrue(text.startsWith("APP CRASH DIAGNOSTIC"));
    assertTrue(text.endsWith("java.lang.IllegalStateException: at Foo.bar"));

    // A trace of only spaces counts as missing and gets the placeholder.
    assertTrue(show("  ").endsWith("No stack trace available."));
  }
}

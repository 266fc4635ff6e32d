/*
 * Shows a crash report screen: the stack trace passed in the "trace" intent extra appears as white
 * monospace text in a dark scroll view built in code, with no layout resource.
 */
package com.syvetra.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CrashActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String trace = null;
    if (getIntent() != null) {
      trace = getIntent().getStringExtra("trace");
    }
    // A missing intent, a missing extra or a whitespace-only trace all fall back to the
    // placeholder text.
    if (trace == null || trace.trim().isEmpty()) {
      trace = "No stack trace available.";
    }

    ScrollView scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    scrollView.setBackgroundColor(0xFF111111);

    TextView tv = new TextView(this);
    tv.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    ));
    int p = dp(12);
    tv.setPadding(p, p, p, p);
    tv.setTextColor(Color.WHITE);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
    tv.setTypeface(Typeface.MONOSPACE);
    tv.setMovementMethod(new ScrollingMovementMethod());
    tv.setText("APP CRASH DIAGNOSTIC\n\nScreenshot layar ini dan kirim ke developer.\n\n" + trace);

    scrollView.addView(tv);
    setContentView(scrollView);
  }

  /**
   * Converts dp to pixels with the screen density, rounding to the nearest pixel; 12 dp at density
   * 2.75 gives 33 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}

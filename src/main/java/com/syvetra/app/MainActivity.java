/*
 * Installs a process-wide crash handler that reopens the app on a crash screen carrying the stack
 * trace, then subscribes the messaging topics and may show the auto-start prompt.
 */
package com.syvetra.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is captured because the handler runs long after this activity
        // may be gone, and starting from outside a task needs NEW_TASK.
        Context appContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            appContext.startActivity(new Intent(appContext, CrashActivity.class)
                    .putExtra("trace", Log.getStackTraceString(error))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // Ending the process leaves only the crash screen, started in a task cleared of the
            // old one.
            Process.killProcess(Process.myPid());
        });

        FcmTopicManager.subscribeAllTopics(this);
        AutoStartPermissionHelper.maybeShowPrompt(this);
    }
}

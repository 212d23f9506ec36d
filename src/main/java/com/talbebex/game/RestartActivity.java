package com.talbebex.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Restarts the app: the old process is killed and SetupActivity is launched
// again in a fresh task.
public class RestartActivity extends Activity {
    private static final String EXTRA_PID = "pid";

    // Starts this activity with the current pid, finishes the caller's task
    // and exits the process.
    static void restart(Activity activity) {
        // The pid of the process calling restart() goes along so the new activity can kill that
        // process by id.
        Intent intent = new Intent(activity, RestartActivity.class);
        intent.putExtra(EXTRA_PID, android.os.Process.myPid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finishAffinity();
        // The caller's process exits at once after handing off the intent; onCreate also kills it
        // by pid.
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, -1 is passed as the pid.
        android.os.Process.killProcess(
                getIntent().getIntExtra(EXTRA_PID, /* bogusPid= */ -1));
        Intent recreate = new Intent(this, SetupActivity.class);
        // CLEAR_TASK leaves SetupActivity alone in its new task.
        recreate.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(recreate);
        finish();
        Runtime.getRuntime().exit(0);
    }
}

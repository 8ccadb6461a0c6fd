package routing;

import android.view.View;

import com.jallarix.routing.ShellRoutingActivity;

public final class RecoveryClickListener implements View.OnClickListener {
    public final ShellRoutingActivity activity;

    public RecoveryClickListener(ShellRoutingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.getIntent().removeExtra("com.jallarix.routing.RECOVERY");
        this.activity.getIntent().removeExtra("com.jallarix.routing.CONFIG_ERROR");
        this.activity.loadShell();
    }
}

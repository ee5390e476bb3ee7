/*
 * Shows the page's JSON on a secondary display: while started, it subscribes to EventBus and
 * writes each DualDisplayDataEvent's text into its TextView. onCreate runs before onStart, so the
 * view is looked up before any event can arrive.
 */
package pro.renbevia;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pro.renbevia.model.eventBus.DualDisplayDataEvent;

/**
 * The customer's view on a second display: it shows the data the page sends with
 * setDualDisplayData while it is on screen.
 */
public class DifferentDisplay extends Presentation {

    private TextView data;

    public DifferentDisplay(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.different_display);
        data = findViewById(R.id.dual_display_data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop pairs the calls, so events arrive only
        // while the presentation is shown.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDualDisplayData(DualDisplayDataEvent event) {
        // ThreadMode.MAIN delivers on the UI thread, which setText needs even when the event was
        // posted from a background thread.
        data.setText(event.getJson());
    }
}

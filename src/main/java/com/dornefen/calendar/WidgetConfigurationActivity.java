/*
 * Shows the headed preference screen used to configure a home screen widget, passing the widget id
 * from the launching intent to every fragment. When the widget host starts it with a valid id, a
 * footer button confirms the widget and returns it to the host. Without premium an extra header is
 * appended, and clicking it starts the purchase flow in Settings instead of opening a fragment.
 * Billing results come back through onActivityResult, which rebuilds the headers.
 */
package com.dornefen.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.List;

public class WidgetConfigurationActivity  extends PreferenceActivity {

    private int appWidgetId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate, which builds the headers and thus reads
        // Settings.mIsPremium; it also creates the billing helper.
        Settings.load(this);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // The confirm button appears only when the host supplied a valid widget id and headers are
        // shown.
        if (hasHeaders() && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Button button = new Button(this);
            button.setText(R.string.prefs_add_widget);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultValue);
                    // RESULT_OK with the id makes the host keep the widget; updateWidget draws it
                    // before the activity closes.
                    EventAppWidgetProvider.updateWidget(WidgetConfigurationActivity.this, appWidgetId);
                    finish();
                }
            });
            setListFooter(button);
        }
        
        // Runs after the button check, so an id taken from the widget-id extra gets no confirm
        // button but still reaches the fragments.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID && extras != null)
            appWidgetId = extras.getInt("widget-id",
                    AppWidgetManager.INVALID_APPWIDGET_ID);

    }
    

    @Override
    public void onHeaderClick(Header header, int position) {
        // Position 3 is treated as the buy-pro header, which has no fragment, so it triggers
        // billing instead.
        if (!Settings.mIsPremium && position == 3) {
            Settings.startBilling(this);
        }
        else {
            // Since Android 5 a header opens its fragment in place, with the header's arguments.
            header.fragmentArguments = onBuildStartFragmentIntent(header.fragment, null, 0, 0)
                    .getBundleExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS);
            super.onHeaderClick(header, position);
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preferences_header, target);
        // This header has only a title and no fragment; onHeaderClick handles its clicks.
        if (!Settings.mIsPremium) {
            Header h = new Header();
            h.titleRes = R.string.buy_pro;
            target.add(h);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        Log.d("cl", "onActivityResult(" + requestCode +
        	"," + resultCode + "," + data);
        // When the billing helper consumed the result, rebuilding the headers removes the buy-pro
        // entry once premium is set.
        if (Settings.handleActivityResult(requestCode, resultCode, data)) {
        	invalidateHeaders();
        }
        else {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any caller-supplied args are dropped; every fragment receives a bundle containing only the
     * widget id.
     */
    public Intent onBuildStartFragmentIntent(String fragmentName, Bundle args, int titleRes, int shortTitleRes) {

        Bundle widgetArgs = new Bundle();
        widgetArgs.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return super.onBuildStartFragmentIntent(fragmentName, widgetArgs, titleRes, shortTitleRes);
    }
}

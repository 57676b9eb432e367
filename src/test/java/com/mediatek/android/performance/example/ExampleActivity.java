/*
 * A minimal activity that shows a single TextView; newIntent builds the explicit intent that every
 * example test starts it with.
 */
package com.mediatek.android.performance.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The small activity whose launch and exit the example times.
 */
public class ExampleActivity extends Activity {

    public static Intent newIntent(Context context) {
        // The component takes the context's package, and the tests listen for that package and the
        // short class name taken from this intent.
        return new Intent().setClassName(context, ExampleActivity.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Example");
        setContentView(text);
    }
}

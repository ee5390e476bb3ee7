package pro.renbevia;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when the page fails to load: the error's code and description, and a button to try again.
 * MainActivity reloads the page whenever this screen returns.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        ((TextView) findViewById(R.id.error_code)).setText(getIntent().getStringExtra("error_code"));
        ((TextView) findViewById(R.id.error_description)).setText(getIntent().getStringExtra("error_description"));
        findViewById(R.id.try_again).setOnClickListener(v -> finish());
    }
}

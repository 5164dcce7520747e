/*
 * Activity that only shows the info layout, set as its content when it is created.
 */
package niveau.tanu.android;

import android.app.Activity;
import android.os.Bundle;

public class NiveauInfo extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}
}

/*
 * Activity that opens with no title bar and returns RESULT_CANCELED to its caller.
 */
package jp.telnono.shisen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class ActRec extends Activity {
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setResult(Activity.RESULT_CANCELED);

		Bundle extra = getIntent().getExtras();
		// The intent may carry no extras, so the bundle is checked before reading.
		if (extra != null) {
			extra.getString("text");
		}	
	}
}

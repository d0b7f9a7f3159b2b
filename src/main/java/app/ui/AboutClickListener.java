/*
 * Dialog button handler that opens the about screen through the shared application context,
 * whichever button was pressed; the billing manager given to the constructor is not kept.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;

public class AboutClickListener implements android.content.DialogInterface.OnClickListener {
	public AboutClickListener(BillingManager manager) {
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		Intent intent = AboutActivity.newIntent(AppContext.context);
		AppContext.context.startActivity(intent);
	}
}

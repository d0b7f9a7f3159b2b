/*
 * Opens a confirm dialog with an empty title and the copy-requirement text. The click handler
 * passed to that dialog then starts the about screen from the shared application context, so the
 * two dialog steps always run in that order.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public final class CopyRequirementListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppContext.showConfirmDialog("",
                AppContext.getResString(R.string.code_copy_requirement),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = AboutActivity.newIntent(AppContext.context);
                        AppContext.context.startActivity(intent);
                    }
                }, null);

    }
}

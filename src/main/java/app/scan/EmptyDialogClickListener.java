/*
 * A dialog click listener that ignores every click, because its onClick body is empty.
 */
package app.scan;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog,int which) {
  }
}

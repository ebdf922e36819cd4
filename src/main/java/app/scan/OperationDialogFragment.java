/*
 * Builds one AlertDialog per call, chosen by the "id" argument from newInstance: exporting,
 * renaming, moving, deleting or expunging a gallery item, item details, the group filter, scan
 * size, batch enhance, and an exit notice. Most cases cast the target fragment to a
 * ScanGalleryFragment or EnhanceFragment, return null early when it or a needed argument is
 * missing, and wire buttons that call back into that target to finish the operation. Values chosen
 * while the dialog is open live in instance fields that later button handlers read. Unknown ids go
 * to a shared fallback, and onDestroy resets the item pager if case 29 created one.
 */
package app.scan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class OperationDialogFragment extends android.support.v4.app.DialogFragment {

	/**
	 * Gallery target for cases 32, 107, 106, 0, 29 and 202; handlers check it again before use in
	 * some cases.
	 */
	public ScanGalleryFragment browseTarget;
	public EnhanceFragment prefsTarget;
	/**
	 * Hash of the item being operated on, read from "pickHash", "moveHash" or "deleteHash"; -1
	 * means none was supplied and makes the case return null.
	 */
	public int targetHash;
	/**
	 * Project position picked in the move dialog, read by its OK handler.
	 */
	public int selectedIndex;
	/**
	 * Whether the delete dialog's OK handler expunges instead of deleting; kept in step with the
	 * checkbox.
	 */
	public boolean expungeChecked;
	public EditText renameInput;
	/**
	 * Pages through items in the info dialog; created only in case 29 and reset in onDestroy.
	 */
	public ScanPager itemController;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Without an attached activity nothing can be inflated, so no dialog is returned.
		if (getActivity() == null)
			return null;
		// Stays null on every early return, so those paths hand back no dialog.
		AlertDialog result = null;
		int dialogId = getArguments().getInt("id"); 
		String msg = getArguments().getString("msg");
		LayoutInflater inflater = LayoutInflater.from(getActivity());
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (savedInstanceState != null) {
			dismiss(); // recreated from saved state
		}
		switch (dialogId) {

			case 32: // choose the export type of an item
				browseTarget =  (ScanGalleryFragment)getTargetFragment();
				targetHash = -1;
				// Without a target or arguments the hash stays -1, and the next check returns no
				// dialog.
				if (browseTarget != null && getArguments() != null)
					targetHash = getArguments().getInt("pickHash", -1);
				if (targetHash == -1)
					return result;
				View pickTypeView = inflater.inflate(LayoutIds.picktype, null);
				Button jpegButton = pickTypeView.findViewById(app.scan.ViewIds.picktype_button_jpeg);
				Button pdfButton = pickTypeView.findViewById(app.scan.ViewIds.picktype_button_pdf);
				Button zipButton = pickTypeView.findViewById(app.scan.ViewIds.picktype_button_zip);
				jpegButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (browseTarget != null)
							browseTarget.completeJpegPickOperation(targetHash);
						dismiss();
					}
				});
				// The PDF choice is offered only when Angles.hasActivityFor reports a handler;
				// otherwise its button is hidden and never wired.
				if (Angles.hasActivityFor(getActivity(), "com.teltator.android.solveto.VIEW_SCAN")) {
					pdfButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (browseTarget != null)
								browseTarget.completePdfPickOperation(targetHash);
							dismiss();
						}
					});
				}
				else
					pdfButton.setVisibility(View.GONE);
				zipButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (browseTarget != null)
							browseTarget.completeZipPickOperation(targetHash);
						dismiss();
					}
				});
				builder.setView(pickTypeView);
				builder.setNegativeButton(StringIds.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Tells the gallery the pick was abandoned, so it does not wait on an
							// export choice.
							if (browseTarget != null)
								browseTarget.cancelPickOperation();
						}
	
					}); 
				break;
				
			case 107: // rename an item
				renameInput = new EditText(getActivity());
				// The text is set before the null check, so the field is filled even on paths that
				// return no dialog.
				renameInput.setText(msg); 
				browseTarget =  (ScanGalleryFragment)getTargetFragment();
				if (browseTarget == null || msg == null)
					return result;
				builder.setView(renameInput);
				builder.setPositiveButton(StringIds.rename,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) {
							String input = renameInput.getText().toString();
							if (input != null) {
								// Index 0 is the item's current name as passed in "msg", index 1
								// is the typed replacement.
								String[] itemArray = new String[] {msg, input};
								browseTarget.completeRenameOperation(itemArray);
							}
						}
	
					});
	
				break;
				
			case 104: // scan size
				prefsTarget =  (EnhanceFragment)getTargetFragment();
				if (prefsTarget == null)
					return result;
				// The label list depends on whether Angles.isFullVersion is true, so the stored
				// index refers to whichever list was shown.
				CharSequence[] labels = SizeLabels.loadLabels(getActivity(), 
						Angles.isFullVersion(getActivity()));
				// Falls back to index 1 when no size has been stored yet.
				int checked = 
					prefsTarget.settings.getInt(
					"com.teltator.android.solveto." + "scanSizeIndex", 1);
				builder.setSingleChoiceItems(labels, checked, 
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, 
								int which) {
							if (prefsTarget != null)
								prefsTarget.putIntSetting("scanSizeIndex", which);
						}
	
					});
				builder.setTitle(StringIds.scan_size);
				builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) { 
						}
	
					});
				break;
	
			case 106: // move an item to another project
				browseTarget =  (ScanGalleryFragment)getTargetFragment();
				targetHash = -1;
				if (browseTarget != null && getArguments() != null)
					targetHash = getArguments().getInt("moveHash", -1);
				if (targetHash == -1)
					return result;
				// Copied into a list only to build the choice labels; the OK handler walks
				// getProjects again.
				Iterator<String> iterator = browseTarget.getProjects().iterator();
				final List<String> list = new ArrayList<String>();
				while (iterator.hasNext())
					list.add(iterator.next()); 
				// Starts at the first project, so OK without a tap moves the item there.
				selectedIndex = 0;
				builder.setSingleChoiceItems(list.toArray(new String[] {}), selectedIndex, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, 
							int which) {
						selectedIndex = which;
					}
					} ); 
				builder.setPositiveButton(StringIds.move,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) {
							if (browseTarget != null) {
								// Relies on getProjects returning the same order as when the list
								// was built: with projects A, B, C and a tap on index 2, the walk
								// stops at C.
								int n = 0;
								for (String s : browseTarget.getProjects()) {
									if (n++ == selectedIndex) {
										browseTarget.completeMoveOperation(targetHash, s);
										break;
									}
								}
							}
						}
	
					});
				break;
	
			case 108: // enhance one page or all pages
				final EnhanceFragment enhance = 
					(EnhanceFragment)getTargetFragment();
				View batchView = inflater.inflate(LayoutIds.batchconvert2, null);
				TextView batchHelp = batchView.findViewById(ViewIds.batch2_help);
				CheckBox showBatchBox = batchView.findViewById(ViewIds.batch2_checkbox);
				batchHelp.setText(msg);
				// The listener is attached before setChecked, so restoring a stored true fires it
				// once and writes the same value back.
				showBatchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						enhance.putBooleanSetting("enhanceShowBatch", isChecked);
						enhance.savePreferences();
					}
				});
				showBatchBox.setChecked(enhance.getBooleanSetting("enhanceShowBatch", false));
				builder.setView(batchView);
				builder.setPositiveButton(StringIds.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) {
							// OK switches the enhance fragment to mode 4 and No to mode 3; the
							// dialog itself only picks between them.
							enhance.changeMode(4);
						}
	
					});
				builder.setNegativeButton(StringIds.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) {
							enhance.changeMode(3);
						}
	
					});
				break;
	
			case 0: // delete an item
	
				// Confirm deletion; the checkbox chooses expunge instead of delete
	
				targetHash = -1;
				browseTarget =  (ScanGalleryFragment)getTargetFragment();
				if (browseTarget != null && getArguments() != null) {
					targetHash = getArguments().getInt("deleteHash", -1);
					expungeChecked = getArguments().getBoolean("expunge", false);
				}
				View deleteView = inflater.inflate(app.scan.LayoutIds.deletecustom, null);
				CheckBox expungeBox = deleteView.findViewById(app.scan.ViewIds.delete_expunge);
				TextView deleteHelp = deleteView.findViewById(app.scan.ViewIds.delete_help);
				if (targetHash == -1)
					return result;
				// The item count picks the wording: 1 gives the single-item text, anything else
				// fills "%%nnn%%" with the number, e.g. 3 gives "...3...".
				int count = browseTarget.getItemListLength(targetHash);
				// The box starts checked if either the stored preference or the "expunge" argument
				// asks for expunge, and the field the OK handler reads starts the same.
				expungeChecked = browseTarget.expungeOnDelete || expungeChecked;
				expungeBox.setChecked(expungeChecked);
				expungeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// A change is written to the gallery's stored preference and to the field
						// the OK handler reads, so the two never drift while the dialog is open.
						browseTarget.expungeOnDelete = isChecked;
						expungeChecked = isChecked;
						browseTarget.savePreferences();
					}
				});
				if (count == 1) 
					deleteHelp.setText(StringIds.confirm_deletion_single);
				else
					deleteHelp.setText(getString(StringIds.confirm_deletion_many)
							.replace("%%nnn%%", "" + count));
				builder.setView(deleteView);
				builder.setPositiveButton(StringIds.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) {
							if (expungeChecked)
								browseTarget.completeExpungeOperation(targetHash);
							else
								browseTarget.completeDeleteOperation(targetHash);
						}
	
					});
				builder.setNegativeButton(StringIds.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) {
						}
	
					});
				break;
	
			case 29: // item information
				// The pager is built from this fragment and must expose a current item, or no
				// dialog is shown.
				itemController = new ScanPager(this);
				browseTarget =  (ScanGalleryFragment)getTargetFragment();
				if (browseTarget == null || getArguments() == null || itemController.current == null)
					return result;
				View layout = LayoutInflater.from(getActivity())
					.inflate(LayoutIds.iteminfo, null);
				final TextView text = layout.findViewById(ViewIds.iteminfo);
				final ImageView image = layout.findViewById(ViewIds.itemimage);
				Button next = layout.findViewById(ViewIds.itemnext);
	
				Button map = layout.findViewById(ViewIds.itemmap); 
	
				String infoText = browseTarget.getItemInfo(itemController.current);
				// The thumbnail is looked up by the item's file path as a Uri plus its dateTaken
				// value as the image id.
				ImageRecord record = new ImageRecord();
				record.uri = Uri.parse(itemController.current.filePath);
				record.imageId = itemController.current.dateTaken;
				Drawable thumb = browseTarget.getItemThumb(record);
	
				builder.setView(layout); 
				text.setText(infoText); 
				if (thumb != null)
					image.setImageDrawable(thumb);
				else
					image.setImageResource(DrawableIds.nothing);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Tapping the picture hands the current item to the pager's share action.
						itemController.share(OperationDialogFragment.this);
					}
				});
				next.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String infoText = null;
						Drawable thumb = null;
						// Advances one item, then rebuilds text and thumbnail the same way as on
						// first display; a null info string keeps the old text.
						itemController.move(1);
						infoText = browseTarget.getItemInfo(itemController.current);
						ImageRecord record =
								new ImageRecord();
						record.uri = Uri.parse(itemController.current.filePath);
						record.imageId = itemController.current.dateTaken;
						thumb = browseTarget.getItemThumb(record);
						if (infoText != null)
							text.setText(infoText);
						if (thumb != null)
							image.setImageDrawable(thumb);
						else
							image.setImageResource(DrawableIds.nothing);
					}
				});
				map.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Angles.ImageInfo info = itemController.current;
						// A coordinate of exactly 0.0 on either axis counts as having no location.
						if (info.latitude != 0.0 && info.longitude != 0.0) {
							// Keeps at most four decimals and drops trailing zeros, e.g. 12.345678
							// becomes "12.3457" and 12.5 stays "12.5", with a dot in every locale.
							DecimalFormat coordinateFormat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
							try {
								// Builds a geo URI at zoom 16, e.g. "geo:12.3457,45.5?z=16", and
								// shows a toast if no app can open it.
								startActivity(new Intent(android.content.Intent.ACTION_VIEW,
										Uri.parse("geo:" +
										coordinateFormat.format(itemController.current.latitude) + "," +
										coordinateFormat.format(itemController.current.longitude) + "?z=16")));
							}
							catch (ActivityNotFoundException e) {
								Toast.makeText(getActivity(), StringIds.no_capture_intent, Toast.LENGTH_LONG).show();
							}
						}
						else
							Toast.makeText(getActivity(), StringIds.no_location, Toast.LENGTH_LONG).show();
					}
				});
				builder.setCancelable(true);
				builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) { 
						}
	
					});
				break;
			case 202: // choose the group filter
				List<String> groups = Arrays.asList(new String[]
						{getString(StringIds.by_date), getString(StringIds.by_type), getString(StringIds.by_project)});
				browseTarget =  (ScanGalleryFragment)getTargetFragment();
				if (browseTarget == null)
					return result;
				// Projects come first, then the three grouping labels, so the group labels always
				// sit at the end of the list.
				final List<String> choices = new ArrayList<String>();
				choices.addAll(browseTarget.getProjects());
				choices.addAll(groups);
				// The stored group name may carry the "##SEARCH##" prefix, which is stripped
				// before lookup; a name not in the list gives -1, raised to 0 so the first entry
				// is checked. This local shadows the field used by case 106.
				int selectedIndex =
						Math.max(choices.indexOf(browseTarget.getGroupName()
								.replace("##SEARCH##", "")), 0);
				builder.setSingleChoiceItems(choices.toArray(new String[] {}), selectedIndex, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String selected = choices.get(which);
						// Grouping labels are stored with the "##SEARCH##" prefix to tell them
						// from project names; a project is stored as is.
						if (groups.contains(selected))
							browseTarget.setGroupFilter("##SEARCH##" + selected);
						else
							browseTarget.setGroupFilter(selected);
						browseTarget.filterHasChanged();
						// The choice takes effect on tap, so the dialog closes without an OK
						// button.
						dismiss();
					}
				});
				break;
			case 102: // exit
				builder.setMessage("Exiting.");
				// Not cancelable, so leaving requires OK, which pops the fragment back stack.
				builder.setCancelable(false);
				builder.setPositiveButton("OK", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) {
							getFragmentManager().popBackStack();
						}
					});
				break;
			default:
				try {
					// Ids not handled here are passed with the activity to
					// a.b.i.a.Helpers.unhandledDialog; any exception from it yields no dialog.
					return (AlertDialog)a.b.i.a.Helpers.unhandledDialog(
							dialogId, getActivity()); 
				}
				catch (Exception e) {
					return result;
				}
		}
		result = builder.create();
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only case 29 sets the pager, so other dialogs skip this reset.
		if (itemController != null) 
			itemController.onReset();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Adds nothing to the bundle, so fields such as selectedIndex or typed rename text are not
		// saved by this class.
		super.onSaveInstanceState(outState);
	}

	/**
	 * The id selects the dialog case; the message is the current name for a rename and the help
	 * text for batch enhance. Callers must add any other arguments the case reads (such as
	 * "deleteHash" or "moveHash") and set the target fragment before showing.
	 */
	public static OperationDialogFragment newInstance(int id, String message) {
		OperationDialogFragment result = new OperationDialogFragment();
		Bundle b = new Bundle();
		b.putInt("id", id);
		b.putString("msg", message);
		result.setArguments(b);
		return result;
	}
}

/*
 * Builds a PDF from the JPEG URIs passed in the intent and offers it to apps that accept PDF send
 * intents. onCreate places an options panel and the share grid in an expandable pager, reads the
 * convert parameters from the intent, wires the controls with setupControls and then calls
 * createPdf. createPdf writes the file on a background thread and posts its results back through
 * the handler. The resulting shareUri is what the view button and the share launches use. Page
 * size, scans per page and the paper-saver flag are kept in the default shared preferences and
 * reloaded each time the create button is pressed.
 */
package com.teltator.android.droidscanextras;

import a.b.i.a.Helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.scan.MainActivity;
import app.scan.PdfWriter;
import app.scan.Angles;
import app.scan.ShareApp;
import app.scan.ShareAppGridActivity;
import app.scan.LayoutIds;
import app.solveto.tasks.ResourceIds;
import app.solveto.tasks.StringResources;

import com.teltator.android.droidscanbase.ExpandableTransitionPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class PDFGridActivity extends ShareAppGridActivity {
    
    /**
     * Page that holds the settings controls, the create and view buttons and the details text;
     * showStatus and setupControls look up their views in it.
     */
    public LinearLayout optionsPanel;
    
    public PageSettings settings;
    /**
     * Current convert parameters, shared by the control listeners, the create button and
     * createPdf.
     */
    public PdfWriter.ConvertParams pdfOptions;
    
    /**
     * Null or empty jpegUris reports no_scan_info without starting a thread.
     */
    public  void createPdf(final PdfWriter.ConvertParams docInfo) {
        
        final String[] jpegUris = docInfo.jpegUris;
        
        if (jpegUris != null && jpegUris.length != 0) {
        	
            // For example, three JPEGs with group info "My Scan" give
            // documentsDir/My_Scan3_page_pdf.pdf.
            final String pdfName = buildPdfName(jpegUris.length);
            
            docInfo.outputPath =  paths.documentsDir.getAbsolutePath() + "/" + pdfName + ".pdf";
            
            // The output path must resolve inside documentsDir, because the name carries group
            // info from the intent in which only spaces are replaced; otherwise no_scan_info is
            // shown and nothing is written.
            if (!isInsideDirectory(paths.documentsDir, new File(docInfo.outputPath))) {
            	handler.post(new Runnable() {
            		@Override
            		public void run() {
            			showStatusResource(2, StringResources.no_scan_info);
            		}
            	});
            	return;
            }
            
            
            Thread thread = new Thread() {
            	
				@Override
                public void run() {
					// Old files are trimmed before the new PDF is written.
					Angles.trimOldFiles(PDFGridActivity.this);
                    
                    // shareUri is written on this worker thread and read later by the UI callbacks
                    // posted below and by the buttons.
                    shareUri = PdfWriter.createPdf(PDFGridActivity.this, docInfo);
                    if (shareUri == null) {
                    	handler.post(new Runnable() {
                    		@Override
                    		public void run() {
                    			showStatusResource(2, StringResources.no_scan_info);
                    		}
                    	});
                    } else { 
                    	// Success shows the sharing string, the JPEG count and the scans string,
                    	// then calls handleShortcut.
                    	handler.post(new Runnable() {
                    		@Override
                    		public void run() {
                    			final Resources resources = getResources();
                				final String sharing = resources.getString(StringResources.sharing_pdf);
                				final String scans = resources.getString(StringResources.scans);
                    			if (shareUri != null) {
                    				showStatus(0, sharing + " " +	docInfo.jpegUris.length + " " + scans + ".");
                    			    handleShortcut();
                    			}
                    			else {
                                	showStatusResource(2, StringResources.no_scan_info);
                    			}
                    		}
                    	});
                    }
                }
                
            };
            
            // Code 1 shows the progress frame, disables the create button and clears the details
            // text before the work starts.
            showStatus(1, "");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        	
        }
        else {
        	
        	handler.post(new Runnable() {
        		
        		@Override
        		public void run() {
        			showStatusResource(2, StringResources.no_scan_info);
        		}
        		
        	});
        	
        }
    }
    
    /**
     * Compares canonical paths after appending a separator to the base. So for "/d/docs",
     * "/d/docs/a.pdf" is accepted but "/d/docs2/a.pdf" and "/d/docs/../a.pdf" are rejected. If a
     * path cannot be made canonical, the file counts as outside.
     */
    private static boolean isInsideDirectory(final File dir, final File file) {
        try {
            final String base = dir.getCanonicalPath();
            final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Option lists for the two spinners. sizeNames are shown to the user while pageSizes are
     * stored, and the two are matched by position.
     */
    public class PageSettings {
    	
    	public final String[] sizeNames = PdfWriter.getPaperSizeNames(PDFGridActivity.this);
    	public final String[] pageSizes = PdfWriter.getPaperSizeKeys();
    	public final String[] scansPerPageOptions = PdfWriter.getPaperSaverOptions();
    	
        public ArrayAdapter<String> createSizeAdapter() {
            final ArrayAdapter<String> result =
                new ArrayAdapter<String>(
                    PDFGridActivity.this, android.R.layout.simple_spinner_item, sizeNames
                );
            result.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            return (result);
        }
        
        public ArrayAdapter<String> createScansAdapter() {
            final ArrayAdapter<String> result =
                new ArrayAdapter<String>(
                    PDFGridActivity.this, android.R.layout.simple_spinner_item, scansPerPageOptions
                );
            result.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            return (result);
        }
        
        /**
         * Writes the three PDF settings with commit, which finishes before it returns. Scans per
         * page is stored as a string and read back with Integer.parseInt.
         */
        public void savePreferences(final PdfWriter.ConvertParams docInfo) {
            
    		final SharedPreferences sharedPreferences = 
                PreferenceManager.getDefaultSharedPreferences(PDFGridActivity.this);
        		
    		sharedPreferences
    		    .edit()
    		    .putString("pageSize", docInfo.pageSize)
    		    .putBoolean("paperSaver", docInfo.paperSaver)
    		    .putString("paperSaverScansPerPage", Integer.toString(docInfo.paperSaverScansPerPage))
    		    .commit();
    		
        }
    }
    
    /**
     * Must run after optionsPanel, settings and pdfOptions are set, as onCreate does.
     */
    public void setupControls() {
    	
    	Button button = (Button)optionsPanel.findViewById(ResourceIds.pdfgrid_button_0);
    	// button_0 is hidden; button_1 opens the current shareUri.
    	button.setVisibility(View.INVISIBLE);
    	
    	button = (Button)optionsPanel.findViewById(ResourceIds.pdfgrid_button_1);
    	button.setText(StringResources.view);
    	button.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
            public void onClick(final View v) {
                Angles.openPdf(shareUri, PDFGridActivity.this, paths);
            }
        });
        
    	// The create button disables itself and reloads the settings. When a key is missing it
    	// falls back to the first page size, the first scans option and no paper saver.
    	button = (Button)optionsPanel.findViewById(ResourceIds.pdfgrid_button_01);
    	button.setText(StringResources.pdf_create);
    	button.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
            public void onClick(final View v) {
                final Button b = (Button)v;
                b.setEnabled(false);
                // reload the last saved PDF settings before creating
                final SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(PDFGridActivity.this);
                pdfOptions.pageSize = sharedPreferences.getString("pageSize", settings.pageSizes[0]);
                pdfOptions.paperSaver = sharedPreferences.getBoolean("paperSaver", false);
                pdfOptions.paperSaverScansPerPage = Integer.parseInt(
                    sharedPreferences.getString("paperSaverScansPerPage", settings.scansPerPageOptions[0]));
                createPdf(pdfOptions);
            }
        });
        
        
        // Saving now stores the options that came from the intent, so the create button reloads
        // them even if no control is changed.
        settings.savePreferences(pdfOptions);
        
    	final Spinner spinner = (Spinner)optionsPanel.findViewById(ResourceIds.pdfgrid_spinner_0);
    	spinner.setAdapter(settings.createSizeAdapter());
    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, 
					View view, int position, long id) {
				// Positions past the key list are ignored. A valid choice updates pdfOptions,
				// saves it and, through code 3, enables the create button again for a new PDF.
				String[] sizeKeys = PdfWriter.getPaperSizeKeys();
				if (sizeKeys.length > position) {
    				pdfOptions.pageSize = sizeKeys[position];
    				settings.savePreferences(pdfOptions);
					showStatus(3, null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
    		
    	});
    	
    	// Finds pdfOptions.pageSize among the keys. A size not in the list runs the index up to
    	// the length, and it falls back to 0.
    	int index = 0;
    	for (String ps : settings.pageSizes) {
    		if (ps.equals(pdfOptions.pageSize)) {
    			break;
    		}
    		++index;
    	}
    	if (index >= settings.pageSizes.length) {
    		index = 0;
    	}
    	spinner.setSelection(index);

    	final Spinner scansPerPagePicker = (Spinner)optionsPanel.findViewById(ResourceIds.pdfgrid_spinner_1);
    	scansPerPagePicker.setAdapter(settings.createScansAdapter());
    	scansPerPagePicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, 
					View view, int position, long id) {
				String[] scansOptions = PdfWriter.getPaperSaverOptions();
				if (scansOptions.length > position) {
    				pdfOptions.paperSaverScansPerPage = Integer.parseInt(scansOptions[position]);
			        settings.savePreferences(pdfOptions);
					showStatus(3, null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
    		
    	});
    	
    	index = 0;
    	// The stored count is compared as text with the option strings, falling back to the first
    	// option when none match.
    	String scansPerPageOption = Integer.toString(pdfOptions.paperSaverScansPerPage);
    	for (String ps : settings.scansPerPageOptions) {
    		if (ps.equals(scansPerPageOption)) {
    			break;
    		}
    		++index;
    	}
    	if (index >= settings.scansPerPageOptions.length) {
    		index = 0;
    	}
    	scansPerPagePicker.setSelection(index);
    	
    	final LinearLayout paperSaverView = (LinearLayout)optionsPanel.findViewById(ResourceIds.pdfgrid_settings_1_box);
    	paperSaverView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Tapping the row toggles the checkbox, which triggers the checked-change listener
				// below.
				CheckBox box = (CheckBox)findViewById(ResourceIds.pdfgrid_check_0);
				box.setChecked(!box.isChecked());
			}
    		
    	});
    	
    	final CheckBox checkbox = (CheckBox)optionsPanel.findViewById(ResourceIds.pdfgrid_check_0);
    	checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
    		}
    		
    	});
    	checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

    		@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				pdfOptions.paperSaver = checked;
				settings.savePreferences(pdfOptions);
				showStatus(3, null);
			}

    	});
		// Set after the listener is attached, so a change of state here also saves the settings
		// and re-enables the create button.
		checkbox.setChecked(pdfOptions.paperSaver);
    	
    }
    
    public  void showStatusResource(final int statusType, final int messageResourceId) {
        final Resources r = getResources();
        showStatus(statusType, r.getString(messageResourceId)); 
    }
    
    /**
     * Code 1 shows progress and disables create. 3 only enables create. 0 and 2 hide progress and
     * disable create. Other codes change nothing. A null message keeps the current details text.
     */
    public void showStatus(final int statusType, final String message) {
    	final FrameLayout progDiv = (FrameLayout)findViewById(ResourceIds.sharegrid_progdiv);
    	final TextView details = (TextView)optionsPanel.findViewById(ResourceIds.pdfgrid_details);
        switch (statusType) {
            case 1:
                progDiv.setVisibility(View.VISIBLE);
                ((Button)optionsPanel.findViewById(ResourceIds.pdfgrid_button_01)).setEnabled(false);
                break;
            case 3:
                ((Button)optionsPanel.findViewById(ResourceIds.pdfgrid_button_01)).setEnabled(true);
                break;
            case 0:
            case 2:
                progDiv.setVisibility(View.INVISIBLE);
                ((Button)optionsPanel.findViewById(ResourceIds.pdfgrid_button_01)).setEnabled(false);
                break;
            default:
                break;
        }

        if (message != null) {
        	details.setText(message);
        }
    }
    
    public void launchShare(final Intent intent, final Uri uri) {
        final Intent sourceIntent = getIntent();
        // The shortcut flag is carried forward when the source intent had it or a finish was
        // requested.
        final boolean finish = 
        		sourceIntent.getBooleanExtra("com.teltator.android.solveto.shortcut", false) ||
        		finishRequested;

        // A null shareable URI skips the launch.
        final Uri exportUri = Helpers.shareableUri(uri, this, paths);
        
        if (exportUri != null) {
        	// setFlags replaces any flags already on the intent with the read grant.
        	intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        	intent.putExtra(Intent.EXTRA_STREAM, exportUri);
        	intent.putExtra("com.teltator.android.solveto.shortcut", finish);
        	// A missing target app and a refused launch both show the error.
        	try {
        		startActivity(intent);
        	}
        	catch (ActivityNotFoundException anfe) {
        		showError();
        	} catch (SecurityException se) {
        		showError();
        	}
        }
    }
    
    @Override
    public void saveOrRestoreLabel(final boolean busy) {
    	final SharedPreferences sharedPreferences =
    		PreferenceManager.getDefaultSharedPreferences(this);
    	// A busy call stores the selected label; otherwise the last stored label is restored, or
    	// an empty string if there is none.
    	if (busy) {
    		sharedPreferences
    			.edit()
    			.putString("lastPdfAction", selectedLabel)
    			.commit();
    	} else {
    		selectedLabel = sharedPreferences.getString("lastPdfAction", "");
    	}
    }
    
    @Override
    public void onItemChosen(final int i) {
    	
        final ShareApp shareApp = gridItems.get(i);
        
        final Intent intent = shareApp.prepareIntent();
        // Only preferred apps with a prepared intent are launched; other items do nothing here.
        if (shareApp.preferred && intent != null) {
            launchShare(intent, shareUri);
        }
        
    }
    
    @Override
    public void onNamedItemSelected(final String label) {
        
        // Only the first app with a matching label is used. A non-preferred app, or one without an
        // intent, opens its store page and finishes the activity.
        for (final ShareApp shareApp : gridItems) {
            if (shareApp.label.equals(label)) {
                final Intent intent = shareApp.prepareIntent();
                if (shareApp.preferred && intent != null) {
                	launchShare(intent, shareUri);
                } else {
                    Angles.openMarketPage(
                            this,
                            MainActivity.storeName, 
                            shareApp.packageName
                    );
                    finish();
                }
                break;
            }
        }
    }

    /**
     * The count plus "_page_pdf", prefixed by the group info with spaces turned into underscores.
     * Size 2 without group info gives "2_page_pdf".
     */
    public String buildPdfName(final int size) {
    	final String groupInfo = getIntent().getStringExtra("com.teltator.android.solveto.groupinfo");
    	final StringBuilder pdfName = new StringBuilder(Integer.toString(size)).append("_page_pdf");
		if (groupInfo != null) {
			return groupInfo.replaceAll(" ", "_") + pdfName.toString();
		}
		return pdfName.toString();    
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      	super.onCreate(savedInstanceState);
      	
        // swapLayout is detached from topLayout so it can become the second page of the pager.
        topLayout = (LinearLayout)findViewById(ResourceIds.sharegrid_top);
        swapLayout = (LinearLayout)topLayout.findViewById(ResourceIds.sharegrid_swap);
        topLayout.removeView(swapLayout);

        final LayoutInflater inflater = LayoutInflater.from(this);
    	optionsPanel = (LinearLayout)inflater.inflate(LayoutIds.pdfgriddialog_page0, topLayout, false);
    	final ExpandableTransitionPager transitionPager = 
        		(ExpandableTransitionPager)inflater.inflate(LayoutIds.transitionpager, topLayout, false);
    	
    	transitionPager.setViewsWithTitles(
        		new View[]{ optionsPanel,
        				swapLayout },
        		getGridMode(),
        		1,
        		new String[]{getString(StringResources.pdf_details),
        				getString(StringResources.pdf_share)},
        		new PagerListener(this));
    	transitionPager.setCurrentItem(transitionPager.getFirstViewsIndex() + 1);
        
    	topLayout.addView(transitionPager);
        
        progressFrame = (FrameLayout)findViewById(ResourceIds.sharegrid_progdiv);
        progressFrame.setVisibility(View.INVISIBLE);

        swapLayout.findViewById(ResourceIds.sharegrid_details).setVisibility(View.GONE);
        
        final Button button = (Button) swapLayout.findViewById(ResourceIds.sharegrid_button_1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	PDFGridActivity.this.finish();
            }
        });
            
        final Button button0 = (Button)swapLayout.findViewById(ResourceIds.sharegrid_button_0);
        button0.setVisibility(View.INVISIBLE);
        
        settings = new PageSettings();
        
        pdfOptions = PdfWriter.ConvertParams.fromIntent(getIntent());
        // LETTER is the page size used when the intent gives none.
        if (pdfOptions.pageSize == null)
            pdfOptions.pageSize = "LETTER";
    	
    	setupControls();
        
        // PDF creation starts as soon as the activity is created, using the settings from the
        // intent.
        createPdf(pdfOptions);
    }
    
    @Override
    public void loadItems() {
        
        final Intent intent = new Intent(Intent.ACTION_SEND);
        final Intent altSendIntent =
            new Intent("com.teltator.android.solveto.intent.action.SEND");
        
        intent.setType("application/pdf");
        altSendIntent.setType("application/pdf");
        
        final Set<ShareApp> sendShares  = ShareApp.queryShareTargets(this, intent, true);
        final Set<ShareApp> altSendShares = ShareApp.queryShareTargets(this, altSendIntent, true);
        
        // Targets for the standard and the custom send action are merged in a TreeSet, which sorts
        // them by ShareApp's ordering and drops any it finds equal.
        final Set<ShareApp> result = new TreeSet<ShareApp>();
        result.addAll(sendShares);
        result.addAll(altSendShares);
        
        gridItems = new ArrayList<ShareApp>(result);
        
        final GridView grid = (GridView) swapLayout.findViewById(ResourceIds.sharegrid_grid);
        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener(itemClickListener);
        grid.setOnItemLongClickListener(longClickListener);

    }

}

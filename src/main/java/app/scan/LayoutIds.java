/*
 * Copies layout ids from the generated R.layout class into constants. ScanGalleryFragment inflates
 * griditem, importgridview and action_custom_import through this class.
 */
package app.scan;

import com.teltator.android.droidscanliteopenbeta.R;

/**
 * Layout resource ids, as aapt numbers them.
 */
public final class LayoutIds {
    /**
     * Each constant takes its value from R, so it matches the resources of the build. Removing a
     * layout from the resources stops this class from compiling.
     */
    public static final int action_custom_import = R.layout.action_custom_import;
    public static final int action_custom_preview_flow = R.layout.action_custom_preview_flow;
    public static final int activity_main = R.layout.activity_main;
    public static final int activity_shop_carousel = R.layout.activity_shop_carousel;
    public static final int appitem = R.layout.appitem;
    public static final int batchconvert2 = R.layout.batchconvert2;
    public static final int box_goodbye = R.layout.box_goodbye;
    public static final int carouselitem = R.layout.carouselitem;
    public static final int convertveil = R.layout.convertveil;
    public static final int deletecustom = R.layout.deletecustom;
    public static final int enhance = R.layout.enhance;
    public static final int exportfile = R.layout.exportfile;
    public static final int exportfile_inner = R.layout.exportfile_inner;
    public static final int gridbutton = R.layout.gridbutton;
    public static final int griditem = R.layout.griditem;
    public static final int hello = R.layout.hello;
    public static final int importgridview = R.layout.importgridview;
    public static final int iteminfo = R.layout.iteminfo;
    public static final int magnify = R.layout.magnify;
    public static final int mainforfragments = R.layout.mainforfragments;
    public static final int navitem_simple = R.layout.navitem_simple;
    public static final int pdfgriddialog_page0 = R.layout.pdfgriddialog_page0;
    public static final int permissionsdialog = R.layout.permissionsdialog;
    public static final int picktype = R.layout.picktype;
    public static final int select = R.layout.select;
    public static final int sharegriddialog = R.layout.sharegriddialog;
    public static final int terms = R.layout.terms;
    public static final int transitionpager = R.layout.transitionpager;
}

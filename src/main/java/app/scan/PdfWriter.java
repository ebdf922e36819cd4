package app.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Writes a PDF by appending objects in order and recording where each starts for the xref table.
 * Offsets count characters as bytes, so all text passed in must be single-byte (ASCII) for the
 * offsets to stay correct.
 */
public class PdfWriter {
	public OutputStream stream = null;
	public OutputStreamWriter writer;

	public boolean headerWritten = false;
	public final ArrayList<Long> objectOffsets = new ArrayList<>();
	public long bytesWritten = 0;

	public PdfWriter() {
	}

	/**
	 * Called before every object so the header always comes first. bytesWritten is set to its 9
	 * bytes even if the write failed.
	 */
	public void writeHeaderOnce() {
		if (!headerWritten) {
			try {
				writer.write("%PDF-1.4\n");
				writer.flush();
			} catch (IOException ignored) {
			}
			headerWritten = true;
			bytesWritten = "%PDF-1.4\n".length();
		}
	}

	/**
	 * Write an object to the PDF.
	 *
	 * @param objectString Object string
	 * @param args         Arguments
	 *
	 * @return id of new object or -1 if failed
	 */
	public int writeObject(String objectString, Object... args) {
		String data = String.format(Locale.ENGLISH, objectString, args);
		writeHeaderOnce();
		// The header must be built before the offset is added. It numbers the object size()+1,
		// which is the id returned after the add, so ids start at 1.
		String objectHeader = objectHeader();
		try {
			writer.write(objectHeader);
			writer.write(data + "\n");
			writer.write("endobj\n");
			writer.flush();
		} catch (IOException e) {
			return -1;
		}
		// Records where this object starts, because bytesWritten still holds the position before
		// it.
		objectOffsets.add(bytesWritten);
		bytesWritten += objectHeader.length() + data.length() + "\n".length() + "endobj\n".length();
		return objectOffsets.size();
	}

	public String objectHeader() {
		return objectOffsets.size() + 1 + " 0 obj\n";
	}

	/**
	 * Write a stream object to the pdf output
	 *
	 * @param objectString Object string
	 * @param stream       Stream of data already properly filtered (streamed data)
	 * @param args         Arguments
	 *
	 * @return id of new object or -1 if failed
	 */
	public int writeStreamObject(String objectString, InputStream stream, Object... args) {
		String data = String.format(Locale.ENGLISH, objectString, args);
		writeHeaderOnce();
		String objectHeader = objectHeader();
		int dataBytes = 0;

		try {
			writer.write(objectHeader);
			writer.write(data + "\n");
			writer.write("stream\n");
			// The writer is flushed before raw bytes go straight to the underlying stream,
			// otherwise buffered text could land after the image data.
			writer.flush();
			int c;
			while ((c = stream.read()) != -1) {
				this.stream.write(c);
				dataBytes++;
			}
			// The input stream is consumed and closed here, so callers must not reuse it.
			stream.close();
			this.stream.flush();
			writer.write("\nendstream\n");
			writer.write("endobj\n");
			writer.flush();
		} catch (IOException e) {
			return -1;
		}
		objectOffsets.add(bytesWritten);
		// dataBytes counts the raw bytes separately, since they bypass the writer.
		bytesWritten += objectHeader.length() + data.length() + "\n".length() + "stream\n".length() + "\nendstream\n".length() + "endobj\n".length() + dataBytes;
		return objectOffsets.size();
	}

	/**
	 * Read just the image bounds of the provided uri
	 *
	 * @param uri      Image Uri
	 * @param activity Context
	 *
	 * @return Options decoded from the bounds read
	 */
	public static BitmapFactory.Options readImageBounds(Uri uri, Activity activity) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled and no bitmap is allocated. Returns null when the
		// URI can't be opened or decoded.
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		options.inScaled = false;
		try {
			InputStream in = new BufferedInputStream(activity.getContentResolver().openInputStream(uri));
			BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (Exception e) {
			return null;
		}
		return options;
	}

	/**
	 * Get pdf object reference for provided id
	 *
	 * @param id Object id
	 *
	 * @return String reference of object in PDF
	 */
	public static String toObjectRef(int id) {
		return id + " 0 R";
	}

	/**
	 * Get integer array of objects in PDF string format
	 *
	 * @param integers Array of integers
	 *
	 * @return String of array of integers in pdf format
	 */
	public static String toIntArrayString(Integer[] integers) {
		// Example: {0, 0, 612, 792} gives "[ 0 0 612 792 ]", and an empty array gives "[ ]".
		String result = "[ ";
		for (Integer i : integers) {
			result += i + " ";
		}
		result = result + "]";
		return result;
	}

	/**
	 * Get array of references in PDF string format
	 *
	 * @param ids List of ids
	 *
	 * @return String of all provided Ids in a pdf array
	 */
	public static String toRefArray(ArrayList<Integer> ids) {
		Integer[] integers = ids.toArray(new Integer[ids.size()]);
		// Example: ids 3 and 7 give "[ 3 0 R 7 0 R ]".
		String result = "[ ";
		for (Integer i : integers) {
			result += i + " 0 R ";
		}
		result = result + "]";
		return result;
	}

	/**
	 * Get the display names of the paper sizes
	 *
	 * @param context Context
	 *
	 * @return array of names in the same order as the paper size keys
	 */
	public static String[] getPaperSizeNames(Context context) {
		Resources r = context.getResources();
		return new String[]{context.getResources().getString(StringIds.letter),
				r.getString(StringIds.legal),
				r.getString(StringIds.a4),
				r.getString(StringIds.a3),
				r.getString(StringIds.a2),
				r.getString(StringIds.a1),
				r.getString(StringIds.ansi_b),
				r.getString(StringIds.arch_b),
				r.getString(StringIds.arch_e1),
				r.getString(StringIds.match_scan)};
	}

	/**
	 * Get list of pdf size identifiers.
	 *
	 * @return array of page size keys in the same order as the paper size names
	 */
	public static String[] getPaperSizeKeys() {
		// createPdf compares page keys by index into this array, so entries must keep their
		// positions and match getPaperSizeNames.
		return new String[]{"LETTER",
				"LEGAL",
				"A4",
				"A3",
				"A2",
				"A1",
				"ANSIB",
				"ARCHB",
				"ARCHE1",
				"MATCH"};
	}

	/**
	 * @return array of the selectable numbers of scans per page in paper saver mode
	 */
	public static String[] getPaperSaverOptions() {
		// Each option is a perfect square so scans form an even grid with sqrt(s) per side.
		return new String[]{"4",
				"9",
				"16",
				"25",
				"36"};
	}

	/**
	 * Create a pdf file from provided JPEGS, using the options provided
	 *
	 * @param activity      Activity
	 * @param convertParams Convert params
	 *
	 * @return pdf uri
	 */
	public static Uri createPdf(Activity activity, ConvertParams convertParams) {
		Uri[] jpegs = null;
		String outputFilename = convertParams.outputPath;
		String pageSizeKey = convertParams.pageSize;
		int orientation = convertParams.orientation;
		boolean paperSaver = convertParams.paperSaver;
		int paperSaverScans = convertParams.paperSaverScansPerPage;

		/* If jpegs is not initialized or the length is 0 then return null */
		if (convertParams.jpegUris == null || convertParams.jpegUris.length == 0) return null;

		/* Remove any of the provided images that can't be resolved */
		final ArrayList<Uri> validUris = new ArrayList<>();
		for (int i = 0; i < convertParams.jpegUris.length; i++) {
			if (convertParams.jpegUris[i] != null) {
				Uri u = Uri.parse(convertParams.jpegUris[i]);
				if (u != null) {
					if (Angles.getImageBounds(u, activity) != null) {
						validUris.add(u);
					}
				}
			}
		}
		if (validUris.size() != 0) {
			jpegs = validUris.toArray(new Uri[0]);
		} else {
			return null; /* do not proceed if there are no jpegs to create a pdf from */
		}

		if (activity == null) return null;

		final BufferedOutputStream stream;
		try {
			stream = new BufferedOutputStream(new FileOutputStream(outputFilename, false));
		} catch (Exception e) {
			/* couldn't open file for writing, return "failed" */
			return null;
		}

		/* Remove any jpegs whose bounds can't be decoded */
		ArrayList<Uri> successUris = new ArrayList<>();
		for (Uri j : jpegs) {
			if (j != null) {
				if (readImageBounds(j, activity) != null) {
					successUris.add(j);
				}
			}
		}
		jpegs = successUris.toArray(new Uri[0]);

		/* make sure we have something to work with, stop processing if jpegs is null or length 0 */
		if (jpegs == null || jpegs.length < 1) {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
			return null;
		}

		int n = jpegs.length;
		int scansPerPage = 1;
		if (paperSaver) {
			scansPerPage = paperSaverScans;
		}
		// Example: 10 scans at 4 per page gives 3 pages. Without paper saver each scan gets its
		// own page.
		int pageCount = (int) (Math.ceil(n / (double) scansPerPage));
		// Each image takes one object and each page three (resources, contents, page), so the
		// Pages object, written after them, gets this id. Example: 5 scans at 4 per page gives 5 +
		// 2*3 + 1 = 12. Pages refer to it before it exists, so the count only holds if every image
		// and page object is written.
		int firstId = n + pageCount * 3 + 1;
		// Sizes are in PDF points (1/72 inch). A3 sets only the width and ANSI B only the height,
		// so each keeps the other dimension from these defaults.
		float pageWidth = 1008;
		float pageHeight = 1191;

		if (!pageSizeKey.equals(PdfWriter.getPaperSizeKeys()[0])) {
			if (pageSizeKey.equals(PdfWriter.getPaperSizeKeys()[2])) { /* a4 */
				pageWidth = 597;
				pageHeight = 842;
			} else if (pageSizeKey.equals(PdfWriter.getPaperSizeKeys()[3])) { /* a3 */
				pageWidth = 842;
			} else if (pageSizeKey.equals(PdfWriter.getPaperSizeKeys()[4])) { /* a2 */
				pageWidth = 1191;
				pageHeight = 1684;
			} else if (pageSizeKey.equals(PdfWriter.getPaperSizeKeys()[5])) { /* a1 */
				pageWidth = 1684;
				pageHeight = 2384;
			} else if (pageSizeKey.equals(PdfWriter.getPaperSizeKeys()[1])) { /* legal */
				pageWidth = 612;
				pageHeight = 1008;
			} else if (pageSizeKey.equals(PdfWriter.getPaperSizeKeys()[6])) { /* ansi b */
				pageHeight = 1558;
			} else if (pageSizeKey.equals(PdfWriter.getPaperSizeKeys()[7])) { /* arch b */
				pageWidth = 864;
				pageHeight = 1296;
			} else if (pageSizeKey.equals(PdfWriter.getPaperSizeKeys()[8])) { /* arch e1 */
				pageWidth = 2150;
				pageHeight = 3024;
			} else { /* any other key falls back to letter */
				pageWidth = 612;
				pageHeight = 792;
			}
		} else { /* letter */
			pageWidth = 612;
			pageHeight = 792;
		}
		float[] pageSize = new float[2];
		pageSize[0] = pageWidth;
		pageSize[1] = pageHeight;
		// Width and height start swapped and are swapped back unless orientation is 90. So 90
		// gives the landscape page, and letter becomes 792 x 612.
		float pageHeight2 = pageSize[0];
		float pageWidth2 = pageSize[1];
		/* portrait unless rotated by 90 degrees */
		if (orientation != 90) {
			float swap = pageHeight2;
			pageHeight2 = pageWidth2;
			pageWidth2 = swap;
		}

		float[] landscapePageRotated = new float[4];
		landscapePageRotated[0] = 0;
		landscapePageRotated[1] = pageWidth2 / 2;
		landscapePageRotated[2] = 0;
		landscapePageRotated[3] = pageWidth2 / 2;
		float[] portraitPageRotated = new float[4];
		portraitPageRotated[0] = 0;
		portraitPageRotated[1] = 0;
		portraitPageRotated[2] = pageHeight2 / 2;
		portraitPageRotated[3] = pageHeight2 / 2;
		// Each scan is shrunk to fit one grid cell: 4 per page gives 0.5, 9 gives 1/3, 1 gives 1.
		float paperSaverScanSize = 1f / (float) Math.sqrt(scansPerPage);

		final PdfWriter w = new PdfWriter();
		w.stream = stream;
		w.writer = new OutputStreamWriter(stream);
		w.writeHeaderOnce();

		ArrayList<Integer> pages = new ArrayList<>();
		HashMap<String, Integer> xObjects = new HashMap<>();
		int count = 0;

		String pageContent = "";
		String pageObjsText = "";
		for (int i = 0; i < jpegs.length; i++) {
			if (jpegs[i] == null) continue;
			BitmapFactory.Options imageBounds = readImageBounds(jpegs[i], activity);
			if (imageBounds == null) continue;
			long imageLength = 0;
			int imageWidth = imageBounds.outWidth;
			int imageHeight = imageBounds.outHeight;
			String detectedPageSizeName;
			{
				PaperSize[] sizes = new PaperSize((float) imageWidth, (float) imageHeight).getNearestSizes();
				if (sizes.length > 1 && sizes[0].score < 0.05) {
					detectedPageSizeName = sizes[0].getName();
				} else {
					detectedPageSizeName = "";
				}
			}

			boolean isOrientationSampling = (detectedPageSizeName.equals(pageSizeKey) && (orientation == 0))
					|| detectedPageSizeName.contains(pageSizeKey);
			float imgWidth = imageBounds.outWidth;
			float imgHeight = imageBounds.outHeight;
			float scaledPageWidth = pageWidth2;
			float scaledPageHeight = pageHeight2;

			// Fits the image inside the page keeping its aspect ratio, then keeps 98% of that size
			// so the centered image leaves a margin. Example: 1000 x 2000 on 612 x 792 scales by
			// 0.396 to 396 x 792, then to 388 x 776, with an x offset of 112.
			float displayScale = Math.min(scaledPageWidth / imgWidth, scaledPageHeight / imgHeight);

			float renderWidth = imgWidth * displayScale;
			float renderHeight = imgHeight * displayScale;
			renderWidth *= 0.98f;
			renderHeight *= 0.98f;

			float yOffset;
			float xOffset;

			xOffset = (scaledPageWidth - renderWidth) / 2;
			xOffset *= paperSaverScanSize;
			yOffset = (scaledPageHeight - renderHeight) / 2;
			yOffset *= paperSaverScanSize;

			renderWidth *= paperSaverScanSize;
			renderHeight *= paperSaverScanSize;

			final Cursor returnCursor = activity.getContentResolver().query(jpegs[i], null, null, null, null);
			int sizeIndex;
			if (returnCursor != null && returnCursor.moveToFirst()) {
				sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
				imageLength = returnCursor.getLong(sizeIndex);
				returnCursor.close();
			} else if (returnCursor != null) {
				returnCursor.close();
			}

			// When the provider gives no size, the bytes are counted by reading the whole image
			// once.
			if (imageLength == 0) {
				imageLength = 0;
				BufferedInputStream countStream = null;
				try {
					countStream = new BufferedInputStream(activity.getContentResolver().openInputStream(jpegs[i]));
					while (countStream.read() != -1) {
						imageLength++;
					}
					countStream.close();
				} catch (Exception e) {
					imageLength = 0;
					try {
						if (countStream != null) countStream.close();
					} catch (IOException ignored) {
					}
				}
			}

			BufferedInputStream imageStream;
			try {
				imageStream = new BufferedInputStream(activity.getContentResolver().openInputStream(jpegs[i]));
			} catch (Exception e) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
				return null;
			}
			// The file bytes are embedded unchanged under DCTDecode, so each URI must hold JPEG
			// data.
			int imageId = w.writeStreamObject("<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceRGB /BitsPerComponent 8 /Length %d /Filter /DCTDecode >>",
					imageStream,
					(int) imgWidth,
					(int) imgHeight,
					1 + imageLength);
			// Named by the loop index, e.g. /Image00000003, so names stay unique across the
			// document.
			String imageObj = "/Image" + String.format(Locale.ENGLISH, "%08d", i);
			float[] imageLocation = new float[2];
			int gridSide = (int) Math.sqrt(scansPerPage);
			// The grid cell comes from the position on the page: column is count % side, row is
			// count / side. With 4 per page on letter, count 3 lands at (306, 396). PDF puts row 0
			// at the bottom.
			imageLocation[0] = scaledPageWidth / gridSide * (count % gridSide);
			imageLocation[1] = scaledPageHeight / gridSide * ((int) Math.floor(count / gridSide));
			// q/Q keep each image's transforms from affecting the next. The first cm moves to the
			// cell, the second scales the unit-square image to its rendered size.
			String xFormMatrix = "q\n1 0 0 1 %d %d cm\n%d 0 0 %d 0 0 cm\n%s Do\nQ";
			pageContent += pageObjsText + String.format(Locale.ENGLISH,
					xFormMatrix,
					(int) (xOffset + imageLocation[0]),
					(int) (yOffset + imageLocation[1]),
					(int) renderWidth,
					(int) renderHeight,
					imageObj);
			xObjects.put(imageObj, imageId);

			count++;
			// A page is closed when its grid fills or the last scan is placed.
			count %= scansPerPage;
			if (count == 0 || i == jpegs.length - 1) {
				String resources = "<< ";
				for (Map.Entry<String, Integer> entry : xObjects.entrySet()) {
					resources += entry.getKey() + " " + entry.getValue() + " 0 R ";
				}
				resources = resources + ">>";


				ArrayList<Integer> annots = new ArrayList<>();

				// Resources, contents and page are written in this order, which gives the three
				// objects per page counted in firstId.
				int resId = w.writeObject(
						"<< /ProcSet [/PDF /ImageB /ImageC /ImageI /Text] /XObject %s >>", resources);
				int contentId = w.writeStreamObject("<< /Length %d >>",
						new StringBufferInputStream(pageContent), pageContent.length() + 1);
				pages.add(w.writeObject(
						"<< /Type /Page /Parent %s /MediaBox %s /Contents %s /Resources %s /Annots %s >>",
						toObjectRef(firstId),
						toIntArrayString(new Integer[]{0, 0, (int) pageWidth2, (int) pageHeight2}),
						toObjectRef(contentId),
						toObjectRef(resId),
						toRefArray(annots)
				));
				// Reset so each page's resources and content list only its own images.
				xObjects.clear();
				pageObjsText = "";
				pageContent = "";
			} else {
				pageObjsText = "\n";
			}

		}

		// Written after all pages so it lands on firstId.
		int lastObj = w.writeObject("<< /Type /Pages /Kids %s /Count %2d >>",
				toRefArray(pages),
				pageCount);
		lastObj = w.writeObject("<< /Type /Catalog /Pages %s >>", toObjectRef(lastObj));
		// A failed write below leaves a truncated file, which is then not given back as made.
		boolean failed = false;
		try {
			// bytesWritten is not advanced for the xref text, so it still points at "xref" for
			// startxref below.
			w.writer.write("xref\n");
			w.writer.write("0 " + (w.objectOffsets.size() + 1) + "\n");
			// Entry 0 is the free head with generation 65535. Every entry is exactly 20 bytes,
			// including the space before the newline.
			w.writer.write("0000000000 65535 f \n");
			w.writer.flush();
			for (long l : w.objectOffsets) {
				w.writer.write(String.format(Locale.ENGLISH, "%010d", l) + " 00000 n " + "\n");
			}
		} catch (IOException e) {
			failed = true;
		}
		// One more than the object count, to cover the free entry 0.
		int size = w.objectOffsets.size() + 1;
		try {
			w.writer.write("trailer\n");
			w.writer.write("<< /Size " + String.format(Locale.ENGLISH, "%2d", size) + " /Root " + String.format(Locale.ENGLISH, "%2d", lastObj) + " 0 R >>\n");
			w.writer.write("startxref\n");
			w.writer.write(String.format(Locale.ENGLISH, "%010d", w.bytesWritten) + "\n");
			w.writer.write("%%EOF\n");
			w.writer.flush();
		} catch (IOException e) {
			failed = true;
		}
		try {
			w.writer.flush();
			w.stream.flush();
			w.writer.close();
			w.stream.close();
		} catch (IOException e) {
			failed = true;
			try {
				w.stream.close();
			} catch (IOException e2) {
			}
		}
		return failed ? null : Uri.fromFile(new File(outputFilename));
	}

	/**
	 * Conversion parameters read from an intent
	 */
	public static class ConvertParams {
		public String pageSize;
		public boolean paperSaver;
		public int paperSaverScansPerPage;
		public int orientation;
		public String[] jpegUris;
		public String outputPath;

		/**
		 * outputPath is not read from the intent, so callers must set it before createPdf.
		 * pageSize is null when the extra is absent, and createPdf needs it non-null. Defaults are
		 * orientation 0, paper saver off and 4 scans per page.
		 */
		public static ConvertParams fromIntent(Intent intent) {
			ConvertParams ret = new ConvertParams();
			ret.jpegUris = intent.getStringArrayExtra("com.teltator.android.solveto.jpegUris");
			ret.orientation = intent.getIntExtra("com.teltator.android.solveto.orientation", 0);
			ret.pageSize = intent.getStringExtra("com.teltator.android.solveto.pageSize");
			ret.paperSaver = intent.getBooleanExtra("com.teltator.android.solveto.paperSaver", false);
			ret.paperSaverScansPerPage = intent.getIntExtra("com.teltator.android.solveto.paperSaverScansPerPage", 4);
			return ret;
		}
	}
}

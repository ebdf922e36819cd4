package app.scan;

/**
 *	Marker interface; its one method receives read progress.
 */
public interface Marker {
	void onProgress(int bytesRead);
}

/*
 * Loads the native library tool-checker at class initialization. If that fails, loaded stays
 * false, and checkForRoot needs that library.
 */
package uy.com.telratro.mainbanking;

public class RootNative {
	
	public static boolean loaded = false;
	
	public native int checkForRoot(Object[] pData);

	static {
		try {
			System.loadLibrary("tool-checker");
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			//Ignore
		}
	}
	
}

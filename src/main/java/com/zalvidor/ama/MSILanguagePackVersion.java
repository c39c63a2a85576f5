package com.zalvidor.ama;

import android.util.Log;

/**
 * Major.minor language pack version. It is invalid until set with a nonzero part or parsed from a
 * string.
 */
public class MSILanguagePackVersion {
	private short mMajor=0;
	private short mMinor=0;
	private boolean mValid=false;
	private String TAG = this.getClass().getName();
	
	public boolean isValid() {
		return mValid;
	}
	
	/**
	 * @param version the version to compare with
	 * @return true if this version equals the version parameter
	 */
	public boolean isSameAs(MSILanguagePackVersion version) {
		boolean isSame=false;
		
		// Compares major and minor only, not validity, so two unset versions are equal. version
		// must be non-null.
		if ( (mMajor==version.mMajor) && (mMinor==version.mMinor)) {
			isSame=true;
		}
		return isSame;
	}
	
	public void setVersion(short major, short minor) {
		// An all-zero version is ignored, leaving the previous value and validity untouched.
		if ( (major | minor) != 0){
			this.mMajor = major;
			this.mMinor = minor;
			this.mValid = true;
		}
		
		return;
	}

	@Override
	public String toString() {
		return Short.toString(mMajor)+"."+Short.toString(mMinor);
	}

	/**
	 * Updates this version to have the same values as specified in String s.
	 * @param s Major and Minor parts e.g. "01.03"
	 * @return updated internal state to reflect version parts of String or false if error occurred. 
	 */
	boolean fromString(String s) {
		
		mValid = false;
		this.mMajor = 0;
		this.mMinor = 0;
		
	    // "[.]" matches a literal dot. "1.2.3" or "1" has the wrong part count and returns false,
	    // and "1.40000" overflows short.
	    String[] list = s.split("[.]");
	    if (list.length == 2)
	    {
	    	try {
				this.mMajor = Short.parseShort(list[0]);
				this.mMinor = Short.parseShort(list[1]);
			    this.mValid = true;
			} catch (NumberFormatException e) {
				Log.w(TAG, "Could not parse Version String!");
				this.mMajor = 0;
				this.mMinor = 0;
			}
		}
		return mValid;
	}
}

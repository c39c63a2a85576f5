package com.zalvidor.ama;

import android.util.Log;

/**
 * Major.minor.build firmware version. The optional version type is stored but never compared or
 * printed.
 */
public class MSISoftwareVersion {
	private short mVerType=0;
	private short mMajor=0;
	private short mMinor=0;
	private short mBuild=0;
	private boolean mValid=false;
	private String TAG = this.getClass().getName();
	
	public boolean isValid() {
		return mValid;
	}
	
	/**
	 * @param version the version to compare with
	 * @return true if this SwVersion equals the version parameter
	 */
	public boolean isSameAs(MSISoftwareVersion version) {
		boolean isSame=false;
		
		// Version type and validity are not compared, so two unset versions are equal.
		if ( (mMajor==version.mMajor) && 
				(mMinor==version.mMinor) && 
				(mBuild==version.mBuild)) {
			isSame=true;
		}
		return isSame;
	}
	
	public void setVersionWithoutVersionType(short major, short minor, short build) {
		// All-zero input is ignored, keeping the previous value and validity.
		if ( (major | minor | build) != 0){
			this.mMajor = major;
			this.mMinor = minor;
			this.mBuild = build;
			this.mValid = true;
		}
		
		return;
	}

	public void setVersionWithVersionType(short verType, short major, short minor, short build) {
		// A nonzero version type alone marks the version valid, even with major, minor and build
		// all 0.
		if ( (verType | major | minor | build) != 0){
			this.mVerType = verType;
			this.mMajor = major;
			this.mMinor = minor;
			this.mBuild = build;
			this.mValid = true;
		}
		
		return;
	}
	
	@Override
	public String toString() {
		return Short.toString(mMajor)+"."+Short.toString(mMinor)+"."+Short.toString(mBuild);
	}

	/**
	 * Updates this SwVersion to have the same values as specified in String s.
	 * @param s Major, Minor and Build parts e.g. "01.03.005"
	 * @return updated internal state to reflect version parts of String or false if error occurred. 
	 */
	boolean fromString(String s) {
		
		mValid = false;
		this.mMajor = 0;
		this.mMinor = 0;
		this.mBuild = 0;
		
	    // Needs exactly three dot-separated parts, each within short range. "01.03.005" becomes
	    // 1.3.5, and toString prints it without leading zeros; "1.3" fails. mVerType is never
	    // changed here.
	    String[] list = s.split("[.]");
	    if (list.length == 3)
	    {
	    	try {
				this.mMajor = Short.parseShort(list[0]);
				this.mMinor = Short.parseShort(list[1]);
			    this.mBuild = Short.parseShort(list[2]);
			    this.mValid = true;
			} catch (NumberFormatException e) {
				Log.w(TAG, "Could not parse Version String!");
				this.mMajor = 0;
				this.mMinor = 0;
				this.mBuild = 0;
			}
		}
		return mValid;
	}
}

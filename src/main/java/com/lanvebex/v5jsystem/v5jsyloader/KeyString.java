package com.lanvebex.v5jsystem.v5jsyloader;

/**
 * Utility class used as a hash key.
 * It wraps a StringBuffer.
 */
public final class KeyString {
    /**
     * For a StringBuffer key, this buffer is shared with the caller. Changing it after insertion
     * leaves the hash stale.
     */
    private StringBuffer data;
    private int hashcode;
    /** A unique serial number for this object */
    public final int serial;

    /**
     * Internal method to compute the hash code of a StringBuffer.
     * @return the hash code
     */
    private static final int computeHashCode(StringBuffer sb) {
	int length = sb.length();
	int h = 0;
	for (int i=0 ; i < length ; i++) {
	    // Same formula as String.hashCode, so a KeyString and a String with the same characters
	    // hash equally.
	    h = 31*h + sb.charAt(i);
	}
	return h;
    }

    /**
     * Creates a KeyString from a String
     * @param string the source String
     */
    public KeyString(String string) {
	data = new StringBuffer(string);
	hashcode = string.hashCode();
	serial = Serial();
    }

    /**
     * Creates a keyString from a StringBuffer (does not duplicate the StringBuffer)
     * @param sb the source StringBuffer
     */
    public KeyString(StringBuffer sb) {
	data = sb;
	hashcode = computeHashCode(sb);
	serial = Serial();
    }

    private static int class_serial = 0;

    /**
     * Get a unique serial number
     */
    private static final synchronized int Serial() {
	// Serial numbers start at 0 and increase per instance across all threads.
	return class_serial ++;
    }

    /**
     * returns the data as a String (if needed)
     */
    public String getDataAsString() {
	return new String(data);
    }

    /** Matches Object.hashCode() */
    public int hashCode() {
	return hashcode;
    }

    /** Matches Object.equals() */
    public boolean equals(Object other) {
	if (other == this) return true; // Are we the same object
	if (other == null || hashcode != other.hashCode()) return false; // do we have the same hashcodes ?
	StringBuffer otherString = null;
	if (other instanceof KeyString) {
	    otherString = ((KeyString) other).data;
	    if (data.length() != otherString.length()) return false; // check length
	} else if (other instanceof String) {
	    String s = (String) other; 
	    if (data.length() != s.length()) return false; // check length
	    otherString = new StringBuffer(s);
	} else {
	    return false; // Not same type
	}
	// Do character per character comparison
	int length = data.length();
	// Since we know length of both strings is the same, recheck here just for safety
	if (length != otherString.length()) return false; 
	for (int i = 0 ; i < length ; i ++) {
	    if (data.charAt(i) != otherString.charAt(i)) return false;
	}
	return true; // data are equal
    }

    /**
     * check if data ends with the 'match' character array
     * @return true if equal
     */
    final public boolean endsWith(char[] match) {
	int ddl = data.length();
	if (match.length > ddl) return false;
	for (int i = 1; i <= match.length; i++) {
	    if (data.charAt(ddl - i) !=  match [match.length - i]) {
		return false;
	    }
	}
	return true;
    }


    /**
     * Returns a string representation of the keyString.
     * This method converts the StringBuffer into a String object on 
     * demand.
     */
    final public java.lang.String toString() {
	return new String(data);
    }


}

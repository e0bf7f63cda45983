/*
 * Converts between raw text and the backslash-escaped form shown in labels, checks escaped input,
 * and formats locale names and qualified names for display.
 */
package de.alvivik.jinto.core;

import java.util.Locale;

/**
 * 
 * Utility class for common tasks
 */
public class Util {
	
	public static final String RESOURCE_FILE_EXTENSION = "properties"; //$NON-NLS-1$
	
	/**
	 * Escapes special characters with a preceding backslash
	 */ 
	public static String escapeForLabel(String str) {
		// Each special character becomes two characters, so doubling the length means the buffer
		// never has to grow; a tab becomes a backslash followed by t.
		StringBuffer outBuffer = new StringBuffer(str.length() * 2);
		
		for(int x=0; x < str.length(); x++) {
			char aChar = str.charAt(x);
			switch(aChar) {
				case '\\' :
					outBuffer.append('\\');
					outBuffer.append('\\');
					break;
				case '\t' :
					outBuffer.append('\\');
					outBuffer.append('t');
					break;
				case '\n' :
					outBuffer.append('\\');
					outBuffer.append('n');
					break;
				case '\r' :
					outBuffer.append('\\');
					outBuffer.append('r');
					break;
				case '\f' :
					outBuffer.append('\\');
					outBuffer.append('f');
					break;
				default:
					outBuffer.append(aChar);
				}
			}

		return outBuffer.toString();
	}
	
	public static String unescapeForLabel(String str) {
		StringBuffer buf = new StringBuffer(str.length());

		for(int i=0; i < str.length(); i++) {
			char cur = str.charAt(i);
			switch(cur) {
				case '\\' :
					// The index moves past the backslash here, so a backslash at the very end of
					// the string is rejected.
					if(++i < str.length()) {
						char peekNext = str.charAt(i);
						switch(peekNext) {
							case '\\' :
								buf.append('\\');
								break;
							case 'n' :
								buf.append('\n');
								break;
							case 'f' :
								buf.append('\f');
								break;
							case 'r' :
								buf.append('\r');
								break;
							case 't' :
								buf.append('\t');
								break;
							case 'u' :
								int value = 0;
								// Example: for a backslash, u and 0041, i moves to the first hex
								// digit and the four digits accumulate 0x0041, which is A. Then
								// i+=3 leaves i on the last digit, so the outer loop's increment
								// moves past it.
								i++;
								for(int x=0; x < 4; x++) {
									int d = -1;
									if(i+x >= str.length()) {
										throw new IllegalArgumentException("Malformed \\uxxxx encoding."); //$NON-NLS-1$
									}
									
									char hexChar = str.charAt(i+x);
									if((hexChar >= '0')&& (hexChar <= '9')) {
										d = hexChar - '0';
									}else if((hexChar >= 'a')&&(hexChar<='f')) {
										d = hexChar - 'a'+ 10;
									}else if((hexChar >= 'A')&&(hexChar<='F')) {
										d = hexChar - 'A'+ 10;
									}else {
										throw new IllegalArgumentException("Malformed \\uxxxx encoding."); //$NON-NLS-1$
									}
									value = (value << 4)+d; 
								}
								i+=3;
								buf.append((char)value);
								break;
							default :
								throw new IllegalArgumentException("Illegal escape sequence!"); //$NON-NLS-1$
						}
					}else {
						throw new IllegalArgumentException("Illegal escape sequence!"); //$NON-NLS-1$
					}
					break;
				default:
					buf.append(cur);
					break;
			}
		}
		return buf.toString();
	}
	
	/**
	 * Reports whether unescapeForLabel accepts the string, that is, whether every backslash starts
	 * one of the escapes it knows.
	 */
	public static boolean isLegalSequence(String str) {
		try {
			unescapeForLabel(str);
			return true;
		}catch(IllegalArgumentException e) {
			return false;
		}
	}	
	
	/**
	 * The name in English, e.g. German rather than Deutsch, without touching the JVM-wide default
	 * locale; null gives "-".
	 */
	public static String getDisplayNameForLocale(Locale locale) {
		String result;
		
		if(locale == null) {
			result = "-"; //$NON-NLS-1$
		}else {
			result = locale.getDisplayName(Locale.ENGLISH);
		}
		
		return result;
	}
	
	public static String convertFullyQualifiedNameIntoLeadingName(String fullyQualifiedName) {
		String work = fullyQualifiedName;
		StringBuffer result = new StringBuffer();
		// Example: src:de.alvivik.Messages gives src : Messages - de.alvivik. The part before the
		// first colon leads, then the text after the last dot, then the rest. A name with neither
		// a colon nor a dot is returned unchanged.
		int idx = work.indexOf(':');
		if(idx != -1) {
			result.append(work.substring(0, idx));
			result.append(" : "); //$NON-NLS-1$
			work = work.substring(idx+1);
		}
		
		idx = work.lastIndexOf('.');
		if(idx != -1) {
			result.append(work.substring(idx+1));
			result.append(" - "); //$NON-NLS-1$
			work = work.substring(0, idx); 
		}
		
		result.append(work);
		return result.toString();
	}
	
}

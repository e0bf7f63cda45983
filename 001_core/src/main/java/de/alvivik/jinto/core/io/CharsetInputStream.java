/*
 * Wraps a byte stream in an InputStreamReader for the chosen charset and re-emits its text as
 * ASCII bytes, one per read() call. Characters are pulled in blocks of up to 8192, turned into an
 * escaped byte array by escape, and then handed out from that array until it is used up.
 */
package de.alvivik.jinto.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Reads characters from a stream through a charset-aware reader and returns them as ASCII bytes,
 * writing characters outside the printable ASCII range as \\uxxxx escapes. A leading byte order
 * mark is skipped.
 */
public class CharsetInputStream extends InputStream {
    private InputStreamReader fReader;
    private byte[] fInByteBuf;
    /**
     * Next index into fInByteBuf. The value -1 means nothing has been read yet, and it is also
     * what lets only the first block be checked for a byte order mark.
     */
    int fInOff;

    public CharsetInputStream(InputStream is, String charsetName) throws UnsupportedEncodingException {
        this(new InputStreamReader(is, charsetName));
    }

    public CharsetInputStream(InputStream is, Charset cs) {
        this(new InputStreamReader(is, cs));
    }

    public CharsetInputStream(InputStream is, CharsetDecoder dec) {
        this(new InputStreamReader(is, dec));
    }

    private CharsetInputStream(InputStreamReader reader) {
        this.fReader = reader;
        this.fInOff = -1;
    }

    public int read() throws IOException {
        // Loops instead of refilling once, so a block that escapes to no bytes, such as one
        // holding only the mark, triggers another read.
        while (fInOff == -1 || fInOff >= fInByteBuf.length) {
            char[] inChr = new char[8192];
            int start = 0;
            int count = fReader.read(inChr);
            if (fInOff == -1 && inChr[0] == 0xfeff) {
                start = 1;
            }
            if (count == -1) {
                return -1;
            }
            fInByteBuf = escape(inChr, start, count);
            fInOff = 0;
        }
        // Every produced byte is below 0x80, so the returned int is never negative and cannot be
        // confused with the end-of-stream -1.
        return fInByteBuf[fInOff++];
    }

    /**
     * Anything outside the legal range is turned into a \\uxxxx sequence.
     */
    private byte[] escape(char[] inChr, int start, int max) {
        StringBuffer escaped = new StringBuffer(max * 2);
        for (int j = start; j < max; j++) {
            switch (inChr[j]) {
                case '\\':
                case '\r':
                case '\n':
                case '\t':
                case '\f':
                    escaped.append(inChr[j]);
                    break;
                default:
                    if (inChr[j] >= 0x0020 && inChr[j] <= 0x007e) {
                        escaped.append(inChr[j]);
                    } else {
                        escaped.append("\\u");
                        String hex = Integer.toHexString(inChr[j]);
                        for (int k = 4 - hex.length(); k > 0; k--) {
                            escaped.append('0');
                        }
                        escaped.append(hex);
                    }
            }
        }
        return escaped.toString().getBytes();
    }

    public void close() throws IOException {
        fReader.close();
    }

}

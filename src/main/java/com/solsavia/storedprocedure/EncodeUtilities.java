/*
 * Converts byte arrays to and from a backslash-escaped form that holds only bytes 1 to 127, and
 * links strings to that form through a charset chosen from a database encoding name.
 * encodeEscapeString turns CR, LF, TAB and backslash into two-byte escapes, and turns each zero or
 * high byte into a backslash plus three decimal digits. decodeEscapeString reverses this, so
 * decoding the encoder's output gives back its input. The string helpers pair getJavaEncoding with
 * one of these two methods, and checkCapacity grows the encoder's buffer as escapes lengthen the
 * output. No state is kept between calls.
 */
package com.solsavia.storedprocedure;

import java.io.UnsupportedEncodingException;

public class EncodeUtilities {

    /**
     * Returns null for null input and an empty array for empty input. Otherwise the result is at
     * least as long as the input, because every byte yields one to four bytes: {45, 13, (byte)254}
     * becomes 45, then 92 'r', then 92 '2' '5' '4', seven bytes in all.
     */
    public static  byte[] encodeEscapeString (byte[] p_encodedByteArray) {

        byte[] resultArray = null;

        if (p_encodedByteArray != null) {
            int encodedByteArrayLength = p_encodedByteArray.length ;
            // The buffer starts at the input length, which is exact when nothing needs escaping;
            // checkCapacity enlarges it before any write that would overflow.
            resultArray = new byte[encodedByteArrayLength] ;
            int cursor = 0 ;

            for (int index = 0; index < encodedByteArrayLength; index++) {
                byte b = p_encodedByteArray[index] ;
                // 13, 10, 9 and 92 are CR, LF, TAB and backslash; escaping the backslash itself
                // keeps a literal backslash from being read as the start of an escape when
                // decoding.
                if (b == 13 || b == 10 || b == 9 || b == 92){
                    resultArray = checkCapacity(resultArray, cursor, 2) ;
                    resultArray[cursor++] = '\\';
                    switch (b) {
                    case 13:
                        resultArray[cursor++] = 'r';
                        break;
                    case 10:
                        resultArray[cursor++] = 'n';
                        break;
                    case 9:
                        resultArray[cursor++] = 't';
                        break;
                    case 92: // backslash
                        resultArray[cursor++] = 92;
                        break;
                    }
                }
                else if (b > 0) {
                    // Bytes 1 to 127 pass through unchanged.
                    resultArray = checkCapacity(resultArray, cursor, 1) ;
                    resultArray[cursor++] = b ;
                }
                else {
                    // Zero and negative bytes always take exactly three digits after the
                    // backslash: -2 becomes 254, and 0 becomes 256, which the decoder's cast to
                    // byte folds back to 0.
                    resultArray = checkCapacity(resultArray, cursor, 4) ;
                    resultArray[cursor++] = '\\';
                    // The range of java byte values is -128 to 127
                    // to get back to our unsigned range: 0 - 255 add 256
                    int intValue = b + 256;
                    String stringValue = String.valueOf(intValue) ;
                    resultArray[cursor++] = (byte)stringValue.charAt(0);
                    resultArray[cursor++] = (byte)stringValue.charAt(1);
                    resultArray[cursor++] = (byte)stringValue.charAt(2);
                }
            }
            // The buffer grows only once cursor passes the input length, so equal lengths mean no
            // escape was written and the array is already exact; otherwise it is trimmed to cursor
            // bytes.
            if (encodedByteArrayLength != cursor) {
                byte[] adjustedArray = new byte[cursor] ;
                System.arraycopy(resultArray, 0, adjustedArray, 0, cursor) ;
                resultArray = adjustedArray ;
            }
        }
        return resultArray ;
    }

    /**
     * Expects the encoder's format: after a backslash must come r, n, t, another backslash or
     * three decimal digits, otherwise the array read or Integer.parseInt throws. Output is never
     * longer than the input, so the buffer sized to the input never grows.
     */
    public static byte[] decodeEscapeString (byte[] p_byteArray) {

        byte[] resultArray = null;

        if (p_byteArray != null) {
            int length = p_byteArray.length;
            resultArray = new byte[length] ;
            int cursor = 0 ;

            for (int index = 0; index < length; index++) {
                byte b = p_byteArray[index] ;
                if (b == 92){
                    byte bb = p_byteArray[++index] ;
                    if (bb == 'r')
                        resultArray[cursor++] = 13;
                    else if (bb == 'n')
                        resultArray[cursor++] = 10;
                    else if (bb == 't')
                        resultArray[cursor++] = 9;
                    else if (bb == '\\')
                        resultArray[cursor++] = 92;
                    else {
                        // index now points at the first digit; the three bytes are parsed as
                        // decimal text, and the cast to byte turns 128 to 255 into negative values
                        // and 256 into 0, e.g. "254" gives -2.
                        String stringValue = new String(p_byteArray, index, 3);
                        int intValue = Integer.parseInt(stringValue);
                        byte byteValue  = (byte)intValue;
                        resultArray[cursor++] = byteValue;
                        // The loop's own increment skips the third digit, so adding 2 here moves
                        // past all three.
                        index += 2;
                    }
                }
                else {
                    resultArray[cursor++] = b ;
                }
            }
            // Each escape shrinks the output, so a smaller cursor means the array is copied down
            // to the decoded length.
            if (length != cursor) {
                byte[] adjustedArray = new byte[cursor] ;
                System.arraycopy(resultArray, 0, adjustedArray, 0, cursor) ;
                resultArray = adjustedArray ;
            }
        }
        return resultArray ;
    }

    /**
     * Removes the escapes first, then reads the raw bytes in the Java charset mapped from
     * p_encodingName; an unsupported charset prints the stack trace and yields null.
     */
    public static String getStringFromEscapedBytes(byte[] p_byteArray, String p_encodingName) {
        byte[] databaseEncodedByteArray = decodeEscapeString(p_byteArray);
		String result = null;

		try {
            result = new String(databaseEncodedByteArray, getJavaEncoding(p_encodingName));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * Runs the reverse path: encodes the string in the mapped charset, then escapes the bytes; an
     * unsupported charset likewise prints the stack trace and yields null.
     */
    public static byte[] getEscapedBytesFromString(String p_stringValue,
        String p_encodingName) {
            byte[] result = null;
            byte[] databaseEncodedByteArray = null;

            try {
                databaseEncodedByteArray = p_stringValue.getBytes(getJavaEncoding(p_encodingName));
                result = encodeEscapeString(databaseEncodedByteArray);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return result;
    }
    
    /**
     * Matches by prefix, so any name that starts with a listed prefix maps the same way; null and
     * unrecognised names fall back to "ISO8859_1". Each result is a Java charset name passed to
     * String.getBytes or the String constructor.
     */
    private static String getJavaEncoding(String p_databaseEncodingName) {
        String result = "ISO8859_1";
        
        if (p_databaseEncodingName != null) {
            if (p_databaseEncodingName.startsWith("NSISOLatin1")){
                result = "ISO8859_1";
            }
            else if (p_databaseEncodingName.startsWith("NSNEXTSTEP")) {
                result = "ASCII";
            }
            else if (p_databaseEncodingName.startsWith("NSNonLossyASCII")) {
                result = "ISO8859_1";
            }
            else if (p_databaseEncodingName.startsWith("NSUTF8")) {
                result = "UTF8";
            }
            else if (p_databaseEncodingName.startsWith("NSISO2022JP")) {
                result = "ISO2022JP";
            }
            else if (p_databaseEncodingName.startsWith("NSJapaneseEUC")) {
                result = "EUC_JP";
            }
            else if (p_databaseEncodingName.startsWith("NSShiftJIS")) {
                result = "SJIS";
            }
            else if (p_databaseEncodingName.startsWith("NSISOLatin2")) {
                result = "ISO8859_2";
            }
            else {
                result = "ISO8859_1";
            }
        }
        
        return result;
    }
    
    
    /**
     * Returns the same array when p_length more bytes fit at p_offset. Otherwise it returns a new
     * array of double the size or exactly enough, whichever is larger: size 6 with offset 6 and
     * length 2 gives max(12, 8) = 12, and size 0 gives just the needed length. Only the first
     * p_offset bytes are copied, because nothing past them has been written yet.
     */
    private static byte[] checkCapacity(byte[] p_byteArray, int p_offset, int p_length) {

        byte[] resultArray = p_byteArray ;

        int byteArraySize = p_byteArray.length ;
        if ((p_offset + p_length) > byteArraySize) {
            resultArray = new byte[Math.max(2*byteArraySize, p_offset + p_length)] ;
            System.arraycopy(p_byteArray, 0, resultArray, 0, p_offset) ;
        }

        return resultArray ;
    }

    /**
     * Round-trips a sample that holds every escape kind: the six bytes encode to fifteen
     * (1+2+4+2+4+2) and decode back to the original six.
     */
    public static void main(String[] args) {

        byte[] originalByteArray = new byte[] {(byte)45, (byte)13, (byte)254, (byte)9, (byte)128, (byte)10}; 

        System.out.println("Original byte array length: " + originalByteArray.length);

        byte[] encodedByteArray = encodeEscapeString(originalByteArray);
        int encodedByteArrayLength = encodedByteArray.length ;

        System.out.println("Encoded byte array length: " + encodedByteArrayLength);

        for (int i=0; i<encodedByteArrayLength; i++) {
            byte b = encodedByteArray[i];
            System.out.print(b);
            System.out.print(" ");
        }

        System.out.println("");

        byte[] decodedByteArray = decodeEscapeString(encodedByteArray);
        int decodedByteArrayLength = decodedByteArray.length ;

        System.out.println("Decoded byte array length: " + decodedByteArrayLength);
        
        for (int i=0; i<decodedByteArrayLength; i++) {
            byte b = decodedByteArray[i];
            System.out.print(b);
            System.out.print(" ");
        }

        System.out.println("");
        System.out.println("END");

    }

}

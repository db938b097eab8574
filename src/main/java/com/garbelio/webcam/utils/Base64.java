package com.garbelio.webcam.utils;

/**
* Base64 encoding and decoding
*/
public final class Base64 {
    
    /**
     * Line separator; not used.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * Mapping table from 6-bit nibbles to Base64 characters.
     */
    private static char[] ENCODE_TABLE = new char[64];
    static {
        // The order A-Z, a-z, 0-9, '+', '/' gives each character its value 0 to 63.
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) ENCODE_TABLE[i++] = c;
        for (char c = 'a'; c <= 'z'; c++) ENCODE_TABLE[i++] = c;
        for (char c = '0'; c <= '9'; c++) ENCODE_TABLE[i++] = c;
        ENCODE_TABLE[i++] = '+';
        ENCODE_TABLE[i++] = '/';
    }
    
    /**
     * Mapping table from Base64 characters to 6-bit nibbles.
     */
    private static byte[] DECODE_TABLE = new byte[128];
    static {
        // 0xff stored as a byte is -1, so unmapped characters fail the sextet < 0 check.
        for (int i = 0; i < DECODE_TABLE.length; i++) DECODE_TABLE[i] = (byte) 0xff;
        for (int i = 0; i < ENCODE_TABLE.length; i++) DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
    }
    
    
    /**
     * Decodes a byte array from Base64 format.
     * 
     * @param base64Data A Base64 String to be decoded.
     * @return A byte array containing the decoded data bytes.
     * @throws IllegalArgumentException If the input is not valid Base64 encoded data.
     */
    public static byte[] decode(String base64Data) {
        
        // convert to char array first
          char[] data = base64Data.toCharArray();
        
        // count the data, without trailing padding
        int len = data.length;
        if (len % 4 != 0) {
            throw new IllegalArgumentException ("Length of Base64 encoded input string is not a multiple of 4.");
        }        

        // Only trailing '=' is stripped, and only after the length check, so padded input must
        // still be a multiple of 4. An '=' anywhere else maps to -1 and throws. "====" decodes to
        // an empty array.
        while (len > 0 && data[len - 1] == '=') {
            len--;
        }
        
        // Calculate number of bytes needed for the decoded string value
        int bytes = len * 3 / 4;
     
        // Example: "QUI=" has len 3 after stripping, giving 3*3/4 = 2 output bytes.
        byte[] out = new byte[bytes];
        
        int index = 0;
                
        // main decoding loop
        for (int i = 0; i < len; ) {
            
            char octet0 = data[i++];
            // A final group of 2 or 3 chars is filled with 'A' (value 0), and the index < bytes
            // checks drop the surplus output.
            char octet1 = i < len ? data[i++] : 'A';
            char octet2 = i < len ? data[i++] : 'A';
            char octet3 = i < len ? data[i++] : 'A';
            
            // Chars above 0x7f would index past the 128-entry DECODE_TABLE.
            if (octet0 > 0x7f || octet1 > 0x7f || octet2 > 0x7f || octet3 > 0x7f) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            byte sextet0 = DECODE_TABLE[octet0];
            byte sextet1 = DECODE_TABLE[octet1];
            byte sextet2 = DECODE_TABLE[octet2];
            byte sextet3 = DECODE_TABLE[octet3];
            
            if (sextet0 < 0 || sextet1 < 0 || sextet2 < 0 || sextet3 < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
        
            // Four 6-bit values make three bytes, split as 6+2, 4+4 and 2+6 bits.
            int bits = (sextet0 << 2) | (sextet1 >>> 4);
            out[index++] = (byte)bits;
            if (index < bytes) {
                bits = ((sextet1 & 0xf) << 4) | (sextet2 >>> 2);
                out[index++] = (byte)bits;
            }
            if (index < bytes) {
                bits = ((sextet2 & 0x3) << 6) | sextet3;
                out[index++] = (byte)bits;
            }
        }
        return out;
    }

    /**
     * Encodes a byte array into Base64 format.
     * No blanks or line breaks are inserted in the output.
     * 
     * @param binaryData Array containing binary data to encode.     
     * @return Base64-coded version of input.
     */
    public static char[] encode(byte[] binaryData) {
        
        // Four chars per started 3-byte group, e.g. 5 bytes give 8 chars.
        int bytes = 4 * ( ( binaryData.length + 2 ) / 3 );

        // ceiling is the number of chars carrying data, ceil(4n/3). For 5 bytes it is (2+20)/3 =
        // 7, so char 7 becomes '='.
        int ceiling = (2 + binaryData.length*4) / 3;    

        char[] encoded = new char[bytes];
        
        int i = 0;
        int index = 0;
        int octet0;
        int octet1;
        int octet2;

        final int end = binaryData.length;
      
        while (i < end) {
            
            octet0 = 0xff & binaryData[i++];
            octet1 = 0;
            octet2 = 0;
                
            // Missing bytes in the last group count as 0, so all four sextets can still be
            // computed.
            if (i < end)
                octet1 = 0xff & binaryData[i++];
                

            if (i < end)
                octet2 = 0xff & binaryData[i++];
            
            // Three bytes split into four 6-bit values: 6, 2+4, 4+2 and 6 bits.
            int sextet0 = octet0 >>> 2;
            int sextet1 = ((octet0 & 0x3) << 4) | (octet1 >>> 4);
            int sextet2 = ((octet1 & 0xf) << 2) | (octet2 >>> 6);
            int sextet3 = octet2 & 0x3f;
            
            encoded[index++] = ENCODE_TABLE[sextet0];
            encoded[index++] = ENCODE_TABLE[sextet1];
            encoded[index] = index < ceiling ? ENCODE_TABLE[sextet2] : '=';
            index++;
            encoded[index] = index < ceiling ? ENCODE_TABLE[sextet3] : '=';
            index++;
        }    
        
        return encoded;
    }

}

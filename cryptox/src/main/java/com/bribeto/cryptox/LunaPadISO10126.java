package com.bribeto.cryptox;

import java.security.SecureRandom;

/** 
 * This is used to pad blocks of data prior to being operated on or removing
 * the padding from blocks of data after they have been operated on.
 * ISO10126 defines the removing of the padding similar to that of
 * the PKCS5 standard with the exception that instead of writing the same
 * number of bytes to pad as are to be pad is writen psuedo random data
 * and as the last byte of padding adds the count of total padding bytes.
 */

public class LunaPadISO10126 {

    // Cut down on having to recompute the blocks added.
    int mPadLen       = -1;
    
    /**
     * Padding length from the last addISO10126Padding call, or -1 before any call.
     */
    public int length() {
        return mPadLen;
    }
    
    /**
     * Add an ISO10126 type ending to the block
     * @param inBytes the bytes we need to pad.
     * @param inLength the number of bytes of inBytes counted toward the padding.
     * @param block_size this is the block size we will pad against.
     * @param bytes_to_use the number of bytes of the message that came before inBytes.
     * @return a byte array of the padded data
     */
    public byte[] addISO10126Padding(byte inBytes[], int inLength, int block_size,
                                     int bytes_to_use) {

        SecureRandom sr = new SecureRandom();

        // Bytes needed to reach the next block boundary, always 1 to block_size. Example: block 8,
        // inLength 13, no bytes before, gives 8 - 5 = 3; 16 bytes gives a full block of 8.
        int pad_len = block_size - (inLength + bytes_to_use % block_size) % block_size;
        // This copy into a new block with padding

        byte newBytes[] = new byte[inBytes.length + pad_len];
        // Padding goes after all of inBytes, so the caller passes just the part to pad.
        System.arraycopy(inBytes, 0, newBytes, 0, inBytes.length);

        int cur_pos   = inBytes.length;
        // Last byte holds the pad count; the cast keeps only its low 8 bits.
        byte pad_byte = (byte)(newBytes.length - cur_pos);
        // Every padding byte except the last is random.
        while (cur_pos < (newBytes.length - 1)) {
            newBytes[cur_pos] = ((byte)sr.nextInt());
            cur_pos++;
        }
        newBytes[cur_pos] = pad_byte;
        mPadLen = pad_len;
        
        return(newBytes);
    }

    /**
     * Return the length after removing the the padding
     * @param inBytes the bytes to remove the padding from.
     * @param bytes_to_use this is the length from the offset we have in our byte array.
     * @return the original length minus the count from the last byte.
     */
    public int removeISO10126Padding(byte inBytes[], int bytes_to_use) {

        // Masking reads the count as 0 to 255. Example: 16 bytes ending in 0x03 leave 13.
        int endByte      = (inBytes[bytes_to_use - 1] & 0xFF);
        byte rightLength[] = new byte[inBytes.length - endByte];
		System.arraycopy(inBytes, 0, rightLength, 0, bytes_to_use - endByte);
        return(bytes_to_use - endByte);
    }

    public static void main(String argv[]) {

    }

}

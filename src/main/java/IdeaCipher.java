/**
 * Turns a hex string back into text by IDEA decryption. decrypt hex-decodes the input and passes
 * it to cipherBlocks. cipherBlocks pads the key and the data, builds the 52 decryption subkeys
 * from the first 16 key bytes, and runs each 8-byte block through eight rounds and the output
 * transformation. decrypt then drops the last 6 characters. The key field must be set before
 * decrypt is called. ideaMultiply, mulInverse, readShort and writeShort supply the 16-bit
 * arithmetic that the key schedule and the rounds share.
 */
public final class IdeaCipher {
    /**
     * Raw key bytes. cipherBlocks uses only the first 16 after padding, so a 16-byte key is used
     * as is, a shorter key gets pad bytes appended, and bytes past 16 are ignored.
     */
    public byte[] key;

    public final String decrypt(String ciphertext) {
        String result = "";
        // Any exception below leaves result as the empty string after the stack trace is printed.
        // This includes a null key, odd-length or non-hex input, and a decrypted text of fewer
        // than 6 characters.
        try {
            // Decode hex string to bytes
            byte[] cipherBytes = hexDecode(ciphertext.getBytes());
            // Decrypt block by block with IDEA (each 8-byte block on its own)
            byte[] decrypted = cipherBlocks(key, cipherBytes, false);
            // Bytes become characters with the platform default charset, so the character count
            // can differ from the byte count.
            String decryptedStr = new String(decrypted);
            // Drop the last 6 characters
            int end = decryptedStr.length() - 6;
            result = decryptedStr.substring(0, end);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static int readShort(byte[] arr, int pos) {
        // Reads two bytes as a big-endian unsigned 16-bit value. The masks undo sign extension, so
        // bytes 0xFF, 0x01 give 65280 + 1 = 65281.
        return ((arr[pos] << 8) & 0xFF00) + (arr[pos + 1] & 0xFF);
    }

    private static void writeShort(int v, byte[] arr, int pos) {
        // Stores the low 16 bits of v, high byte first. The byte casts drop any higher bits, so
        // callers may pass unmasked sums.
        arr[pos] = (byte) (v >>> 8);
        arr[pos + 1] = (byte) v;
    }

    /**
     * Multiplies modulo 65537, with 0 standing for 65536. A zero operand means 65536, which is -1
     * modulo 65537, so the product is 65537 minus the other operand. Otherwise the high half of
     * the 32-bit product is subtracted from the low half. The >>> shift reads the product as
     * unsigned, so int wraparound does no harm. Example: 256*256 = 65536 gives al 0 and ah 1, so
     * the result is -1 + 1 = 0, which stands for 65536.
     */
    private static int ideaMultiply(int x, int y) {
        int al, ah, temp;
        int result;
        if (x == 0) {
            result = 0x10001 - y;
        } else if (y == 0) {
            result = 0x10001 - x;
        } else {
            temp = x * y;
            al = temp & 0xFFFF;
            ah = temp >>> 16;
            result = (al - ah) + (al < ah ? 1 : 0);
        }
        // Keeps the result in 16 bits: 65536 becomes 0, and 65537 (0 times 0) becomes 1.
        result &= 0xFFFF;
        return result;
    }

    /**
     * Builds the 52 encryption subkeys. The first eight are the key's 16-bit words, and each later
     * group of eight is the 128-bit key rotated left by another 25 bits.
     */
    private int[] expandKey(byte[] key) {
        int[] ekey = new int[52];
        if (key.length < 16) {
            byte[] tmp = new byte[16];
            // A key shorter than 16 bytes is right-aligned behind leading zero bytes.
            System.arraycopy(key, 0, tmp, tmp.length - key.length, key.length);
            key = tmp;
        }
        for (int i = 0; i < 8; i++) {
            ekey[i] = readShort(key, i << 1);
        }
        for (int i = 8; i < 52; i++) {
            // Each new subkey takes the low 7 bits of one earlier subkey as its top bits and the
            // high 9 bits of another as its low bits. The index offsets wrap within each group of
            // eight, which yields the 25-bit rotation.
            if ((i & 7) < 6) {
                ekey[i] = ((ekey[i - 7] & 127) << 9 | ekey[i - 6] >> 7) & 65535;
            } else if ((i & 7) == 6) {
                ekey[i] = ((ekey[i - 7] & 127) << 9 | ekey[i - 14] >> 7) & 65535;
            } else {
                ekey[i] = ((ekey[i - 15] & 127) << 9 | ekey[i - 14] >> 7) & 65535;
            }
        }
        return ekey;
    }

    /**
     * Finds the inverse modulo 65537 by the extended Euclidean algorithm, alternating remainder
     * steps between x and y and keeping t0 and t1 in 16 bits. 0 (meaning 65536, its own inverse)
     * and 1 are returned unchanged. Example: x=2 gives t1=32768 and y=1, so the result is (1 -
     * 32768) & 0xFFFF = 32769, and 2*32769 = 65538 ≡ 1.
     */
    private static int mulInverse(int x) {
        if (x < 2) {
            return x;
        }
        int t1 = 0x10001 / x;
        int y = 0x10001 % x;
        if (y == 1) {
            return 1 - t1 & 0xFFFF;
        }
        int t0 = 1;
        int q;
        while (true) {
            q = x / y;
            x %= y;
            t0 += t1 * q;
            t0 &= 0xFFFF;
            if (x == 1) {
                return t0;
            }
            q = y / x;
            y %= x;
            t1 += t0 * q;
            t1 &= 0xFFFF;
            if (y == 1) {
                return 1 - t1 & 0xFFFF;
            }
        }
    }

    private static byte[] padToBlock(byte[] arr, int blksize) {
        int inlen = arr.length;
        // Always adds between 1 and blksize bytes, each holding the pad count. For example, 10
        // bytes with blksize 8 gain 6 bytes of value 6, and 16 bytes with blksize 16 become 32.
        int padlen = blksize - (inlen % blksize);
        int len = inlen + padlen;
        byte[] newArr = new byte[len];
        System.arraycopy(arr, 0, newArr, 0, inlen);
        for (int i = inlen; i < len; i++) {
            newArr[i] = (byte) padlen;
        }
        return newArr;
    }

    private byte[] cipherBlocks(byte[] key, byte[] plain, boolean encrypt) {
        // After padding, the key holds at least 16 bytes, and only the first 16 are copied into
        // keyPart.
        key = padToBlock(key, 16);
        // Data whose length is a multiple of 8 is left as is. Otherwise it gains 1 to 7 pad bytes,
        // and the output has the padded length.
        if (plain.length % 8 != 0) {
            plain = padToBlock(plain, 8);
        }
        int len = plain.length;
        int noBlocks = len / 8;
        byte[] result = new byte[len];

        for (int b = 0; b < noBlocks; b++) {
            byte[] keyPart = new byte[16];
            byte[] plainPart = new byte[8];
            System.arraycopy(key, 0, keyPart, 0, 16);
            System.arraycopy(plain, b << 3, plainPart, 0, 8);
            byte[] outBlock = new byte[8];
            int[] ek;
            // The decryption key schedule is always used; the encrypt parameter is ignored
            boolean encryptBlock = false;
            if (encryptBlock) {
                ek = expandKey(keyPart);
            } else {
                // Decryption: derive the decryption subkeys from the encryption subkeys
                int[] z = expandKey(keyPart);
                // dk is filled from the end while z is read from the start, so the last round's
                // keys come first. Multiplicative keys are inverted, additive keys are negated
                // modulo 65536, and MA keys are copied.
                int[] dk = new int[52];
                int zpos = 0;
                int dindex = 52;
                int t1 = mulInverse(z[zpos++]);
                int t2 = -z[zpos++] & 0xFFFF;
                int t3 = -z[zpos++] & 0xFFFF;
                int t4 = mulInverse(z[zpos++]);
                dk[--dindex] = t4;
                dk[--dindex] = t3;
                dk[--dindex] = t2;
                dk[--dindex] = t1;
                // In the seven middle groups the two additive keys are stored swapped, matching
                // the x2/x3 swap each round makes. The first and last groups keep their order.
                for (int i = 1; i < 8; i++) {
                    t1 = z[zpos++];
                    // These are the previous round's two MA keys, copied in their original order.
                    dk[--dindex] = z[zpos++];
                    dk[--dindex] = t1;
                    t1 = mulInverse(z[zpos++]);
                    t2 = -z[zpos++] & 0xFFFF;
                    t3 = -z[zpos++] & 0xFFFF;
                    t4 = mulInverse(z[zpos++]);
                    dk[--dindex] = t4;
                    dk[--dindex] = t2;
                    dk[--dindex] = t3;
                    dk[--dindex] = t1;
                }
                t1 = z[zpos++];
                dk[--dindex] = z[zpos++];
                dk[--dindex] = t1;
                t1 = mulInverse(z[zpos++]);
                t2 = -z[zpos++] & 0xFFFF;
                t3 = -z[zpos++] & 0xFFFF;
                // zpos is not advanced here because this reads z[51], the last subkey.
                t4 = mulInverse(z[zpos]);
                dk[--dindex] = t4;
                dk[--dindex] = t3;
                dk[--dindex] = t2;
                dk[--dindex] = t1;
                ek = dk;
            }
            int j = 0;
            int x1 = readShort(plainPart, 0);
            int x2 = readShort(plainPart, 2);
            int x3 = readShort(plainPart, 4);
            int x4 = readShort(plainPart, 6);
            int t0, t1;
            // Each round uses six subkeys, so j reaches 48 before the output transformation.
            for (int round = 0; round < 8; round++) {
                x1 = ideaMultiply(x1, ek[j++]);
                x2 = (x2 + ek[j++]) & 0xFFFF;
                x3 = (x3 + ek[j++]) & 0xFFFF;
                x4 = ideaMultiply(x4, ek[j++]);
                // t0 and t1 keep x3 and x2 from before the XOR, for the swap at the end of the
                // round.
                t0 = x3;
                x3 ^= x1;
                t1 = x2;
                x2 ^= x4;
                x3 = ideaMultiply(x3, ek[j++]);
                x2 = (x2 + x3) & 0xFFFF;
                x2 = ideaMultiply(x2, ek[j++]);
                x3 = (x3 + x2) & 0xFFFF;
                x1 ^= x2;
                x4 ^= x3;
                x2 ^= t0;
                x3 ^= t1;
            }
            // The output transformation uses subkeys 48 to 51. x3 and x2 are written in swapped
            // order to undo the last round's swap.
            writeShort(ideaMultiply(x1, ek[j++]), outBlock, 0);
            writeShort(x3 + ek[j++], outBlock, 2);
            writeShort(x2 + ek[j++], outBlock, 4);
            writeShort(ideaMultiply(x4, ek[j]), outBlock, 6);
            System.arraycopy(outBlock, 0, result, b << 3, 8);
        }
        return result;
    }

    private static byte[] hexDecode(byte[] data) {
        // Each pair of hex digits becomes one byte; for example "4f" gives 79, and "ff" gives 255,
        // stored as -1. Odd length throws before any decoding, and a non-hex pair throws
        // NumberFormatException.
        if (data.length % 2 != 0) {
            throw new IllegalArgumentException("Length Not Double Num");
        }
        byte[] result = new byte[data.length / 2];
        for (int i = 0; i < data.length; i += 2) {
            String tmp = new String(data, i, 2);
            result[i / 2] = (byte) Integer.parseInt(tmp, 16);
        }
        return result;
    }
}

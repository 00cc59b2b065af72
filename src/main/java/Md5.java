/**
 * MD5 message digest over a String whose characters are taken as bytes.
 * The result is returned as a String of 32 hexadecimal characters.
 */
class Md5 {
    /**
     * @param message a String to be digested.
     * @return a 32-character String representation of the MD5 digest for the String parameter.
     */
    public String digest(String message) {
        // The four 32-bit state registers are kept in longs; sums are reduced modulo 2^32.
        long a, b, c, d, u[], x[];
        long oa, ob, oc, od; // saved original vectors
        int loopa, loopb, loopc; // generic loop variables

        // The basic processing unit is 512 bits. The steps
        // of the MD5 are as follows:
        // Step 1 - Append Padding Bits
        // Step 2 - Append Length
        // Step 3 - Initialize MD Buffer
        // Step 4 - Process Message in 16-Word Blocks

        // Step 1 -
        // The objective of padding is to ensure that the resulting new message
        // length in bits is just 64 bits less than an integral multiple of 512.

        int bits = message.length() * 8;
        message += (char) 128; // start padding on hexadecimal 0x80 (decimal 128)

        // Room is kept for the 8-byte length; for a 3-character message, 4 characters after the
        // 0x80, zeros = 64 - 12 % 64 = 52, giving 56 before the length.
        int zeros = 64 - (message.length() + 8) % 64;

        // pad with hexadecimal 0x00
        if (zeros == 64) // i.e., zeros == 0
        {
            // A remainder of zero makes the formula yield 64, which means the padded text already
            // ends 8 bytes short of a block boundary.
            ; // no need for zero padding
        } else {
            for (loopa = 1; loopa <= zeros; loopa += 1) {
                message += (char) 0;
            }
        }

        // Pack the characters into 32-bit little-endian words, leaving two words for the length.
        u = new long[message.length() / 4 + 2];
        x = new long[16];
        for (loopa = 1; loopa <= message.length() / 4; loopa += 1) {
            u[(loopa) - 1] =
                    message.charAt(4 * loopa - 1) * 0x1000000
                            + message.charAt(4 * loopa - 2) * 0x10000
                            + message.charAt(4 * loopa - 3) * 0x100
                            + message.charAt(4 * loopa - 4);
        }

        // Step 2
        // Append the message length in bits as a 64-bit value.
        u[u.length - 2] = bits;
        // Only the low 32 bits of the length are stored, so messages are limited to under 2^32
        // bits.
        u[u.length - 1] = 0;

        // Step 3
        // Initialize the four registers to the following hexadecimal values.
        a = 0x67452301;
        // These literals exceed the int range and are therefore negative when widened to long; the
        // round functions and rotateLeft bring them back into 0..2^32-1.
        b = 0xEFCDAB89;
        c = 0x98BADCFE;
        d = 0x10325476;

        // Step 4
        // process the message in 16-word blocks...
        for (loopc = 0; loopc <= u.length / 16 - 1; loopc++) {
            // Block count is u.length / 16, which is exact because padding plus the two length
            // words fills whole 64-byte blocks.
            for (loopb = 0; loopb <= 15; loopb++) {
                x[loopb] = u[loopc * 16 + loopb];
            }

            // save the registers
            oa = a;
            ob = b;
            oc = c;
            od = d;

            // first round
            a = ff(a, b, c, d, x[0], 7, 0xd76aa478);
            d = ff(d, a, b, c, x[1], 12, 0xe8c7b756);
            c = ff(c, d, a, b, x[2], 17, 0x242070db);
            b = ff(b, c, d, a, x[3], 22, 0xc1bdceee);

            a = ff(a, b, c, d, x[4], 7, 0xf57c0faf);
            d = ff(d, a, b, c, x[5], 12, 0x4787c62a);
            c = ff(c, d, a, b, x[6], 17, 0xa8304613);
            b = ff(b, c, d, a, x[7], 22, 0xfd469501);

            a = ff(a, b, c, d, x[8], 7, 0x698098d8);
            d = ff(d, a, b, c, x[9], 12, 0x8b44f7af);
            c = ff(c, d, a, b, x[10], 17, 0xffff5bb1);
            b = ff(b, c, d, a, x[11], 22, 0x895cd7be);

            a = ff(a, b, c, d, x[12], 7, 0x6b901122);
            d = ff(d, a, b, c, x[13], 12, 0xfd987193);
            c = ff(c, d, a, b, x[14], 17, 0xa679438e);
            b = ff(b, c, d, a, x[15], 22, 0x49b40821);

            // second round

            a = gg(a, b, c, d, x[1], 5, 0xf61e2562);
            d = gg(d, a, b, c, x[6], 9, 0xc040b340);
            c = gg(c, d, a, b, x[11], 14, 0x265e5a51);
            b = gg(b, c, d, a, x[0], 20, 0xe9b6c7aa);

            a = gg(a, b, c, d, x[5], 5, 0xd62f105d);
            d = gg(d, a, b, c, x[10], 9, 0x02441453);
            c = gg(c, d, a, b, x[15], 14, 0xd8a1e681);
            b = gg(b, c, d, a, x[4], 20, 0xe7d3fbc8);

            a = gg(a, b, c, d, x[9], 5, 0x21e1cde6);
            d = gg(d, a, b, c, x[14], 9, 0xc33707d6);
            c = gg(c, d, a, b, x[3], 14, 0xf4d50d87);
            b = gg(b, c, d, a, x[8], 20, 0x455a14ed);

            a = gg(a, b, c, d, x[13], 5, 0xa9e3e905);
            d = gg(d, a, b, c, x[2], 9, 0xfcefa3f8);
            c = gg(c, d, a, b, x[7], 14, 0x676f02d9);
            b = gg(b, c, d, a, x[12], 20, 0x8d2a4c8a);

            // third round
            a = hh(a, b, c, d, x[5], 4, 0xfffa3942);
            d = hh(d, a, b, c, x[8], 11, 0x8771f681);
            c = hh(c, d, a, b, x[11], 16, 0x6d9d6122);
            b = hh(b, c, d, a, x[14], 23, 0xfde5380c);

            a = hh(a, b, c, d, x[1], 4, 0xa4beea44);
            d = hh(d, a, b, c, x[4], 11, 0x4bdecfa9);
            c = hh(c, d, a, b, x[7], 16, 0xf6bb4b60);
            b = hh(b, c, d, a, x[10], 23, 0xbebfbc70);

            a = hh(a, b, c, d, x[13], 4, 0x289b7ec6);
            d = hh(d, a, b, c, x[0], 11, 0xeaa127fa);
            c = hh(c, d, a, b, x[3], 16, 0xd4ef3085);
            b = hh(b, c, d, a, x[6], 23, 0x04881d05);

            a = hh(a, b, c, d, x[9], 4, 0xd9d4d039);
            d = hh(d, a, b, c, x[12], 11, 0xe6db99e5);
            c = hh(c, d, a, b, x[15], 16, 0x1fa27cf8);
            b = hh(b, c, d, a, x[2], 23, 0xc4ac5665);

            // fourth round
            a = ii(a, b, c, d, x[0], 6, 0xf4292244);
            d = ii(d, a, b, c, x[7], 10, 0x432aff97);
            c = ii(c, d, a, b, x[14], 15, 0xab9423a7);
            b = ii(b, c, d, a, x[5], 21, 0xfc93a039);

            a = ii(a, b, c, d, x[12], 6, 0x655b59c3);
            d = ii(d, a, b, c, x[3], 10, 0x8f0ccc92);
            c = ii(c, d, a, b, x[10], 15, 0xffeff47d);
            b = ii(b, c, d, a, x[1], 21, 0x85845dd1);

            a = ii(a, b, c, d, x[8], 6, 0x6fa87e4f);
            d = ii(d, a, b, c, x[15], 10, 0xfe2ce6e0);
            c = ii(c, d, a, b, x[6], 15, 0xa3014314);
            b = ii(b, c, d, a, x[13], 21, 0x4e0811a1);

            a = ii(a, b, c, d, x[4], 6, 0xf7537e82);
            d = ii(d, a, b, c, x[11], 10, 0xbd3af235);
            c = ii(c, d, a, b, x[2], 15, 0x2ad7d2bb);
            b = ii(b, c, d, a, x[9], 21, 0xeb86d391);

            // now that have made four passes with the current 16-word block, add the saved registers
            a = (a + oa) % 4294967296L;
            b = (b + ob) % 4294967296L;
            c = (c + oc) % 4294967296L;
            d = (d + od) % 4294967296L;
        }

        // a-b-c-d now contain the MD5 result.
        a = toUnsigned(a);
        b = toUnsigned(b);
        c = toUnsigned(c);
        d = toUnsigned(d);

        // PROVIDE OUTPUT
        return toHex(a) + toHex(b) + toHex(c) + toHex(d);
    }

    /********************************************
     * Utility and helper functions              *
     ********************************************/
    public String toHex(long input) {
        // A negative input would produce a leading minus sign and break the byte reversal, so
        // callers pass unsigned values only.
        String hex = Long.toString(input, 16);
        while (hex.length() < 8) // pad to 8 hex digits
        {
            hex = "0" + hex;
        }

        // reverse the byte order (little-endian output)
        String reversed = "";
        // Emits the low byte first; 0x01234567 becomes "67452301".
        for (int im = 0; im <= 3; im++) {
            String temp = hex.substring(im * 2, (im + 1) * 2);
            reversed = temp + reversed;
        }
        return reversed;
    }

    public long toUnsigned(long var) {
        // map a negative value to its unsigned 32-bit equivalent
        if (var < 0) {
            var += 4294967296L;
        }
        return var;
    }

    public long f(long a, long b, long c) {
        // if a then b else c
        return (b & a) | (c & ~a);
    }

    public long g(long a, long b, long c) {
        // if c then a else b
        return (a & c) | (b & ~c);
    }

    public long h(long a, long b, long c) {
        // returns the parity of the three double words
        return (a ^ b ^ c);
    }

    public long i(long a, long b, long c) {
        // The value is not masked, so the upper 32 bits of the long may be set; the % in ii does
        // not clear them for negative sums.
        return b ^ (a | (~c));
    }

    public long ff(long a, long b, long c, long d, long x, long s, long ac) {
        // Sums of up to four 32-bit values stay well within a long, so no overflow occurs before
        // the reduction.
        a = (a + f(b, c, d) + x + ac) % 4294967296L;
        return (b + rotateLeft(a, s)) % 4294967296L;
    }

    public long gg(long a, long b, long c, long d, long x, long s, long ac) {
        a = (a + g(b, c, d) + x + ac) % 4294967296L;

        return (b + rotateLeft(a, s)) % 4294967296L;
    }

    public long hh(long a, long b, long c, long d, long x, long s, long ac) {
        a = (a + h(b, c, d) + x + ac) % 4294967296L;
        return (b + rotateLeft(a, s)) % 4294967296L;
    }

    public long ii(long a, long b, long c, long d, long x, long s, long ac) {
        a = (a + i(b, c, d) + x + ac) % 4294967296L;
        return (b + rotateLeft(a, s)) % 4294967296L;
    }

    public long rotateLeft(long var, long shift) {
        if (var < 0) {
            var += 4294967296L;
        }
        // Bits shifted above bit 31 are kept in the long, and the callers' % 2^32 discards them.
        return (var << (int) shift) | (var >> (int) (32 - shift));
    }
}

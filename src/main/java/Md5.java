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
        long s, p, q, t, u[], d[];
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
        d = new long[16];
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
        s = 0x67452301;
        // These literals exceed the int range and are therefore negative when widened to long; the
        // round functions and rotateLeft bring them back into 0..2^32-1.
        p = 0xEFCDAB89;
        q = 0x98BADCFE;
        t = 0x10325476;

        // Step 4
        // process the message in 16-word blocks...
        for (loopc = 0; loopc <= u.length / 16 - 1; loopc++) {
            // Block count is u.length / 16, which is exact because padding plus the two length
            // words fills whole 64-byte blocks.
            for (loopb = 0; loopb <= 15; loopb++) {
                d[loopb] = u[loopc * 16 + loopb];
            }

            // save the registers
            oa = s;
            ob = p;
            oc = q;
            od = t;

            // first round
            s = ff(s, p, q, t, d[0], 7, 0xd76aa478);
            t = ff(t, s, p, q, d[1], 12, 0xe8c7b756);
            q = ff(q, t, s, p, d[2], 17, 0x242070db);
            p = ff(p, q, t, s, d[3], 22, 0xc1bdceee);

            s = ff(s, p, q, t, d[4], 7, 0xf57c0faf);
            t = ff(t, s, p, q, d[5], 12, 0x4787c62a);
            q = ff(q, t, s, p, d[6], 17, 0xa8304613);
            p = ff(p, q, t, s, d[7], 22, 0xfd469501);

            s = ff(s, p, q, t, d[8], 7, 0x698098d8);
            t = ff(t, s, p, q, d[9], 12, 0x8b44f7af);
            q = ff(q, t, s, p, d[10], 17, 0xffff5bb1);
            p = ff(p, q, t, s, d[11], 22, 0x895cd7be);

            s = ff(s, p, q, t, d[12], 7, 0x6b901122);
            t = ff(t, s, p, q, d[13], 12, 0xfd987193);
            q = ff(q, t, s, p, d[14], 17, 0xa679438e);
            p = ff(p, q, t, s, d[15], 22, 0x49b40821);

            // second round

            s = gg(s, p, q, t, d[1], 5, 0xf61e2562);
            t = gg(t, s, p, q, d[6], 9, 0xc040b340);
            q = gg(q, t, s, p, d[11], 14, 0x265e5a51);
            p = gg(p, q, t, s, d[0], 20, 0xe9b6c7aa);

            s = gg(s, p, q, t, d[5], 5, 0xd62f105d);
            t = gg(t, s, p, q, d[10], 9, 0x02441453);
            q = gg(q, t, s, p, d[15], 14, 0xd8a1e681);
            p = gg(p, q, t, s, d[4], 20, 0xe7d3fbc8);

            s = gg(s, p, q, t, d[9], 5, 0x21e1cde6);
            t = gg(t, s, p, q, d[14], 9, 0xc33707d6);
            q = gg(q, t, s, p, d[3], 14, 0xf4d50d87);
            p = gg(p, q, t, s, d[8], 20, 0x455a14ed);

            s = gg(s, p, q, t, d[13], 5, 0xa9e3e905);
            t = gg(t, s, p, q, d[2], 9, 0xfcefa3f8);
            q = gg(q, t, s, p, d[7], 14, 0x676f02d9);
            p = gg(p, q, t, s, d[12], 20, 0x8d2a4c8a);

            // third round
            s = hh(s, p, q, t, d[5], 4, 0xfffa3942);
            t = hh(t, s, p, q, d[8], 11, 0x8771f681);
            q = hh(q, t, s, p, d[11], 16, 0x6d9d6122);
            p = hh(p, q, t, s, d[14], 23, 0xfde5380c);

            s = hh(s, p, q, t, d[1], 4, 0xa4beea44);
            t = hh(t, s, p, q, d[4], 11, 0x4bdecfa9);
            q = hh(q, t, s, p, d[7], 16, 0xf6bb4b60);
            p = hh(p, q, t, s, d[10], 23, 0xbebfbc70);

            s = hh(s, p, q, t, d[13], 4, 0x289b7ec6);
            t = hh(t, s, p, q, d[0], 11, 0xeaa127fa);
            q = hh(q, t, s, p, d[3], 16, 0xd4ef3085);
            p = hh(p, q, t, s, d[6], 23, 0x04881d05);

            s = hh(s, p, q, t, d[9], 4, 0xd9d4d039);
            t = hh(t, s, p, q, d[12], 11, 0xe6db99e5);
            q = hh(q, t, s, p, d[15], 16, 0x1fa27cf8);
            p = hh(p, q, t, s, d[2], 23, 0xc4ac5665);

            // fourth round
            s = ii(s, p, q, t, d[0], 6, 0xf4292244);
            t = ii(t, s, p, q, d[7], 10, 0x432aff97);
            q = ii(q, t, s, p, d[14], 15, 0xab9423a7);
            p = ii(p, q, t, s, d[5], 21, 0xfc93a039);

            s = ii(s, p, q, t, d[12], 6, 0x655b59c3);
            t = ii(t, s, p, q, d[3], 10, 0x8f0ccc92);
            q = ii(q, t, s, p, d[10], 15, 0xffeff47d);
            p = ii(p, q, t, s, d[1], 21, 0x85845dd1);

            s = ii(s, p, q, t, d[8], 6, 0x6fa87e4f);
            t = ii(t, s, p, q, d[15], 10, 0xfe2ce6e0);
            q = ii(q, t, s, p, d[6], 15, 0xa3014314);
            p = ii(p, q, t, s, d[13], 21, 0x4e0811a1);

            s = ii(s, p, q, t, d[4], 6, 0xf7537e82);
            t = ii(t, s, p, q, d[11], 10, 0xbd3af235);
            q = ii(q, t, s, p, d[2], 15, 0x2ad7d2bb);
            p = ii(p, q, t, s, d[9], 21, 0xeb86d391);

            // now that have made four passes with the current 16-word block, add the saved registers
            s = (s + oa) % 4294967296L;
            p = (p + ob) % 4294967296L;
            q = (q + oc) % 4294967296L;
            t = (t + od) % 4294967296L;
        }

        // s-p-q-t now contain the MD5 result.
        s = toUnsigned(s);
        p = toUnsigned(p);
        q = toUnsigned(q);
        t = toUnsigned(t);

        // PROVIDE OUTPUT
        return toHex(s) + toHex(p) + toHex(q) + toHex(t);
    }

    /********************************************
     * Utility and helper functions              *
     ********************************************/
    public String toHex(long input) {
        // A negative input would produce a leading minus sign and break the byte reversal, so
        // callers pass unsigned values only.
        String t = Long.toString(input, 16);
        while (t.length() < 8) // pad to 8 hex digits
        {
            t = "0" + t;
        }

        // reverse the byte order (little-endian output)
        String C = "";
        // Emits the low byte first; 0x01234567 becomes "67452301".
        for (int im = 0; im <= 3; im++) {
            String temp = t.substring(im * 2, (im + 1) * 2);
            C = temp + C;
        }
        return C;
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

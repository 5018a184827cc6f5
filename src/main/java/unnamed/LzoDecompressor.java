/*
 * Decompresses an LZO-style stream from in into out starting at outPtr, returning 0 on success or
 * a negative code. Each code byte selects either a literal run copied from the input or a match
 * copied from earlier output. The low two bits of a match's distance byte give up to three
 * trailing literals. Breaking nextRun reads a fresh code; breaking done or the match loop goes to
 * the final checks.
 */
package unnamed;

public final class LzoDecompressor {
	private static final int toUnsigned(byte val) {
		return ((int) val) & 0xff;
	}

	/**
	 * Returns -4 when input runs short, -5 when out would overflow, -6 when a match reaches before
	 * outPtr, -8 when input is left after the end marker, and -1 for a bad code or end marker.
	 */
	public static int decompress(byte in[], int inPtr, int inLen, byte[] out,
			int outPtr, Defaults d) {
		int ip = inPtr;
		int op = outPtr;
		int ipEnd = Math.min(in.length, inPtr + inLen);
		int opEnd = out.length;
		int extra;
		boolean inMatch = false;

		if (ip >= ipEnd)
			return -4;
		// A first byte above 17 opens with a literal run of that byte minus 17; for example, 20
		// copies 3 literals.
		if ((extra = toUnsigned(in[ip++])) > 17) {
			/* leading literal run */
			extra -= 17;
			if (extra > opEnd - op)
				return -5;
			// The check uses >= so that one input byte is left for the code read after the copy.
			if (extra >= ipEnd - ip)
				return -4;
			// A run of 1 to 3 literals is followed by a match code, as after a match's trailing
			// literals, so a code below 16 there is a 2-byte match.
			inMatch = extra < 4;
			do {
				out[op++] = in[ip++];
			} while (--extra > 0);

			if ((extra = toUnsigned(in[ip++])) < 16 && !inMatch)
				return -1;
		}

		while (true) {
			nextRun: {
				int count;
				done: {
					if (extra < 16 && !inMatch) {
						// A zero code extends the length: each zero byte adds 255, then the next
						// byte adds 15 plus its value. For example, 0,0,5 gives 275, which becomes
						// 278 literals after the +3.
						if (extra == 0) {
							while (ip < ipEnd && in[ip] == 0) {
								extra += 255;
								ip++;
							}
							if (ip >= ipEnd)
								return -4;
							extra += 15 + toUnsigned(in[ip++]);
						}

						extra += 3;
						if (extra < 0 || extra > opEnd - op)
							return -5;
						if (extra >= ipEnd - ip)
							return -4;

						do {
							out[op++] = in[ip++];
						} while (--extra > 0);

						if ((extra = toUnsigned(in[ip++])) < 16) {
							/* 3-byte match right after a literal run */
							if (ip >= ipEnd)
								return -4;
							// The distance is 2049 plus the code's upper bits plus four times the
							// next byte; for example, code 4 with byte 1 reaches back 2054 bytes.
							int ptr = op - 2049 - (extra >> 2) - (toUnsigned(in[ip++]) << 2);

							if (ptr < outPtr) {
								count = -6;
								break done;
							}

							if (3 > opEnd - op)
								return -5;

							int n = 3;
							do {
								out[op++] = out[ptr++];
							} while (--n > 0);

							int trailing;
							if ((trailing = in[ip - 2] & 3) == 0)
								break nextRun;

							if (trailing > opEnd - op)
								return -5;
							if (trailing >= ipEnd - ip)
								return -4;

							do {
								out[op++] = in[ip++];
							} while (--trailing > 0);

							extra = toUnsigned(in[ip++]);
						}
					}
					inMatch = false;

					/* match: */
					while (true) {
						int ptr;

						// For codes 64 and up, the length is (code >> 5) + 1 after the +2 below,
						// and the distance runs from 1 to 2048. For example, 0x44 with byte 0
						// copies 3 bytes from op - 2.
						if (extra >= 64) {
							if (ip >= ipEnd)
								return -4;
							ptr = op - 1 - ((extra >> 2) & 7) - (toUnsigned(in[ip++]) << 3);
							count = (extra >> 5) - 1;
						} else if (extra >= 32) {
							if ((count = extra & 31) == 0) {
								while (ip < ipEnd && in[ip] == 0) {
									count += 255;
									ip++;
								}
								if (ip >= ipEnd)
									return -4;
								count += 31 + toUnsigned(in[ip++]);
							}

							if (ipEnd - ip < 2)
								return -4;
							ptr = op - 1 - (toUnsigned(in[ip++]) >> 2);
							ptr -= toUnsigned(in[ip++]) << 6;
						} else if (extra >= 16) {
							// For codes 16 to 31, bit 3 adds 16384 and a further 0x4000 is
							// subtracted below, so these matches reach past 16 KB.
							ptr = op - ((extra & 8) << 11);

							if ((count = extra & 7) == 0) {
								while (ip < ipEnd && in[ip] == 0) {
									count += 255;
									ip++;
								}
								if (ip >= ipEnd)
									return -4;
								count += 7 + toUnsigned(in[ip++]);
							}

							if (ipEnd - ip < 2)
								return -4;
							ptr -= toUnsigned(in[ip++]) >> 2;
							ptr -= toUnsigned(in[ip++]) << 6;

							/* end-of-stream marker */
							if (ptr == op)
								break;
							// A zero distance marks the end; code 17 with two zero bytes leaves
							// count 1, which the final check requires.
							ptr -= 0x4000;
						} else {
							if (ip >= ipEnd)
								return -4;
							ptr = op - 1 - (extra >> 2) - (toUnsigned(in[ip++]) << 2);
							count = 0;
						}

						if (ptr < outPtr) {
							count = -6;
							break;
						}

						count += 2;
						if (count < 0 || count > opEnd - op)
							return -5;

						do {
							out[op++] = out[ptr++];
						} while (--count > 0);

						int trailing;
						// After a two-byte distance, in[ip - 2] is its first byte; after a
						// one-byte distance, it is the code itself.
						if ((trailing = in[ip - 2] & 3) == 0)
							break nextRun;

						if (trailing > opEnd - op)
							return -5;
						if (trailing >= ipEnd - ip)
							return -4;

						do {
							out[op++] = in[ip++];
						} while (--trailing > 0);

						extra = toUnsigned(in[ip++]);
					}
				}

				/* done: */
				int consumed = ip - inPtr;

				if (count < 0)
					return count;
				if (consumed < inLen)
					return -8;
				if (consumed > inLen)
					return -4;
				if (count != 1)
					return -1;
				return 0;
			}
			if (ip >= ipEnd)
				return -4;
			extra = toUnsigned(in[ip++]);
		}
	}
}

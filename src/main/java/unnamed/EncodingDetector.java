/*
 * Guesses the text encoding of a stream by feeding its first bytes, chunk by chunk, to five
 * TextClassifier-wrapped decoders in a fixed order. A decoder that reports 1 for a chunk ends the
 * search at once. Otherwise, after the read limit or end of stream, the remaining decoder with the
 * highest kind is chosen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class EncodingDetector
{
    private static String detectEncoding(InputStream input, int limit)
            throws IOException
    {
        String result = null;
        TextDecoder[] decoders = new TextDecoder[]
                {
                        new TextClassifier(new Utf8Converter()),
                        new TextClassifier(new Gb2312Decoder()),
                        new TextClassifier(new Utf16LeConverter()),
                        new TextClassifier(new Utf16BeConverter()),
                        new TextClassifier(new Windows1252Converter())
                };
        // Chunks hold at most 256 bytes. Reading stops at the first chunk that brings the counted
        // total to the limit or beyond, 2048 by default.
        byte[] buffer = new byte[Math.min(256, limit)];
        int totalRead = 0;
        int count;
        while ((count = input.read(buffer, 0, buffer.length))
                != -1)
        {

            for (int j = 0; j < decoders.length; j++)
            {
                TextDecoder decoder;
                // Decoders whose position is 2 are left out of both the chunk feeding and the
                // final choice.
                if ((decoder = decoders[j]).position == 2)
                {
                    continue;
                }
                if (decoders[j].decode(buffer, 0, count) == 1)
                {
                    return decoder.getName();
                }
            }

            if ((totalRead += count) >= limit)
            {
                break;
            }
        }
        TextDecoder best = null;

        for (int j = 0; j < decoders.length; j++)
        {
            if (decoders[j].position == 2)
            {
                continue;
            }
            // Strict less-than keeps the earlier decoder on ties, so array order breaks them. Null
            // comes back only if every decoder is at position 2.
            if ((best == null) || (best
                    .getKind() < decoders[j].getKind()))
            {
                best = decoders[j];
            }
        }
        if (best != null)
        {
             result = best.getName();
        }
        return result;
    }

    public static String detectEncoding(InputStream input)
            throws IOException
    {
        return detectEncoding(input, 2048);
    }

}

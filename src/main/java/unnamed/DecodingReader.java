package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public abstract class DecodingReader extends Reader
{
  public abstract String getEncoding();

  public abstract ConversionMark getConfig();

  public abstract int readChar();

  public abstract void setConfig(final ConversionMark config)
    throws IOException;

  /**
   * Opens the stream, falling back to a second reader implementation
   * when the encoding is not supported by the first one.
   */
  public static DecodingReader open(
    final InputStream inputStream,
    final String encodingName,
    final ConversionMark startingMark )
    throws UnsupportedEncodingException, IOException
  {
    try
      {
        return new ConvertingReader(inputStream,encodingName,startingMark);
      }
    catch(final UnsupportedEncodingException encex)
      {
        // fall through to the fallback reader
      }
    return new PositionTrackingReader(inputStream,encodingName,startingMark);
  }
}

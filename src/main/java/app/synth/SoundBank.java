/*
 * Loads image entries from a resource that may span several numbered files, and decodes each entry
 * into pixels on first use. open reads the header and each entry's encoded bytes through
 * readVarInt, readFully and readByte; readByte moves to the next file when one ends. prepareEntry
 * turns the bytes into a pixel array kept on the entry, through the host for kind 106 or the entry
 * itself for kind 114. render and hasFrames go through it.
 */
package app.synth;

import util.Strings;

import java.io.IOException;
import java.io.InputStream;

public class SoundBank extends FixedMath
{

  static final boolean VERBOSE = true;



  AppHost host;
  int loadCount;
  Sprite[] entries;


  public final void clearEntry(int i) {
    entries[i] = null;
  }
  InputStream stream;

  public static final int DATA_OFFSET = 623;
  /**
   * Clears every second entry from index1 through index2 inclusive; e.g. 4 to 8 clears 4, 6 and 8.
   */
  public final void clearRange(int index1, int index2) {
    for(int i = index1; i <= index2; i+= 2)
      entries[i] = null;
  }


  /**
   * An undecoded kind-114 entry drawn at scale 32768 into a rectangle of exactly its size is
   * decoded straight into the destination, so no pixel cache is made; other cases decode through
   * prepareEntry and draw with drawSpriteAlpha.
   */
  final int render(int index, int[] pixels, int stride, int bufferHeight, int left, int top, int right, int bottom, int pivotX, int pivotY, int scaleX, int angle, int scaleY) {
      Sprite e = getEntry(index);
      if(e.pixels == null && e.kind == 114 && scaleX == 32768 && scaleY == 32768 && right-left == e.rowWidth && bottom-top == e.height) {
        e.decodeRows(pixels, top*stride + left, stride);
        return 0;
      }
      prepareEntry(index);
      return e.drawSpriteAlpha(pixels, stride, bufferHeight, left, top, right, bottom, pivotX, pivotY, scaleX, angle, scaleY);
  }


  /**
   * Shared kind-106 header followed by one entry's bytes; each decode overwrites the part after
   * the header.
   */
  byte[] sharedData;

  int entryCount;

  public final Sprite getEntry(int index) {
    return entries[index];
  }

  /**
   * Decodes on first use into pixels, rowWidth*height ints, and keeps the result.
   */
  final Sprite prepareEntry(int index) {
      Sprite e = getEntry(index);
      if(e.pixels == null) {
        int n = e.rowWidth * e.height;
        int[] val = allocInts(n);
        e.pixels = val;
        byte[] aenc;
        switch(e.kind) {
          case 106:
            byte[] hdr = sharedData;
            // Kind 106: the entry bytes go after the 623-byte shared header, so sharedData needs
            // 623 + imageLength bytes. The header gets height and rowWidth as big-endian 16-bit values
            // before the host decodes it.
            System.arraycopy(e.encoded, 0, hdr, DATA_OFFSET, e.imageLength);
            hdr[DATA_OFFSET-460] = (byte)(e.height >> 8);
            hdr[DATA_OFFSET-459] = (byte)e.height;
            hdr[DATA_OFFSET-458] = (byte)(e.rowWidth >> 8);
            hdr[DATA_OFFSET-457] = (byte)e.rowWidth;
            host.grabPixels(hdr, 0, DATA_OFFSET+e.imageLength, val, 0);
            aenc = e.encoded;
            int src = e.imageLength;
            // trailing run-length data holds the alpha bits of the decoded pixels
            if(src < aenc.length) {
              int dst = 0;
              while(n != 0) {
                int code = aenc[src++] & 0xff;
                // In each code byte, the top 5 bits give the run length (0 means 32) and the low 3
                // bits become alpha bits 29-31. E.g. 0x2B is 5 pixels with 0x60000000. Runs must
                // add up to exactly rowWidth*height, or n never returns to 0.
                int run = code >> 3;
                if(run == 0)
                  run = 32;
                int alpha = code << 29;
                n -= run;
                if(alpha == 0) {
                  while(run-- != 0)
                    val[dst++] = run;
                  continue;
                }
                while(run-- != 0) {
                  val[dst] = alpha | val[dst] & 0xffffff;
                  dst++;
                }
              }
            }
            break;
          case 114:
            e.decodeInto(val);
          break;
          default:
          break;
        }
      }
      e.flipped = true;
      return e;
  }

  /**
   * Decodes first through last in order and returns false once loadCount differs from its starting
   * value; entries decoded so far stay decoded.
   */
  public final boolean hasFrames(int first, int last) {
    int base = loadCount;
    for(int i = first; i <= last; i++) {
      prepareEntry(i);
      if(base != loadCount) {
        return false;
      }
    }
    return true;
  }

  int fileIndex;

  String basePath;

  /**
   * Reads file 0, basePath plus '0' plus the suffix; a missing file or an IOException ends
   * quietly, leaving entries null or partly filled.
   */
  private final void open(String name, int variant) {
    FixedMath.defaultSheet = this;
    StringBuffer path = new StringBuffer(Strings.get(212));
    path.append(name);
    basePath = path.toString();
    path.append('0');
    fileIndex = 1;
    path.append(Strings.get(1002));
    String fullPath = path.toString();
    try {
      stream = getClass().getResourceAsStream(fullPath);
      if(stream == null)
        return;
      int count = readVarInt();
      int i = (entryCount = count);
      entries = new Sprite[i];
      int headerLen = readVarInt();
      for(int j = 0; j < i; j++) {
        Sprite sprite = new Sprite();
        entries[j] = sprite;
        // Each entry header holds kind, rowWidth, height, anchorX and anchorY, then the data length.
        int k = readVarInt();
        sprite.kind = (byte)k;
        k = readVarInt();
        sprite.rowWidth = (short)k;
        k = readVarInt();
        sprite.height = (short)k;
        k = readVarInt();
        sprite.anchorX = (short)k;
        k = readVarInt();
        sprite.anchorY = (short)k;
        k = readVarInt();
        if(sprite.kind == 106) {
          int tail = readVarInt();
          // The first kind-106 entry starts with the shared header, counted in its length, so the
          // header is read once into sharedData and taken off k.
          if(sharedData == null) {
            sharedData = allocBytes(headerLen);
            readFully(sharedData, DATA_OFFSET);
            k -= DATA_OFFSET;
          }
          sprite.imageLength = k;
          k += tail;
        }
        byte[] encoded = allocBytes(k);
        sprite.encoded = encoded;
        readFully(encoded, k);
      }
      stream.close();
      stream = null;
    } catch(IOException _ex) {}
  }

  /**
   * Big-endian base-128 integer where a set top bit means another byte follows; e.g. 0x81 0x05
   * gives 133. Only the first byte can cross into the next file.
   */
  private final int readVarInt() throws IOException {
    int value = readByte();
    if(value >= 128) {
      value &= 0x7f;
      int nextByte;
      do {
        nextByte = stream.read();
        value = (value << 7) | (nextByte & 0x7f);
      } while(nextByte >= 128);
    }
    return value;
  }

  /**
   * Reads length bytes, switching files through readByte at end of stream; returns early, the rest
   * unfilled, when no next file exists.
   */
  private final void readFully(byte[] data, int length) throws IOException {
    int pos = 0;
    do {
      int bytesRead = stream.read(data, pos, length);
      if(bytesRead == -1) {
        bytesRead = readByte();
        if(bytesRead == -1)
          return;
        data[pos++] = (byte)bytesRead;
        length--;
      } else {
        pos += bytesRead;
        length -= bytesRead;
      }
    } while(length != 0);
  }

  /**
   * At end of stream, closes it and opens basePath plus fileIndex plus the suffix, returning that
   * file's first byte, or -1 if it is missing.
   */
  private final int readByte() throws IOException {
    int b = stream.read();
    if(b == -1) {
      StringBuffer buffer = new StringBuffer(basePath);
      buffer.append(fileIndex);
      buffer.append(Strings.get(1002));
      String path = buffer.toString();
      if(stream != null) {
        stream.close();
        stream = null;
      }
      InputStream nextStream = getClass().getResourceAsStream(path);
      if(nextStream != null) {
        stream = nextStream;
        fileIndex++;
        b = nextStream.read();
      }
    }
    return b;
  }

  public SoundBank(AppHost host, String name, int level)
  {
    this.host = host;
    open(name, level);
  }

}

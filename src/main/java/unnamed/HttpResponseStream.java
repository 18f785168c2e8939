/*
 * Reads an HTTP response from a raw data stream: on the first read it consumes the status line and
 * headers, then it hands out body bytes one at a time, skipping chunk-size lines when the body is
 * chunked. readLine feeds both header parsing and chunk handling through one shared line buffer.
 * chunkRemaining is set from Content-Length or from each chunk size, and it counts down per byte
 * only in chunked mode. available tests for data by reading one byte ahead into peekedByte, which
 * the next read returns first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class HttpResponseStream extends InputStream {
  private DataInputStream input = null;
  private boolean headersRead;
  private Vector headers;
  private boolean chunked;
  /**
   * Bytes left in the current chunk; when the body isn't chunked it only holds the Content-Length
   * value.
   */
  private int chunkRemaining = 0;
  /**
   * -1 means available holds no byte.
   */
  private int peekedByte = -1;
  private ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
  
  public HttpResponseStream(DataInputStream is) {
    this.input = is;
    this.headers = new Vector();
  }
  
  /**
   * Reads a chunk-size line such as "1a;ext=1", cuts the extension after ';' and parses the rest
   * as hex, here 26. A size of 0 marks the last chunk, so one more line is consumed after it.
   */
  private void skipChunkHeader() throws IOException {
    String line = readLine();
    if (line != null) {
      int pos = line.indexOf(';');
      if (pos > 0) {
        line = line.substring(0, pos);
      }
      this.chunkRemaining = Integer.parseInt(line, 16);
      if (this.chunkRemaining == 0) {
        readLine();
      }
    }
  }
  
  private void processHeaders() throws IOException {
    String line = null;
    // readLine returns null at the blank line that ends the headers, or at end of stream, so this
    // collects the status line and every header line.
    while ((line = readLine()) != null) {
      this.headers.addElement(line);
    }
    
    // The first line is the status line, e.g. "HTTP/1.1 200 OK", and the text between its first
    // two spaces is the code.
    line = (String)this.headers.elementAt(0);
    int pos1 = line.indexOf(' ');
    int pos2 = line.indexOf(' ', pos1 + 1);
    // the status code is parsed but not kept
    Integer.parseInt(line.substring(pos1 + 1, pos2));
    
    int size = this.headers.size();
    String hName;
    String hValue;
    for (int i = 1; i < size; i++) {
      line = (String)this.headers.elementAt(i);
      pos1 = line.indexOf(':');
      hName = line.substring(0, pos1).trim();
      hValue = line.substring(pos1 + 1).trim();
      // Names compare without regard to case and values are trimmed, so "transfer-encoding:
      // Chunked" also turns on chunked mode.
      if ("Transfer-Encoding".equalsIgnoreCase(hName)) {
        if ("chunked".equalsIgnoreCase(hValue)) {
          this.chunked = true;
        }
      } else if ("Content-Length".equalsIgnoreCase(hName)) {
        this.chunkRemaining = Integer.parseInt(hValue.trim());
      } else if ("Connection".equalsIgnoreCase(hName)) {
        hValue.trim().equalsIgnoreCase("close");
      }
    }
    
    // Moves the stream to the first chunk's data before any body byte is returned.
    if (this.chunked) {
      skipChunkHeader();
    }
  }
  
  public synchronized final int read() throws IOException {
    int i;
    if (this.peekedByte != -1) {
      i = this.peekedByte;
      this.peekedByte = -1;
      
      return i;
    }        
    // Headers are parsed lazily, on the first call, and only once.
    if (!this.headersRead) {
      this.headersRead = true;
      processHeaders();
    }
    if (this.chunked) {
      // At the end of a chunk, the CRLF after its data comes first (readLine returns null for it),
      // then the next size line.
      if (this.chunkRemaining == 0) {
        readLine();
        skipChunkHeader();
      }
      this.chunkRemaining -= 1;
    }
    return this.input.read();
  }
  
  public final void close() throws IOException {
    this.input.close();
  }
  
  public synchronized final int available() throws IOException {
    // A result of -1 here means end of stream, so 0 is reported.
    if (this.peekedByte == -1) {
      this.peekedByte = read();
    }
    if (this.peekedByte != -1) {
      return 1;
    }
    return 0;
  }
  
  /**
   * Collects bytes up to a CR LF pair and drops every CR, while a lone LF is kept as data. An
   * empty line yields null, as does end of stream, and bytes read before end of stream stay in
   * lineBuffer for the next call.
   */
  private synchronized String readLine() throws IOException {
    byte lastByte = 0;
    byte currentByte;
    int next;
    while ((next = this.input.read()) != -1) { // a 0xFF byte is data, not the end
      currentByte = (byte) next;
      if (currentByte != 13) {
        if ((currentByte == 10) && (lastByte == 13)) {
          if (this.lineBuffer.size() == 0) {
            return null;
          }
          
          // Bytes become text in the platform's default charset.
          String line = new String(this.lineBuffer.toByteArray());
          this.lineBuffer.reset();
          return line;
        }
        this.lineBuffer.write(currentByte);
      }
      lastByte = currentByte;
    }
    
    return null;
  }
}

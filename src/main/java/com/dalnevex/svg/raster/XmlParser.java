/*
 * Pulls XML events from a UTF-8 byte stream, one event per next() call, and forwards element
 * names, attributes, text and end tags to the RasterConsumer handler as it reads them. The bytes
 * are decoded into a char window that peekChar and readChar share. next() looks at the next
 * character: '<' goes through parseMarkup to the tag, comment, CDATA, declaration or
 * processing-instruction readers, and anything else is read as text by readTextUntil. Names and
 * text are collected in textBuffer, which each reader clears and the handler receives as array,
 * offset and length. Errors are ORed into errorFlags and many also set eof to stop further
 * reading; input and handler must be set before next() is called.
 */
package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyHash;

import java.io.IOException;
import java.io.InputStream;

class XmlParser {
  public static final int EVENT_NONE=0;
  public static final int EVENT_COMMENT=1;
  public static final int EVENT_END_ELEMENT=2;
  public static final int EVENT_END_DOCUMENT=8;
  public static final int EVENT_START_DOCUMENT=16;
  public static final int EVENT_PROCESSING_INSTRUCTION=32;
  public static final int EVENT_START_ELEMENT=64;
  public static final int EVENT_CHARACTERS=128;
  public static final int EVENT_WHITESPACE=256;
  /**
   * Set to one of the EVENT_ constants; they are distinct bits, so a caller can test several kinds
   * with one mask.
   */
  public int eventType=EVENT_NONE;
  public static int ERROR_NONE=0;
  public static int ERROR_IO=1;
  public static int ERROR_ENCODING=2;
  public static int ERROR_MALFORMED_MARKUP=8;
  public static int ERROR_UNEXPECTED_EOF=16;
  public static int ERROR_BAD_NAME=32;
  public static int ERROR_BAD_END_TAG=64;
  public static int ERROR_BAD_CDATA=128;
  public static int ERROR_NO_ATTRIBUTE_NAME=256;
  public static int ERROR_BAD_EMPTY_TAG=512;
  public static int ERROR_NO_ATTRIBUTE_EQUALS=1024;
  /**
   * Accumulates ERROR_ bits across calls and is cleared only by reset(), so a caller checks it
   * after next() returns.
   */
  public int errorFlags=ERROR_NONE;
  public InputStream input;
  public RasterConsumer handler;
  /**
   * Count of valid chars in buffer after each refill by decodeUtf8; when decodeUtf8 returns -1,
   * eof is set as well.
   */
  private int bufferLength=4096;
  private char[] buffer=new char[bufferLength];
  private int bufferPos;
  /**
   * Once true, peekChar and readChar return -1 without reading input; syntax errors set it too, to
   * stop parsing.
   */
  private boolean eof;
  private int textCapacity=4096;
  private char[] textBuffer=new char[textCapacity];
  private int textLength;
  private int nameCapacity=16;
  private char[] nameBuffer=new char[nameCapacity];
  /**
   * Fill level of nameBuffer, which holds the name between '&' and ';' of the reference being
   * expanded.
   */
  private int nameLength;
  private char[] cdataMarker="CDATA".toCharArray();
  private char[] entityMarker="ENTITY".toCharArray();
  /**
   * Maps entity names to replacement text, seeded with the five predefined XML entities in the
   * constructor.
   */
  private TinyHash entities=new TinyHash(11);
  /**
   * Set by a self-closing tag so that the following next() call reports EVENT_END_ELEMENT without
   * reading input.
   */
  private boolean pendingEmptyTag;

  public XmlParser() {
    entities.put("lt","<");
    entities.put("gt",">");
    entities.put("apos","'");
    entities.put("amp","&");
    entities.put("quot","\"");
  }

  /**
   * Clears positions, buffers and error state and drops input so the parser can be reused; the
   * entity table and handler are kept, and a new input must be assigned before next().
   */
  public void reset() {
    textLength=0;
    bufferPos=0;
    textCapacity=bufferLength=4096;
    for (int i=0;i<bufferLength;i++) {
      buffer[i]=0;
      textBuffer[i]=0;
    }
    nameLength=0;
    nameCapacity=16;
    for (int i=0;i<nameCapacity;i++) nameBuffer[i]=0;
    input=null;
    eof=false;
    errorFlags=ERROR_NONE;
  }

  public void next() {
    // For a self-closing tag, parseStartTag has already sent endElement to the handler; this call
    // only exposes the matching event type.
    if (pendingEmptyTag) {
      eventType=EVENT_END_ELEMENT;
      pendingEmptyTag=false;
      return;
    }
    switch (peekChar()) {
    case -1:
      eventType=EVENT_END_DOCUMENT;
      handler.endDocument();
      break;
    case '<':
      readChar();
      parseMarkup();
      break;
    default:
      // A run made only of characters at or below space, such as the newline and indent between
      // tags, comes back as EVENT_WHITESPACE and is not sent to the handler.
      eventType=readTextUntil('<');
      if (eventType==EVENT_CHARACTERS) handler.charData(textBuffer,0,textLength);
      break;
    }
  }

  /**
   * Entered after "<!-"; it requires a second '-'. dashCount counts the characters read after a
   * dash, including the one that ends the run, so in "x-->" the run reads '-' then '>' for a count
   * of 2 and the comment ends.
   */
  private final void parseComment() {
    if (readChar()!='-') {
      eof=true;
      errorFlags|=ERROR_MALFORMED_MARKUP;
      return;
    }
    int dashCount;
    int ch;
    do {
      skipUntil('-');
      if (readChar()==-1) {
        errorFlags|=ERROR_UNEXPECTED_EOF;
        return;
      }
      dashCount=0;
      do {
        ch=readChar();
        dashCount++;
      } while (ch=='-');
    } while (ch!='>'||dashCount<2);
    eventType=EVENT_COMMENT;
  }

  /**
   * Skips a "<!...>" declaration by tracking nested '<' and '>' until depth returns to zero; the
   * content is discarded and no handler method is called.
   */
  private final void skipDeclaration() {
    int depth=1;
    while (true) {
      switch (readChar()) {
      case-1:
        errorFlags|=ERROR_UNEXPECTED_EOF;
        return;
      case'<':
        depth++;
        continue;
      case'>':
        if (--depth==0) {
          eventType=EVENT_END_ELEMENT;
          return;
        }
      default:
      }
    }
  }

  /**
   * Called after "<?"; ends only at a '?' directly followed by '>', so in "<?a ? b?>" the first
   * '?' is passed over.
   */
  private final void parseProcessingInstruction() {
    skipUntil('?');
    readChar();
    while (peekChar()!='>') {
      if (readChar()==-1) {
        errorFlags|=ERROR_MALFORMED_MARKUP;
        return;
      }
      skipUntil('?');
      readChar();
    }
    readChar();
    eventType=EVENT_PROCESSING_INSTRUCTION;
  }

  /**
   * Doubles textBuffer when it is full, for example from 4096 to 8192 chars, copying the filled
   * part.
   */
  private final void appendText(char c) {
    if (c==-1) return;
    if (textLength==textCapacity) {
      textCapacity*=2;
      char[] grown=new char[textCapacity];
      System.arraycopy(textBuffer,0,grown,0,textLength);
      textBuffer=grown;
    }
    textBuffer[textLength++]=c;
  }

  /**
   * The first char must be a letter, '_', ':' or any char at or above 128, and later chars may
   * also be digits, '-' or '.'; a bad first char sets ERROR_BAD_NAME and eof.
   */
  private final void readName() {
    int first=readChar();
    if (first==-1) return;
    textLength=0;
    if (first<128&&first!='_'&&first!=':'&&(first<'a'||first>'z')&&(first<'A'||first>'Z')) {
      eof=true;
      errorFlags|=ERROR_BAD_NAME;
      return;
    }
    appendText((char)first);
    while (!eof) {
      int next=peekChar();
      if (next>=128||next=='_'||next=='-'||next==':'||next=='.'||next>='0'&&next<='9'||next>='a'&&next<='z'||next>='A'&&next<='Z') {
        appendText((char)readChar());
        continue;
      }
      break;
    }
  }

  /**
   * After "</", the name is read but not compared with any open element; only the closing '>' is
   * checked before endElement is sent.
   */
  private final void parseEndTag() {
    skipWhitespace();
    readName();
    skipWhitespace();
    if (readChar()!='>') {
      eof=true;
      errorFlags|=ERROR_BAD_END_TAG;
      return;
    }
    eventType=EVENT_END_ELEMENT;
    handler.endElement();
  }

  /**
   * Appends to textBuffer without clearing it and leaves the terminator unread.
   */
  private final void appendUntil(char terminator) {
    while (!eof&&peekChar()!=terminator) appendText((char)readChar());
  }

  /**
   * Collects chars up to the terminator into nameBuffer, doubling its size from 16 as needed; the
   * caller consumes the terminator.
   */
  private final void readNameUntil(char terminator) {
    nameLength=0;
    while (!eof&&peekChar()!=terminator) {
      char ch=(char)readChar();
      if (nameLength==nameCapacity) {
        nameCapacity*=2;
        char[] grown=new char[nameCapacity];
        System.arraycopy(nameBuffer,0,grown,0,nameLength);
        nameBuffer=grown;
      }
      nameBuffer[nameLength++]=ch;
    }
  }

  /**
   * Entered after "<!["; the text before the next '[' must match "CDATA", then characters are
   * copied until "]]>".
   */
  private final void parseCdata() {
    textLength=0;
    appendUntil('[');
    if (0!=SVGNode.compareRegion(textBuffer,0,cdataMarker.length,cdataMarker,0,cdataMarker.length)) {
      eof=true;
      errorFlags|=ERROR_BAD_CDATA;
      return;
    }
    textLength=0;
    // Consumes the '[' and fills a three-character window with the first two content chars, so a
    // single ']' inside the content is kept.
    readChar();
    int first=readChar();
    int second=readChar();
    while (true) {
      int third=readChar();
      if (third==-1) {
        errorFlags|=ERROR_UNEXPECTED_EOF;
        return;
      }
      // For the content "a]b]]>", this appends a, ] and b and stops when the window holds ']', ']'
      // and '>'.
      if (first==']'&&second==']'&&third=='>') break;
      appendText((char)first);
      first=second;
      second=third;
    }
    eventType=EVENT_CHARACTERS;
    handler.charData(textBuffer,0,textLength);
  }

  private final void parseMarkup() {
    switch (peekChar()) {
    case'/':
      readChar();
      parseEndTag();
      break;
    case'!':
      readChar();
      switch (peekChar()) {
      case'-':
        readChar();
        parseComment();
        break;
      case'[':
        readChar();
        parseCdata();
        break;
      default:
        skipDeclaration();
      }
      break;
    case'?':
      readChar();
      parseProcessingInstruction();
      break;
    case-1:
      errorFlags|=ERROR_UNEXPECTED_EOF;
      break;
    default:
      parseStartTag();
    }
  }

  /**
   * Reads text into textBuffer up to the terminator, which is left unread, and expands references.
   * A space terminator marks an unquoted attribute value, which also stops at '>' or any control
   * char. The result becomes EVENT_CHARACTERS once any char above space or any named reference is
   * seen.
   */
  private final int readTextUntil(char terminator) {
    int result=EVENT_WHITESPACE;
    textLength=0;
    while (true) {
      int ch=peekChar();
      if (ch==-1||ch==terminator||terminator==' '&&(ch=='>'||ch<' ')) return result;
      bufferPos++;
      if (ch!='&') {
        if (ch>0x20) result=EVENT_CHARACTERS;
        appendText((char)ch);
        continue;
      }
      // The following readChar consumes the ';' after the name.
      readNameUntil(';');
      readChar();
      // "&#x41;" is parsed in base 16 from index 2, and "&#65;" in base 10 from index 1.
      if (nameBuffer[0]=='#') {
        int code=nameBuffer[1]=='x'?SVGNumber.parseInt(nameBuffer,2,nameLength,16):SVGNumber.parseInt(nameBuffer,1,nameLength,10);
        if (code>0x20) result=EVENT_CHARACTERS;
        appendText((char)code);
        continue;
      }
      // A named reference counts as character data whether or not its name is known.
      result=EVENT_CHARACTERS;
      String entityName=new String(nameBuffer,0,nameLength);
      String entityValue=(String)entities.get(entityName);
      if (entityValue!=null&&entityValue.length()>0) {
        for (int i=0;i<entityValue.length();i++) appendText(entityValue.charAt(i));
        continue;
      }
      // An unknown name is kept as written, so "&nbsp;" stays as those six characters.
      appendText('&');
      for (int i=0;i<nameLength;i++) appendText(nameBuffer[i]);
      appendText(';');
    }
  }

  /**
   * Sends the element name, then each attribute name and value in document order, until '>' or
   * "/>".
   */
  private final void parseStartTag() {
    readName();
    eventType=EVENT_START_ELEMENT;
    handler.startElement(textBuffer,0,textLength);
    while (true) {
      skipWhitespace();
      int ch=peekChar();
      if (ch=='/') {
        pendingEmptyTag=true;
        readChar();
        skipWhitespace();
        if (readChar()!='>') {
          eof=true;
          errorFlags|=ERROR_BAD_EMPTY_TAG;
          return;
        }
        break;
      } else if (ch=='>') {
        readChar();
        break;
      } else if (ch==-1) {
        errorFlags|=ERROR_UNEXPECTED_EOF;
        return;
      }
      readName();
      if (textLength==0) {
        eof=true;
        errorFlags|=ERROR_NO_ATTRIBUTE_NAME;
        return;
      }
      handler.attributeName(textBuffer,0,textLength);
      skipWhitespace();
      if (readChar()!='=') {
        eof=true;
        errorFlags|=ERROR_NO_ATTRIBUTE_EQUALS;
        return;
      }
      skipWhitespace();
      int quote=peekChar();
      // An unquoted value ends at whitespace, '>' or a control char, and that char is left for the
      // loop; a quoted value's closing quote is consumed below.
      if (quote=='\''||quote=='"') readChar(); else quote=' ';
      readTextUntil((char)quote);
      handler.attributeValue(textBuffer,0,textLength);
      if (quote==' ') continue;
      readChar();
    }
    if (pendingEmptyTag) handler.endElement();
  }

  /**
   * Returns the current char without advancing, refilling buffer from the stream when it is used
   * up.
   */
  private final int peekChar() {
    if (eof) return -1;
    if (bufferPos>=bufferLength) {
      bufferLength=decodeUtf8(buffer,0,buffer.length);
      bufferPos=0;
      if (bufferLength==-1) {
        eof=true;
        return -1;
      }
    }
    return buffer[bufferPos];
  }

  /**
   * Refills the same way as peekChar but advances bufferPos.
   */
  private final int readChar() {
    if (eof) return -1;
    if (bufferPos>=bufferLength) {
      bufferLength=decodeUtf8(buffer,0,buffer.length);
      bufferPos=0;
      if (bufferLength==-1) {
        eof=true;
        return -1;
      }
    }
    return buffer[bufferPos++];
  }

  /**
   * Every char at or below space, control chars included, counts as whitespace.
   */
  private final void skipWhitespace() {
    while (!eof&&peekChar()<=' ') readChar();
  }

  private final void skipUntil(char c) {
    while (!eof&&peekChar()!=c) readChar();
  }

  /**
   * Bytes E2 82 AC decode to (2<<12)|(2<<6)|0x2C = 0x20AC. Bytes below 0xC0 are copied as one
   * char, and a four-byte lead sets ERROR_ENCODING. The result is -1 if the stream ends before any
   * char or inside a sequence.
   */
  private final int decodeUtf8(char[] out,int outPos,int length) {
    int count=0;
    while (count<length) {
      int b1=readByte();
      if (b1<0) return count==0?-1:count;
      switch (b1&0xf0) {
      case 0xc0:
      case 0xd0:
        int b2=readByte();
        if (b2<0) return -1;
        out[outPos++]=(char)((b1&0x1f)<<6|b2&0x3f);
        break;
      case 0xe0:
        b2=readByte();
        if (b2<0) return -1;
        int b3=readByte();
        if (b3<0) return -1;
        out[outPos++]=(char)((b1&0xf)<<12|(b2&0x3f)<<6|b3&0x3f);
        break;
      case 0xf0:
        errorFlags|=ERROR_ENCODING;
        return -1;
      default:
        out[outPos++]=(char)b1;
      }
      count++;
    }
    return count;
  }

  /**
   * An IOException is recorded in errorFlags and handled like the end of the stream.
   */
  private final int readByte() {
    try {
      return input.read();
    } catch (IOException ex) {
      errorFlags|=ERROR_IO;
      return -1;
    }
  }
}

package com.dalnevex.svg.raster;

/**
 * The callbacks that XmlParser makes while it reads a document. Names and text come as ranges of
 * the parser's own buffers, which the next callback may overwrite.
 */
public interface RasterConsumer {
    public void startDocument();

    public void endDocument();

    public void startElement(char[] chars, int ofs, int len);

    public void endElement();

    public void attributeName(char[] chars, int ofs, int len);

    public void attributeValue(char[] chars, int ofs, int len);

    public void charData(char[] chars, int ofs, int len);
}

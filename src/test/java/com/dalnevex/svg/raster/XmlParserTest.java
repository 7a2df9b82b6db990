/*
 * Runs the pull parser by hand over one short document and records the event type that each next()
 * call leaves, skipping whitespace. It shows that a self-closing tag and a closing tag both report
 * an element's end.
 */
package com.dalnevex.svg.raster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The pull events that each next() call reports, as a caller tracking the nesting reads them. */
class XmlParserTest {

    @Test
    void endTagsAndEmptyTagsReportTheEndOfAnElement() {
        XmlParser parser = new XmlParser();
        // Every callback is empty; only eventType is read.
        parser.handler = new RasterConsumer() {
            public void startDocument() {}
            public void endDocument() {}
            public void startElement(char[] chars, int ofs, int len) {}
            public void endElement() {}
            public void attributeName(char[] chars, int ofs, int len) {}
            public void attributeValue(char[] chars, int ofs, int len) {}
            public void charData(char[] chars, int ofs, int len) {}
        };
        parser.reset();
        parser.input = new ByteArrayInputStream("<svg><g/></svg>".getBytes(StandardCharsets.UTF_8));
        StringBuilder events = new StringBuilder();
        do {
            parser.next();
            if (parser.eventType != XmlParser.EVENT_WHITESPACE) events.append(parser.eventType).append(' ');
        } while (parser.eventType != XmlParser.EVENT_END_DOCUMENT);
        // Two start codes, then one end code each for <g/> and </svg>, then the end-of-document
        // code that stops the loop.
        assertEquals("64 64 2 2 8 ", events.toString());
    }
}

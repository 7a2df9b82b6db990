/*
 * Renders static documents through TestPlayer and checks single pixels of the image, one feature
 * group per test. The groups are parsing, shapes and curves, paint values and inheritance, fill
 * rules and visibility, and stroke joins, caps and dashes. Anti-aliasing, transforms, viewBox
 * mapping, structure elements and bitmap images follow. Most tests pass element markup to body,
 * while load takes a whole svg element and a pixel size. Loader supplies bitmaps through
 * SVGImageElem's static loader hook, and noLoader clears that hook after every test.
 */
package com.dalnevex.svg;

import static com.dalnevex.svg.TestPlayer.BLACK;
import static com.dalnevex.svg.TestPlayer.BLUE;
import static com.dalnevex.svg.TestPlayer.GREEN;
import static com.dalnevex.svg.TestPlayer.LIME;
import static com.dalnevex.svg.TestPlayer.RED;
import static com.dalnevex.svg.TestPlayer.WHITE;
import static com.dalnevex.svg.TestPlayer.YELLOW;
import static com.dalnevex.svg.TestPlayer.body;
import static com.dalnevex.svg.TestPlayer.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalnevex.svg.raster.ImageLoader;
import com.dalnevex.svg.raster.SVGDocument;
import com.dalnevex.svg.raster.SVGImageElem;
import com.dalnevex.svg.raster.SVGRectElem;
import com.dalnevex.tiny2d.TinyBitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Static documents parsed, played and painted through the player, read back as pixels. */
class StaticRenderTest {

    @Test
    void parseBuildsTheTreeAndKeepsWhatWasReadOfABrokenFile() throws Exception {
        TestPlayer p = new TestPlayer(10, 10);
        // The input stops inside the second rect's attribute name, with no closing tags.
        SVGDocument doc = p.parse(new ByteArrayInputStream(
                "<svg><g id='g'><rect id='a' width='5' height='5'/></g><rect id='b' width".getBytes(StandardCharsets.UTF_8)));
        // The root keeps both of its children, the g and the cut-off rect b. The width of a, 5,
        // reads as 5 << 8 = 1280.
        assertEquals(2, doc.getRootElement().length);
        assertEquals(1280, ((SVGRectElem) doc.getNodeById("a")).width);
        assertNotNull(doc.getNodeById("g"));
    }

    @Test
    void loadPaintsOnWhite() throws Exception {
        TestPlayer p = body("<rect x='10' y='10' width='30' height='20' fill='red'/>");
        // Loading has produced exactly one image by the time pixels are read.
        assertEquals(1, p.images);
        assertEquals(RED, p.at(20, 20));
        assertEquals(WHITE, p.at(5, 5));
        // (20, 35) lies just below the rect, which spans y 10 to 30.
        assertEquals(WHITE, p.at(20, 35));
    }

    @Test
    void shapes() throws Exception {
        TestPlayer p = body("<rect x='0' y='0' width='30' height='30' rx='12' fill='red'/>"
                + "<rect x='35' y='0' width='10' height='10' fill='red'/>"
                + "<circle cx='70' cy='15' r='10' fill='blue'/>"
                + "<ellipse cx='20' cy='50' rx='18' ry='6' fill='blue'/>"
                + "<line x1='50' y1='40' x2='90' y2='40' stroke='black' stroke-width='4'/>"
                + "<polyline points='50,50 70,50 70,70' fill='none' stroke='black' stroke-width='4'/>"
                + "<polygon points='0,70 20,70 10,90' fill='lime'/>"
                + "<path d='M30 70 H50 V90 h-10 v-5 L30 85 z' fill='yellow'/>");
        // rx 12 rounds the corners, so (1, 1) at the square's corner stays white.
        assertEquals(WHITE, p.at(1, 1));
        assertEquals(RED, p.at(15, 15));
        assertEquals(RED, p.at(40, 5));
        assertEquals(BLUE, p.at(70, 15));
        // (62, 7) is about 11.3 from the circle's centre, outside radius 10.
        assertEquals(WHITE, p.at(62, 7));
        assertEquals(BLUE, p.at(5, 50));
        // The ellipse reaches only 6 above and below its centre row 50, so y 58 is outside it. (5,
        // 50), 15 from the centre in x, is inside rx 18.
        assertEquals(WHITE, p.at(20, 58));
        assertEquals(BLACK, p.at(70, 40));
        assertEquals(BLACK, p.at(60, 50));
        assertEquals(BLACK, p.at(70, 60));
        // The polyline has no fill, so the inside of its corner at (60, 60) stays white while both
        // legs are stroked.
        assertEquals(WHITE, p.at(60, 60));
        assertEquals(LIME, p.at(10, 75));
        assertEquals(YELLOW, p.at(45, 72));
        // The path's corners (30,70), (50,70), (50,90), (40,90), (40,85) and (30,85) leave an
        // unfilled notch below y 85 left of x 40.
        assertEquals(WHITE, p.at(35, 88));

        // c arches up; s reflects its last control, so it dips; T reflects Q's control likewise.
        TestPlayer curves = body("<path d='M10 40 c0 -20 40 -20 40 0 s40 20 40 0 v40 H10 z' fill='yellow'/>"
                + "<path d='M10 90 Q30 70 50 90 T90 90 Z' fill='blue'/>");
        // The c controls sit 20 above its ends at y 40, so its midpoint is (30, 25): (30, 30) is
        // filled and (30, 22) above the arch is not.
        assertEquals(YELLOW, curves.at(30, 30));
        assertEquals(WHITE, curves.at(30, 22));
        // s reflects the control (50, 20) through (50, 40), giving (50, 60). The second curve
        // therefore dips to y 55 at x 70, leaving (70, 50) white above it and filling (70, 58).
        assertEquals(WHITE, curves.at(70, 50));
        assertEquals(YELLOW, curves.at(70, 58));
        // Q peaks at y 80 at x 30. T reflects its control to (70, 110), so the next curve sags to
        // y 100 at x 70. At x 50 both curves meet on row 90, so (50, 96) is empty.
        assertEquals(BLUE, curves.at(30, 85));
        assertEquals(WHITE, curves.at(50, 96));
        assertEquals(BLUE, curves.at(70, 95));

        // A symmetric S has its middle on its ends' row: its halves still bulge across rows.
        TestPlayer wave = load("<svg xmlns='http://www.w3.org/2000/svg' width='200' height='200' viewBox='0 0 200 200'>"
                + "<rect width='200' height='200' fill='white'/>"
                + "<path d='M20 60 C60 20 100 100 140 60' fill='none' stroke='black' stroke-width='4'/>"
                + "<path d='M20 160 C60 120 100 200 140 160 L140 190 L20 190 Z' fill='#008000'/></svg>", 200, 200);
        // The control x values 20, 60, 100 and 140 are evenly spaced, so x = 20 + 120t. At x 50, t
        // = 0.25 and y = 48.75, which puts row 48 inside the 4-wide stroke.
        assertEquals(BLACK, wave.at(50, 48));
        assertEquals(WHITE, wave.at(50, 60));
        // At x 110, t = 0.75 and the curve is at y 71.25, so row 60 is clear of the stroke at both
        // x 50 and x 110.
        assertEquals(WHITE, wave.at(110, 60));
        // The filled copy is the same curve 100 lower, and its fill is below it. At x 50 the curve
        // is at 148.75, above (50, 152); at x 110 it is at 171.25, below (110, 166).
        assertEquals(GREEN, wave.at(50, 152));
        assertEquals(WHITE, wave.at(110, 166));
    }

    @Test
    void paintColoursAndInheritance() throws Exception {
        TestPlayer p = body("<rect width='10' height='10' fill='#f00'/>"
                + "<rect x='10' width='10' height='10' fill='#0000ff'/>"
                + "<rect x='20' width='10' height='10' fill='rgb(0,255,0)'/>"
                + "<rect x='30' width='10' height='10' fill='rgb(100%,100%,0%)'/>"
                + "<rect x='40' width='10' height='10' fill='green'/>"
                + "<rect x='50' width='10' height='10'/>"
                + "<rect x='60' width='10' height='10' fill='none' stroke='none'/>"
                + "<g fill='blue' color='red'><rect x='70' width='10' height='10'/>"
                + "<rect x='80' width='10' height='10' fill='currentColor'/></g>");
        // The rect with no fill shows black, and fill none with stroke none leaves white. The g's
        // fill reaches the plain child, and currentColor takes the g's color, red.
        int[] expected = {RED, BLUE, LIME, YELLOW, GREEN, BLACK, WHITE, BLUE, RED};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], p.at(10 * i + 5, 5), "rect " + i);
    }

    @Test
    void fillRuleDisplayAndVisibility() throws Exception {
        // Both subpaths of the ring run the same way round, so nonzero fills the inner square
        // while evenodd leaves it empty.
        String ring = "M0 0 H40 V40 H0 Z M10 10 H30 V30 H10 Z";
        TestPlayer p = body("<path d='" + ring + "' fill='red' fill-rule='evenodd'/>"
                + "<path transform='translate(50,0)' d='" + ring + "' fill='red'/>"
                + "<rect y='50' width='40' height='40' fill='red' display='none'/>"
                + "<g visibility='hidden'><rect x='50' y='50' width='20' height='40' fill='red'/>"
                + "<rect x='70' y='50' width='20' height='40' fill='blue' visibility='visible'/></g>");
        assertEquals(RED, p.at(5, 5));
        assertEquals(WHITE, p.at(20, 20));
        assertEquals(RED, p.at(70, 20));
        assertEquals(WHITE, p.at(20, 70));
        // display none draws nothing. In the hidden g, the child with no visibility of its own is
        // hidden, while the one marked visible is drawn.
        assertEquals(WHITE, p.at(60, 70));
        assertEquals(BLUE, p.at(80, 70));
    }

    /**
     * An apex at (50, 30), twenty wide: the miter covers (44, 21), which a round join leaves and a
     * bevel too; the round join covers (50, 23), which the bevel leaves.
     */
    @Test
    void strokeJoinsAndMiterLimit() throws Exception {
        String apex = "<polyline points='20,90 50,30 80,90' fill='none' stroke='blue' stroke-width='20' ";
        TestPlayer miter = body(apex + "/>");
        // Half the angle between the legs has sine 30 / sqrt(30*30 + 60*60) ≈ 0.447, so the miter
        // is 1 / 0.447 ≈ 2.24 stroke widths long.
        assertEquals(BLUE, miter.at(44, 21));
        // (35, 60) is on the left leg's centre line. (50, 70), inside the V, is about 17.9 from
        // each leg, clear of the 10 half-width.
        assertEquals(BLUE, miter.at(35, 60));
        assertEquals(WHITE, miter.at(50, 70));
        // A limit of 2 is below 2.24, so the miter is cut back and (44, 21) stays white.
        assertEquals(WHITE, body(apex + "stroke-miterlimit='2'/>").at(44, 21));
        TestPlayer round = body(apex + "stroke-linejoin='round'/>");
        assertEquals(WHITE, round.at(44, 21));
        assertEquals(BLUE, round.at(50, 23));
        assertEquals(WHITE, body(apex + "stroke-linejoin='bevel'/>").at(50, 23));
    }

    @Test
    void strokeCapsAndDashes() throws Exception {
        String line = "<line x1='30' y1='50' x2='70' y2='50' stroke='blue' stroke-width='20' ";
        // A butt end stops at x 30, so (24, 50) is white. A round cap of radius 10 reaches it, 6
        // from the end.
        assertEquals(WHITE, body(line + "/>").at(24, 50));
        assertEquals(BLUE, body(line + "stroke-linecap='round'/>").at(24, 50));
        // (21, 41) is sqrt(81 + 81) ≈ 12.7 from the end, outside the round cap but inside the
        // square cap over x 20 to 30 and y 40 to 60.
        assertEquals(WHITE, body(line + "stroke-linecap='round'/>").at(21, 41));
        assertEquals(BLUE, body(line + "stroke-linecap='square'/>").at(21, 41));

        String dashed = "<line x1='0' y1='50' x2='100' y2='50' stroke='blue' stroke-width='6' stroke-dasharray='10,10' ";
        TestPlayer p = body(dashed + "/>");
        // The dash array alternates 10 drawn and 10 blank, starting at x 0.
        assertEquals(BLUE, p.at(5, 50));
        assertEquals(WHITE, p.at(15, 50));
        TestPlayer shifted = body(dashed + "stroke-dashoffset='10'/>");
        // An offset of 10 shifts the pattern by one dash, swapping which spans are drawn.
        assertEquals(WHITE, shifted.at(5, 50));
        assertEquals(BLUE, shifted.at(15, 50));
    }

    @Test
    void antiAliasingSoftensEdges() throws Exception {
        // The left edge at 10.5 covers half of pixel column 10.
        TestPlayer p = body("<rect x='10.5' y='10' width='30' height='30' fill='black'/>");
        assertEquals(BLACK, p.at(20, 20));
        p.switchQuality();
        p.playUntil(19);
        int edge = p.at(10, 20);
        // After switchQuality and a repaint, column 10 is neither pure black nor pure white, while
        // the interior stays black.
        assertNotEquals(BLACK, edge);
        assertNotEquals(WHITE, edge);
        assertEquals(BLACK, p.at(20, 20));
    }

    @Test
    void transformAttribute() throws Exception {
        TestPlayer p = body("<rect width='10' height='10' fill='red' transform='translate(10,20) scale(2)'/>"
                + "<rect x='40' y='0' width='20' height='20' fill='blue' transform='rotate(45 50 10)'/>"
                + "<rect x='70' width='10' height='20' fill='lime' transform='skewX(45)'/>"
                + "<rect y='60' width='20' height='10' fill='black' transform='skewY(45)'/>"
                + "<rect width='10' height='10' fill='yellow' transform='matrix(1 0 0 1 60 60)'/>");
        // Scale applies first: the 10 square becomes 20 wide and is moved to span x 10 to 30 and y
        // 20 to 40.
        assertEquals(RED, p.at(12, 22));
        assertEquals(RED, p.at(28, 38));
        assertEquals(WHITE, p.at(32, 22));
        // The blue square turns 45 degrees about its centre (50, 10). Its corners now lie 10 *
        // sqrt 2 ≈ 14.1 from the centre, so (50, 22) is covered and the old corner spot (41, 1) is
        // not.
        assertEquals(BLUE, p.at(50, 22));
        assertEquals(WHITE, p.at(41, 1));
        // skewX(45) adds y to x, so at y 18 the lime rect spans x 88 to 98.
        assertEquals(LIME, p.at(92, 18));
        assertEquals(WHITE, p.at(72, 18));
        // skewY(45) adds x to y, so at x 18 the black rect spans y 78 to 88.
        assertEquals(BLACK, p.at(18, 85));
        assertEquals(WHITE, p.at(18, 65));
        assertEquals(YELLOW, p.at(65, 65));
    }

    @Test
    void viewBoxMapsOntoThePixelBuffer() throws Exception {
        String rect = "<rect width='10' height='10' fill='red'/><rect x='10' y='10' width='10' height='10' fill='blue'/>";
        // The 20 unit viewBox fits 200 by 100 at scale 5, centred with 50 blank on each side. Red
        // spans x 50 to 100 and y 0 to 50; blue spans x 100 to 150 and y 50 to 100.
        TestPlayer meet = TestPlayer.load("<svg viewBox='0 0 20 20'>" + rect + "</svg>", 200, 100);
        assertEquals(WHITE, meet.at(40, 50));
        assertEquals(RED, meet.at(60, 40));
        assertEquals(BLUE, meet.at(140, 90));
        assertEquals(WHITE, meet.at(160, 50));
        // With preserveAspectRatio none the axes scale apart, 10 in x and 5 in y, so the two rects
        // reach the buffer's corners.
        TestPlayer none = TestPlayer.load("<svg viewBox='0 0 20 20' preserveAspectRatio='none'>" + rect + "</svg>", 200, 100);
        assertEquals(RED, none.at(5, 5));
        assertEquals(BLUE, none.at(190, 90));
        // With no viewBox, user units map one to one onto pixels.
        TestPlayer plain = TestPlayer.load("<svg width='200'>" + rect + "</svg>", 200, 100);
        assertEquals(BLUE, plain.at(15, 15));
        assertEquals(WHITE, plain.at(25, 25));
    }

    @Test
    void structure() throws Exception {
        TestPlayer p = body("<defs><rect id='sq' width='10' height='10' fill='red'/><rect id='open' width='10' height='10'/>"
                + "<rect id='fr' x='80' width='10' height='10' fill='red' systemLanguage='fr'/><line id='ln' x1='0' y1='80' x2='100' y2='80'/></defs>"
                + "<use xlink:href='#fr'/><g stroke='blue' stroke-width='6' stroke-dasharray='10,10'><use xlink:href='#ln'/></g>"
                + "<a xlink:href='x'><g fill='blue'><rect x='20' width='10' height='10'/></g></a>"
                + "<use xlink:href='#sq' x='40'/>"
                + "<use xlink:href='#open' x='60' fill='lime' transform='translate(0,20)'/>"
                + "<switch><rect y='50' width='10' height='10' fill='red' systemLanguage='fr'/>"
                + "<rect y='50' width='10' height='10' fill='blue' requiredFeatures='x'/>"
                + "<rect y='50' width='10' height='10' fill='lime'/></switch>"
                + "<rect x='20' y='50' width='10' height='10' fill='red' requiredExtensions='x'/>"
                + "<rect x='40' y='50' width='10' height='10' fill='lime' systemLanguage='en'/>");
        // Nothing inside defs is drawn, though the sq rect there would cover (5, 5).
        assertEquals(WHITE, p.at(5, 5));
        assertEquals(BLUE, p.at(25, 5));
        assertEquals(RED, p.at(45, 5));
        // The use's x and transform place the referenced rect at (60, 20). That rect has no fill,
        // so it takes lime from the use.
        assertEquals(LIME, p.at(65, 25));
        assertEquals(WHITE, p.at(65, 5));
        // switch draws only its first child whose tests pass. The fr rect fails and the
        // requiredFeatures rect passes, so blue shows and the lime fallback drawn after it does
        // not.
        assertEquals(BLUE, p.at(5, 55));
        // requiredExtensions='x' keeps this rect from being drawn, while systemLanguage 'en' lets
        // the next one draw and 'fr' on the used rect does not.
        assertEquals(WHITE, p.at(25, 55));
        assertEquals(LIME, p.at(45, 55));
        assertEquals(WHITE, p.at(85, 5));
        // The line used inside the stroked g takes its stroke and dashes: drawn from x 0 to 10,
        // blank from 10 to 20.
        assertEquals(BLUE, p.at(5, 80));
        assertEquals(WHITE, p.at(15, 80));
    }

    /** Loads PNG bytes and files named "red" with javax.imageio, as a host would. */
    static class Loader implements ImageLoader {
        public TinyBitmap createTinyBitmap(String fname) {
            // Any name but red.png gives null, which the missing.png image below receives.
            return fname.equals("red.png") ? bitmap(png(RED)) : null;
        }

        public TinyBitmap createTinyBitmap(byte[] data, int off, int len) {
            // Only the given range of the array is decoded.
            return bitmap(java.util.Arrays.copyOfRange(data, off, off + len));
        }

        static TinyBitmap bitmap(byte[] data) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                TinyBitmap b = new TinyBitmap();
                b.width = img.getWidth();
                b.height = img.getHeight();
                // getRGB fills the array row by row, with scan width b.width, as ARGB ints.
                b.pixels32 = img.getRGB(0, 0, b.width, b.height, null, 0, b.width);
                return b;
            } catch (IOException e) {
                return null;
            }
        }

        /** A 4 x 4 PNG, blue on its left half and the given colour on its right. */
        static byte[] png(int right) {
            BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
            // Columns 0 and 1 are blue; columns 2 and 3 take the given colour.
            for (int y = 0; y < 4; y++)
                for (int x = 0; x < 4; x++) img.setRGB(x, y, x < 2 ? BLUE : right);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return out.toByteArray();
        }
    }

    @AfterEach
    void noLoader() {
        // The image loader is set through a static method, so it is cleared after each test to
        // keep it out of later ones.
        SVGImageElem.setImageLoader(null);
    }

    @Test
    void imagesFromFilesAndDataUris() throws Exception {
        SVGImageElem.setImageLoader(new Loader());
        String data = Base64.getEncoder().encodeToString(Loader.png(LIME));
        TestPlayer p = body("<image x='10' y='10' width='40' height='40' xlink:href='red.png'/>"
                + "<image x='50' y='50' width='40' height='40' xlink:href='data:image/png;base64," + data + "'/>"
                + "<image x='60' y='0' width='20' height='20' xlink:href='missing.png'/>"
                + "<image id='none' x='0' y='60' width='20' height='20'/><use xlink:href='#none'/>");
        // Each 4 pixel image is stretched to 40, so its left 20 are blue: red.png shows blue at x
        // 15 and red at x 45.
        assertEquals(BLUE, p.at(15, 30));
        assertEquals(RED, p.at(45, 30));
        assertEquals(WHITE, p.at(5, 30));
        // The data URI decodes to the same pattern with lime on the right.
        assertEquals(BLUE, p.at(55, 70));
        assertEquals(LIME, p.at(85, 70));
        // missing.png gives no bitmap and draws nothing. The image with no href, drawn again
        // through use, draws nothing either.
        assertEquals(WHITE, p.at(70, 10));
        // Drawing images leaves url unset.
        assertNull(p.url);
    }
}

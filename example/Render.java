import com.dalnevex.svg.LinkWalker;
import com.dalnevex.svg.SVGPlayer;
import com.dalnevex.svg.raster.ImageLoader;
import com.dalnevex.svg.raster.SVGDocument;
import com.dalnevex.svg.raster.SVGImageElem;
import com.dalnevex.tiny2d.TinyBitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Renders an SVG file to a PNG, doing the part a host program does for the library: a player
 * subclass whose consumer copies the pixels, an ImageLoader over javax.imageio, a LinkWalker that
 * prints the URL, and a thread running play(). It starts the document, waits millis and then for
 * the next complete image, and writes that.
 *
 * Usage: java -cp target/classes example/Render.java in.svg out.png [width height [millis]]
 */
public class Render {

    /** The consumer: keeps a copy of each image and counts the complete ones. */
    static class Host extends SVGPlayer {
        final Object lock = new Object();
        int[] pixels;
        int images;

        public boolean hasConsumer() {
            return true;
        }

        public void sendPixels() {
            synchronized (lock) {
                pixels = getPixels32().clone();
            }
        }

        public void imageComplete() {
            synchronized (lock) {
                images++;
                lock.notifyAll();
            }
        }
    }

    /** Reads images with javax.imageio; file names are taken from the SVG file's folder. */
    static class Loader implements ImageLoader {
        final File folder;

        Loader(File folder) {
            this.folder = folder;
        }

        public TinyBitmap createTinyBitmap(String fname) {
            File f = new File(fname);
            try (InputStream in = new FileInputStream(f.isAbsolute() ? f : new File(folder, fname))) {
                return bitmap(in);
            } catch (IOException e) {
                return null;
            }
        }

        public TinyBitmap createTinyBitmap(byte[] data, int off, int len) {
            try {
                return bitmap(new ByteArrayInputStream(data, off, len));
            } catch (IOException e) {
                return null;
            }
        }

        private static TinyBitmap bitmap(InputStream in) throws IOException {
            BufferedImage img = ImageIO.read(in);
            if (img == null) return null;
            TinyBitmap b = new TinyBitmap();
            b.width = img.getWidth();
            b.height = img.getHeight();
            b.pixels32 = img.getRGB(0, 0, b.width, b.height, null, 0, b.width);
            b.loaded = true;
            return b;
        }
    }

    /** Prints the URL of a followed link. */
    static class Printer implements LinkWalker {
        public void goURL(String url) {
            System.out.println(url);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Render in.svg out.png [width height [millis]]");
            System.exit(2);
        }
        File in = new File(args[0]);
        int width = args.length > 3 ? Integer.parseInt(args[2]) : 320;
        int height = args.length > 3 ? Integer.parseInt(args[3]) : 240;
        long millis = args.length > 4 ? Long.parseLong(args[4]) : 0;

        Host host = new Host();
        SVGImageElem.setImageLoader(new Loader(in.getAbsoluteFile().getParentFile()));
        host.setLinkWalker(new Printer());
        host.setAntialiased(true);
        host.setPixelbuffer(width, height);
        try (InputStream is = new FileInputStream(in)) {
            host.setSVGDocument(host.parse(is));
        }
        Thread player = new Thread(() -> {
            try {
                while (true) host.play();
            } catch (InterruptedException e) {
                // stopped
            }
        });
        player.setDaemon(true);
        player.start();

        long mark = System.currentTimeMillis() + millis;
        host.start();
        int[] pixels;
        synchronized (host.lock) {
            while (host.images == 0 || System.currentTimeMillis() < mark) {
                host.lock.wait(Math.max(1, mark - System.currentTimeMillis()));
            }
            // The next image after the mark; a document that no longer changes sends none, and
            // then the last one is current.
            int seen = host.images;
            long idle = System.currentTimeMillis() + 500;
            while (host.images == seen && System.currentTimeMillis() < idle) {
                host.lock.wait(Math.max(1, idle - System.currentTimeMillis()));
            }
            pixels = host.pixels;
        }
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, width, height, pixels, 0, width);
        ImageIO.write(out, "png", new File(args[1]));
    }
}

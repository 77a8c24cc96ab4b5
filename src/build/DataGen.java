/*
 * Builds the game's binary data from the hand-written text in the source data directory. Each
 * output is assembled in memory with DataOutputStream, which writes big-endian, and then written
 * whole to the output directory. main's order matters: brasil and the six string tables add every
 * character they use to the shared chars set, and only after that does art build the fonts, which
 * hold one glyph per character in that set. Unknown brasil directives, uneven pairs and string
 * characters above 255 stop the build with the offending text.
 */
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Build step (run by Maven before compiling): writes the game's data files into the class path
 * root from the readable text in src/data. brasil.txt gives brasil.dat, mfs.txt gives mfs.bin,
 * strings/*.txt the six .str tables, and art.txt the blank .mbi pictures, the four .fnt fonts
 * (glyphs drawn from a font installed on this machine) and the silent sounds.
 * Usage: java DataGen.java SRC_DATA_DIR OUT_DIR
 */
public class DataGen {
    /**
     * Set once by main from the two arguments; every read and write resolves its file name against
     * one of them.
     */
    static File src, out;
    /**
     * Sorted and free of duplicates, so each character gets exactly one glyph and every font lists
     * them in ascending order; it must be complete before font runs.
     */
    static TreeSet<Character> chars = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // Printable ASCII, 95 characters from space to tilde, so every font covers them even if no
        // text uses them.
        for (char c = 32; c < 127; c++) chars.add(c);
        // brasil and strings must run before art, because they fill chars and font reads it.
        brasil();
        mfs();
        for (String lang : new String[] {"ing", "esp", "por", "ale", "ita", "fra"}) strings(lang);
        art();
    }

    /**
     * Only lines whose first character is # are dropped here; a # later in a line is cut off by
     * words, except where a step reads the raw line.
     */
    static List<String> lines(String name) throws Exception {
        List<String> l = new ArrayList<>();
        for (String s : Files.readAllLines(new File(src, name).toPath(), StandardCharsets.UTF_8))
            if (!s.startsWith("#") && !s.trim().isEmpty()) l.add(s);
        return l;
    }

    /**
     * For example, "byte 1  2 # x" gives byte, 1 and 2.
     */
    static String[] words(String s) {
        int hash = s.indexOf('#');
        return (hash < 0 ? s : s.substring(0, hash)).trim().split("\\s+");
    }

    static void write(String name, ByteArrayOutputStream b) throws Exception {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) { b.writeTo(f); }
    }

    /**
     * writeByte keeps the low 8 bits, so 200 and -56 write the same byte; a word that is not a
     * decimal number throws NumberFormatException.
     */
    static void bytes(DataOutputStream d, String[] w, int from) throws Exception {
        for (int i = from; i < w.length; i++) d.writeByte(Integer.parseInt(w[i]));
    }

    /**
     * The first word picks the layout; table and rows advance i over the lines that follow, so
     * those lines never reach the switch.
     */
    static void brasil() throws Exception {
        List<String> l = lines("brasil.txt");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i < l.size(); i++) {
            String[] w = words(l.get(i));
            switch (w[0]) {
                case "byte": bytes(d, w, 1); break;
                case "short": for (int j = 1; j < w.length; j++) d.writeShort(Integer.parseInt(w[j])); break;
                case "names": {
                    // Reads the raw line after "names ", splits at commas and writes a count byte,
                    // then per name a length byte and the low byte of each character, which also
                    // goes into chars for the fonts.
                    String[] n = l.get(i).substring(6).split(",");
                    d.writeByte(n.length);
                    for (String s : n) {
                        s = s.trim();
                        d.writeByte(s.length());
                        for (char c : s.toCharArray()) { d.writeByte(c); chars.add(c); }
                    }
                    break;
                }
                case "list": d.writeByte(w.length - 1); bytes(d, w, 1); break;
                case "table": {
                    // Long.decode accepts hex such as 0xFF000000, and intValue keeps all 32 bits,
                    // so such values come out negative but bit-exact; each following row needs at
                    // least cols values and extras are ignored.
                    int rows = Integer.parseInt(w[1]), cols = Integer.parseInt(w[2]);
                    d.writeByte(rows);
                    d.writeByte(cols);
                    for (int r = 0; r < rows; r++) {
                        String[] v = words(l.get(++i));
                        for (int c = 0; c < cols; c++) d.writeInt(Long.decode(v[c]).intValue());
                    }
                    break;
                }
                case "rows": {
                    int rows = Integer.parseInt(w[1]);
                    d.writeByte(rows);
                    for (int r = 0; r < rows; r++) {
                        String[] v = words(l.get(++i));
                        // Unlike table, each row carries its own length, so rows may differ in
                        // size.
                        d.writeByte(v.length);
                        bytes(d, v, 0);
                    }
                    break;
                }
                case "pair": {
                    // For example, "pair 1 2 / 3 4" writes 0, 2, 1, 2, 3, 4.
                    String[] p = l.get(i).substring(5).split("/");
                    String[] x = words(p[0]), y = words(p[1]);
                    if (x.length != y.length) throw new Exception("pair of unequal length: " + l.get(i));
                    d.writeByte(0);
                    d.writeByte(x.length);
                    bytes(d, x, 0);
                    bytes(d, y, 0);
                    break;
                }
                default: throw new Exception("brasil.txt: " + l.get(i));
            }
        }
        write("brasil.dat", b);
    }

    static void mfs() throws Exception {
        // Entries go to index and their bytes to bodies in the same order, so body n starts after
        // the lengths of bodies 0 to n-1.
        ByteArrayOutputStream index = new ByteArrayOutputStream(), bodies = new ByteArrayOutputStream();
        DataOutputStream di = new DataOutputStream(index);
        int count = 0;
        for (String s : lines("mfs.txt")) {
            String[] w = words(s);
            di.writeUTF(w[0]);
            di.writeInt(0);
            di.writeShort(w.length - 1);
            bytes(new DataOutputStream(bodies), w, 1);
            count++;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MFS00");
        d.writeShort(count);
        // Where the first body starts: 5 magic bytes, three shorts and the index, so a 40-byte
        // index gives 51; writeShort keeps only 16 bits.
        d.writeShort(5 + 2 + 2 + 2 + index.size());
        d.writeShort(index.size());
        index.writeTo(d);
        bodies.writeTo(d);
        write("mfs.bin", b);
    }

    static void strings(String lang) throws Exception {
        // Ids missing from the file stay empty strings, a repeated id keeps its last text, and an
        // id of 83 or more throws.
        String[] table = new String[83];
        java.util.Arrays.fill(table, "");
        for (String s : lines("strings/" + lang + ".txt")) {
            int space = s.indexOf(' ');
            // The id ends at the first space and the rest of the line is kept as it stands, #
            // included; a line with no space throws.
            table[Integer.parseInt(s.substring(0, space))] = s.substring(space + 1);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(table.length);
        for (String s : table) {
            for (char c : s.toCharArray()) {
                if (c > 255) throw new Exception(lang + ": char above 255 in " + s);
                chars.add(c);
            }
            // writeUTF stores a two-byte length, then modified UTF-8, in which characters 128 to
            // 255 take two bytes each.
            d.writeUTF(s);
        }
        write(lang + ".str", b);
    }

    // The GlyphSet layout: frame count, palette, then each frame's size and palette indices
    static void glyphSet(DataOutputStream d, int[] palette, List<int[]> sizes, List<byte[]> pixels) throws Exception {
        d.writeShort(sizes.size());
        d.writeShort(palette.length);
        for (int c : palette) d.writeInt(c);
        for (int i = 0; i < sizes.size(); i++) {
            d.writeShort(sizes.get(i)[0]);
            d.writeShort(sizes.get(i)[1]);
            d.write(pixels.get(i));
        }
    }

    static int[] palette(String[] w, int from, int to) {
        int[] p = new int[to - from];
        for (int i = from; i < to; i++) p[i - from] = Long.decode(w[i]).intValue();
        return p;
    }

    static void art() throws Exception {
        // A line is sound with file names, font with its fields, or a picture: its name, palette
        // entries, a lone |, then frame specs.
        for (String s : lines("art.txt")) {
            String[] w = words(s);
            if (w[0].equals("sound")) {
                for (int i = 1; i < w.length; i++) sound(w[i]);
                continue;
            }
            if (w[0].equals("font")) {
                font(w);
                continue;
            }
            int bar = java.util.Arrays.asList(w).indexOf("|");
            List<int[]> sizes = new ArrayList<>();
            List<byte[]> pixels = new ArrayList<>();
            for (int i = bar + 1; i < w.length; i++) {
                String f = w[i];
                // A spec is [N*]WxH:FIRST[-LAST] with an optional trailing o; without a star
                // indexOf gives -1, so the next line keeps the whole spec.
                int n = f.contains("*") ? Integer.parseInt(f.substring(0, f.indexOf('*'))) : 1;
                f = f.substring(f.indexOf('*') + 1);
                boolean outline = f.endsWith("o");
                if (outline) f = f.substring(0, f.length() - 1);
                String[] size = f.substring(0, f.indexOf(':')).split("x"), ink = f.substring(f.indexOf(':') + 1).split("-");
                int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
                int first = Integer.parseInt(ink[0]), last = Integer.parseInt(ink[ink.length - 1]);
                for (int k = 0; k < n; k++) {
                    byte[] p = new byte[width * height];
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                            if (!outline || x == 0 || y == 0 || x == width - 1 || y == height - 1)
                                p[y * width + x] = (byte) (first + k % (last - first + 1));
                    sizes.add(new int[] {width, height});
                    pixels.add(p);
                }
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            glyphSet(new DataOutputStream(b), palette(w, 1, bar), sizes, pixels);
            write(w[0] + ".mbi", b);
        }
    }

    // font NAME AWTFONT STYLE SIZE CHARSPACING LINESPACING INK SHADOW PALETTE...
    static void font(String[] w) throws Exception {
        // w[1] names the output file, and w[2] to w[4] pick the font; any style word other than
        // bold gives plain.
        Font awt = new Font(w[2], w[3].equals("bold") ? Font.BOLD : Font.PLAIN, Integer.parseInt(w[4]));
        int ink = Integer.parseInt(w[7]), shadow = Integer.parseInt(w[8]);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        java.awt.FontMetrics m = probe.getGraphics().getFontMetrics(awt);
        // One height for all glyphs; a positive shadow adds a row for the shadow under the lowest
        // ink.
        int height = m.getAscent() + m.getDescent() + (shadow > 0 ? 1 : 0);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The glyph set written at the end has one frame per character in this same ascending
        // order, so frame i draws the i-th character written here.
        d.writeShort(chars.size());
        d.writeByte(Integer.parseInt(w[5]));
        d.writeByte(Integer.parseInt(w[6]));
        List<int[]> sizes = new ArrayList<>();
        List<byte[]> pixels = new ArrayList<>();
        for (char c : chars) {
            d.writeChar(c);
            // At least one column even for zero-width characters, plus one for the shadow.
            int width = Math.max(1, m.charWidth(c)) + (shadow > 0 ? 1 : 0);
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setFont(awt);
            g.drawString(String.valueOf(c), 0, m.getAscent());
            g.dispose();
            byte[] p = new byte[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    // Alpha above 96 takes the ink index; otherwise the shadow index is used when
                    // the pixel up and to the left is inked, so an inked (2, 3) shades (3, 4)
                    // unless (3, 4) is inked itself.
                    if ((img.getRGB(x, y) >>> 24) > 96) p[y * width + x] = (byte) ink;
                    else if (shadow > 0 && x > 0 && y > 0 && (img.getRGB(x - 1, y - 1) >>> 24) > 96)
                        p[y * width + x] = (byte) shadow;
                }
            sizes.add(new int[] {width, height});
            pixels.add(p);
        }
        glyphSet(d, palette(w, 9, w.length), sizes, pixels);
        write(w[1] + ".fnt", b);
    }

    static void sound(String name) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        if (name.endsWith(".ms")) {
            // MIDI format 0, one track, 96 ticks a quarter: a one-bar rest, then end of track
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            d.writeInt(5);
            // The delta 0x83 0x00 is a variable-length number, (3 << 7) | 0 = 384 ticks, four
            // quarters at 96 ticks each.
            d.write(new byte[] {(byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00});
        } else {
            // WAV, 8 kHz mono 8-bit, a tenth of a second of silence (128 is the 8-bit midpoint)
            int samples = 800;
            d.writeBytes("RIFF");
            // WAV fields are little-endian, hence each reverseBytes; the RIFF size counts the 36
            // header bytes after it plus the data, 836 for 800 samples.
            d.writeInt(Integer.reverseBytes(36 + samples));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1));
            // Byte rate 8000 = 8000 samples x 1 channel x 1 byte, followed by block align 1 and 8
            // bits per sample.
            d.writeInt(Integer.reverseBytes(8000));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 8));
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) d.writeByte(128);
        }
        write(name, b);
    }
}

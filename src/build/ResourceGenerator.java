import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build-time generator, not part of the game: writes /resource.bin in the layout GameScreen
 * reads, its side files, the placeholder PNGs and MIDI sounds, from the text files in src/data.
 * Usage: java ResourceGenerator.java DATA_DIR OUTPUT_DIR
 */
public class ResourceGenerator {
    /**
     * Entry ids run 0 to 146; writeTexts fills 114 to 118 and Game reads maps from 119 up.
     */
    static final int ENTRIES = 147;
    static final String[] LANGUAGES = { "en", "de", "fr", "es", "it" };
    static final int PARTS = 120;
    /**
     * Line counts that part 105 must have in each language, in LANGUAGES order.
     */
    static final int[] INTRO_LINES = { 27, 31, 27, 29, 25 };

    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        byte[][] entries = new byte[ENTRIES][];
        writeTiles(Files.readAllLines(new File(data, "tiles.txt").toPath()), entries, out);
        writeTexts(Files.readAllLines(new File(data, "texts.txt").toPath()), entries);
        writeMaps(Files.readAllLines(new File(data, "maps.txt").toPath()), entries);
        writeSounds(Files.readAllLines(new File(data, "sounds.txt").toPath()), entries);
        // Offsets are 16-bit: entries past 16 KB go to /rNNNN.bin with flag bit 0 set. The rest stay
        // in resource.bin, which GameScreen keeps in memory, so texts read each frame cost no I/O.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // One 16-bit offset per entry plus a closing one, so each entry's length is the next
        // offset minus its own.
        int[] offsets = new int[ENTRIES + 1];
        // Offsets count from the file start, past the table: (147 + 1) * 2 = 296, so entry 0
        // starts at byte 296.
        int base = (ENTRIES + 1) * 2;
        for (int id = 0; id < ENTRIES; id++) {
            offsets[id] = base + body.size();
            // A missing entry still takes one flag byte, so every entry has a flag to read.
            byte[] e = entries[id] == null ? new byte[] { 0 } : entries[id];
            if (e.length > 16384) {
                // The side file gets everything after the flag byte; only the flag, with bit 0
                // set, stays here.
                write(new File(out, name("r", id, ".bin")), java.util.Arrays.copyOfRange(e, 1, e.length));
                body.write(e[0] | 0x1);
            } else {
                body.write(e);
            }
        }
        offsets[ENTRIES] = base + body.size();
        // Offsets only grow, so checking the last one covers them all.
        if (offsets[ENTRIES] > 0xFFFF) {
            throw new IOException("resource.bin is past 16-bit offsets");
        }
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        for (int o : offsets) {
            bin.write(o & 0xFF);
            // The range check above keeps o >> 8 within one byte.
            bin.write(o >> 8);
        }
        body.writeTo(bin);
        write(new File(out, "resource.bin"), bin.toByteArray());
    }

    static String name(String prefix, int id, String ext) {
        // Four octal digits of id, so ids up to 4095 fit: id 100 gives "r0144".
        return prefix + (id >> 9 & 7) + (id >> 6 & 7) + (id >> 3 & 7) + (id & 7) + ext;
    }

    static void write(File f, byte[] b) throws IOException {
        try (FileOutputStream s = new FileOutputStream(f)) {
            s.write(b);
        }
    }

    /**
     * Line: id cols rows frameWidth frameHeight fill|box|font colour... A tile entry is the flag
     * byte 0, cols and rows; fill paints frame k in colour k (the last one repeats), box draws
     * an outline, font draws the glyphs setKeyIndex picks in a standard Java font.
     */
    static void writeTiles(List<String> lines, byte[][] entries, File out) throws IOException {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // Trimming first keeps a leading space from making an empty first field.
            String[] f = line.trim().split("\\s+");
            int id = Integer.parseInt(f[0]), cols = Integer.parseInt(f[1]), rows = Integer.parseInt(f[2]);
            int w = Integer.parseInt(f[3]), h = Integer.parseInt(f[4]);
            // The sheet holds cols * rows frames of w by h, row by row.
            BufferedImage img = new BufferedImage(w * cols, h * rows, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            for (int k = 0; k < cols * rows; k++) {
                // Colours start at field 6; the index is clamped to the last field, so the last
                // colour repeats for the remaining frames.
                g.setColor(new Color(Integer.parseInt(f[Math.min(6 + k, f.length - 1)], 16)));
                // Frame k sits at column k % cols, row k / cols: with cols 4, frame 6 is at x =
                // 2w, y = h.
                int x = k % cols * w, y = k / cols * h;
                if (f[5].equals("fill")) {
                    g.fillRect(x, y, w, h);
                } else if (f[5].equals("box")) {
                    // Two nested 1-pixel rectangles make a 2-pixel outline inside the frame;
                    // drawRect with w - 1 covers w pixels.
                    g.drawRect(x, y, w - 1, h - 1);
                    g.drawRect(x + 1, y + 1, w - 3, h - 3);
                }
            }
            if (f[5].equals("font")) {
                // Glyphs are drawn in the colour set for the last frame.
                drawGlyphs(g, w, h);
            }
            g.dispose();
            ImageIO.write(img, "png", new File(out, name("r", id, ".png")));
            // cols and rows are stored as single bytes, so each must fit in a byte.
            entries[id] = new byte[] { 0, (byte) cols, (byte) rows };
        }
    }

    /**
     * Rows: chars 32-63, 64-95, 96-127, 192-223, 224-255; row 3 index 23 is '¡', row 4 index 23
     * '¿' and row 3 index 7 the apostrophe (char 146), as setKeyIndex maps them.
     */
    static void drawGlyphs(Graphics2D g, int w, int h) {
        // the largest monospaced size whose digits and capitals fit the cell above a 2-pixel descent
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, 20);
        // Shrinks half a point at a time until 'M' fits the cell width and its height leaves the
        // 2-pixel descent.
        while (g.getFontMetrics(font).charWidth('M') > w || font.createGlyphVector(g.getFontRenderContext(), "M").getVisualBounds().getHeight() > h - 2) {
            font = font.deriveFont(font.getSize2D() - 0.5f);
        }
        g.setFont(font);
        FontMetrics m = g.getFontMetrics();
        int[] starts = { 32, 64, 96, 192, 224 };
        for (int row = 0; row < 5; row++) {
            for (int i = 0; i < 32; i++) {
                char c = (char) (starts[row] + i);
                // Row 3 starts at 192, so index 23 would be char 215 and index 7 char 199; these
                // cells get the substitutes instead.
                if (row == 3 && i == 23) {
                    c = '\u00a1';
                } else if (row == 4 && i == 23) {
                    c = '\u00bf';
                } else if (row == 3 && i == 7) {
                    c = '\'';
                }
                String s = String.valueOf(c);
                // The clip keeps a glyph wider than the cell from drawing into its neighbours.
                g.setClip(i * w, row * h, w, h);
                // Centred across the cell, with the baseline 2 pixels above its bottom.
                g.drawString(s, i * w + (w - m.stringWidth(s)) / 2, row * h + h - 2);
            }
        }
        // Clears the clip so later drawing on this image is not cut to the last cell.
        g.setClip(null);
    }

    /**
     * Line "=N a|b|c|d|e" gives part N in the five languages ("\n" splits lines); "=N xx" starts
     * a block of lines for one language. Each table is 121 little-endian part offsets, then the
     * ISO-8859-1 parts.
     */
    static void writeTexts(List<String> lines, byte[][] entries) throws IOException {
        // Parts never given stay null and get zero length in the table.
        String[][] parts = new String[LANGUAGES.length][PARTS];
        List<String> block = null;
        int blockPart = 0, blockLang = 0;
        for (String line : lines) {
            if (line.startsWith("=")) {
                // Limit 2 keeps the spaces inside the text.
                String[] f = line.substring(1).split(" ", 2);
                int part = Integer.parseInt(f[0]);
                // -1 when the second field is not a language code: the line is then an inline
                // "a|b|c|d|e" part.
                int lang = List.of(LANGUAGES).indexOf(f[1]);
                // Any "=" line ends the block before it.
                block = null;
                if (lang >= 0) {
                    block = new ArrayList<>();
                    // A block header with no lines after it gives an empty part.
                    parts[lang][part] = "";
                    blockPart = part;
                    blockLang = lang;
                } else {
                    // -1 keeps trailing empty fields; a single field with no '|' is used for every
                    // language.
                    String[] t = f[1].split("\\|", -1);
                    for (int l = 0; l < LANGUAGES.length; l++) {
                        // The two characters backslash and n become a line break.
                        parts[l][part] = t[t.length == 1 ? 0 : l].replace("\\n", "\n");
                    }
                }
            } else if (block != null) {
                block.add(line);
                // Every line up to the next "=" line belongs to the block, blank ones included;
                // joining leaves no trailing line break.
                parts[blockLang][blockPart] = String.join("\n", block);
            }
        }
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            // -1 counts trailing empty lines too, so a trailing line break changes the count.
            if (parts[lang][105].split("\n", -1).length != INTRO_LINES[lang] || parts[lang][112].split("\n", -1).length != 4) {
                throw new IOException("parts 105 and 112 of " + LANGUAGES[lang] + " have the wrong line count");
            }
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // The flag byte comes first; the offsets below count from the byte after it, so part 0
            // starts at 121 * 2 = 242.
            table.write(0);
            // Runs to PARTS inclusive: the 121st offset marks the end of the last part.
            for (int p = 0; p <= PARTS; p++) {
                int offset = (PARTS + 1) * 2 + text.size();
                table.write(offset & 0xFF);
                table.write(offset >> 8);
                if (p < PARTS && parts[lang][p] != null) {
                    // Characters outside ISO-8859-1 become '?'.
                    text.write(parts[lang][p].getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            text.writeTo(table);
            // Language tables go to entries 114 to 118 in LANGUAGES order.
            entries[114 + lang] = table.toByteArray();
        }
    }

    /**
     * Each map: a header line "map N style slots x1.. x2.. water wall sky" (slot edges in
     * 4-pixel units), then its rows of '.' sky, '#' ground, 'R' rock and '~' water.
     */
    static void writeMaps(List<String> lines, byte[][] entries) {
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).startsWith("map ")) {
                continue;
            }
            String[] f = lines.get(i).split("\\s+");
            List<String> rows = new ArrayList<>();
            // A map's rows run until a blank line, the next header or the end of the file.
            while (i + 1 < lines.size() && !lines.get(i + 1).isBlank() && !lines.get(i + 1).startsWith("map ")) {
                rows.add(lines.get(++i));
            }
            // The width comes from the first row; every other row must be at least as long.
            int w = rows.get(0).length(), h = rows.size();
            // The flag byte, a 44-byte header, then one byte per cell. Game reads the header from
            // byte 1, so e[1] is its byte 0.
            byte[] e = new byte[1 + 44 + w * h];
            e[1] = (byte) Integer.parseInt(f[2]);
            e[2] = (byte) w;
            e[3] = (byte) h;
            int slots = Integer.parseInt(f[3]);
            e[4] = (byte) slots;
            // At most four slots a side, because side 2's edges start at e[9].
            for (int k = 0; k < slots; k++) {
                e[5 + k] = (byte) Integer.parseInt(f[4 + k]);
                e[9 + k] = (byte) Integer.parseInt(f[4 + slots + k]);
            }
            // Water, wall and sky are the indexes of '~', 'R' and '.' in the cell string below.
            e[13] = 3;
            e[14] = 2;
            e[15] = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // A character outside ".#R~" is stored as -1.
                    e[45 + y * w + x] = (byte) ".#R~".indexOf(rows.get(y).charAt(x));
                }
            }
            entries[Integer.parseInt(f[1])] = e;
        }
    }

    /**
     * Line: id program note...: a one-track MIDI file playing the notes an eighth apart.
     */
    static void writeSounds(List<String> lines, byte[][] entries) throws IOException {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.trim().split("\\s+");
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Delta 0, then a program change on channel 0.
            track.write(new byte[] { 0, (byte) 0xC0, (byte) Integer.parseInt(f[1]) });
            for (int k = 2; k < f.length; k++) {
                int note = Integer.parseInt(f[k]);
                // Note on at velocity 100, then 48 ticks later note off; at 96 ticks a quarter
                // note, 48 is an eighth.
                track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0 });
            }
            // The end-of-track meta event.
            track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
            ByteArrayOutputStream midi = new ByteArrayOutputStream();
            // The flag byte 0, as for every entry.
            midi.write(0);
            midi.write("MThd".getBytes(StandardCharsets.US_ASCII));
            // Header length 6, format 0, one track, 96 ticks per quarter note.
            midi.write(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 });
            midi.write("MTrk".getBytes(StandardCharsets.US_ASCII));
            int n = track.size();
            // Track length as a big-endian 32-bit number.
            midi.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
            track.writeTo(midi);
            entries[Integer.parseInt(f[0])] = midi.toByteArray();
        }
    }
}

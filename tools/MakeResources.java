// Makes the game's resources under src/main/resources/images/: placeholder art (flat colours), the font strips, title3.mid and tracks1.bin/tracks2.bin. Run from the repository root: java tools/MakeResources.java

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MakeResources {

    // Copied from Rally: imageSizes (byte length of each PNG in images.bin) and trackDataLengths.
    static final int[] IMAGE_SIZES = {2002, 1994, 1966, 2016, 716, 751, 588, 1143, 1060, 891, 1436, 1030, 1004, 806, 709, 879, 388,
        1669, 668, 757, 744, 683, 784, 720, 664, 678, 744, 769, 1040, 1153, 1233, 1139, 1070, 1161, 1043, 1069,
        1077, 1083, 1067, 1087};
    static final int[] TRACK_BYTES = {37749, 32189, 38937, 38933, 30233, 28367, 40477, 28363, 36919, 0};

    // Surface of each track as Rally's surfaceNames gives it: 0 asphalt, 1 mud, 2 ice, 3 mud and snow.
    static final int[] SURFACES = {0, 1, 2, 1, 1, 2, 2, 2, 1, 3};

    static final Color ROAD = new Color(128, 128, 128), GROUND = new Color(60, 160, 60),
        SCENERY = new Color(20, 90, 30), CAR = new Color(220, 0, 0), OBSTACLE = new Color(120, 80, 40);

    static File dir = new File("src/main/resources/images");

    public static void main(String[] args) throws Exception {
        new File(dir, "icon").mkdirs();

        ByteArrayOutputStream images = new ByteArrayOutputStream();
        for (int i = 0; i < IMAGE_SIZES.length; i++) {
            BufferedImage image;
            if (i < 4) image = flat(24, 14, CAR);                    // car frames, frame 0 heading right
            else if (i < 8) image = flat(60, 40, OBSTACLE);          // obstacle overlays
            else if (i < 16) image = flat(40, 40, ROAD);             // roadTiles 0..7
            else if (i == 16) image = flat(40, 40, GROUND);          // roadTiles 8, the off-road ground
            else if (i < 20) image = flat(40, 40, ROAD);             // roadTiles 27..29, free tiles
            else image = flat(40, 40, SCENERY);                      // roadTiles 30..49, scenery
            images.write(png(image, IMAGE_SIZES[i]));
        }
        Files.write(new File(dir, "images.bin").toPath(), images.toByteArray());

        Files.write(new File(dir, "numeri.png").toPath(),
            png(glyphs(128, 13, "0123456789.+-", new int[][] {{0, 11, 21, 32, 42, 53, 63, 74, 84, 95, 106, 110, 121}},
                new int[][] {{11, 10, 11, 10, 11, 10, 11, 10, 11, 11, 4, 11, 7}}, new int[] {0}, new int[] {13}, Color.RED), 0));
        Files.write(new File(dir, "lettere.png").toPath(), png(glyphs(325, 61,
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ|abcdefghijklmnopqrstuvwxyz\u00e8\u00e9\u00f2\u00e0\u00f9|!',;: ",
            new int[][] {
                {0, 14, 26, 37, 50, 60, 70, 83, 97, 106, 114, 127, 137, 152, 165, 178, 190, 203, 215, 226, 237, 250, 261, 279, 291, 301},
                {1, 11, 22, 32, 43, 53, 61, 72, 83, 92, 100, 110, 120, 137, 148, 159, 170, 182, 189, 198, 206, 216, 226, 242, 253, 262, 272, 283, 292, 305, 314},
                {1, 7, 12, 18, 25, 35}},
            new int[][] {
                {13, 11, 10, 13, 11, 10, 13, 14, 9, 8, 12, 10, 15, 13, 13, 11, 13, 11, 11, 10, 13, 12, 18, 12, 11, 12},
                {10, 11, 9, 11, 10, 8, 10, 10, 6, 7, 9, 5, 16, 10, 11, 11, 11, 6, 8, 8, 10, 11, 16, 10, 10, 9, 10, 9, 11, 9, 11},
                {5, 5, 7, 7, 5, 5}},
            new int[] {0, 21, 43}, new int[] {19, 19, 18}, Color.BLACK), 0));

        Files.write(new File(dir, "cancer.png").toPath(), png(flat(176, 60, new Color(150, 170, 200)), 0));
        Files.write(new File(dir, "Titolo.png").toPath(), png(flat(176, 60, new Color(230, 140, 20)), 0));
        for (int i = 0; i < 9; i++) {
            Files.write(new File(dir, "icon/icon" + i + ".png").toPath(), png(flat(16, 16, Color.getHSBColor(i / 9f, 0.8f, 0.9f)), 0));
        }

        MidiSystem.write(tune(), 0, new File(dir, "title3.mid"));

        ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
        for (int t = 1; t <= 10; t++) (t < 6 ? first : second).write(track(t));
        Files.write(new File(dir, "tracks1.bin").toPath(), first.toByteArray());
        Files.write(new File(dir, "tracks2.bin").toPath(), second.toByteArray());
    }

    static BufferedImage flat(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    /** A transparent strip with each character of rows (split at '|') written in its cell. */
    static BufferedImage glyphs(int width, int height, String rows, int[][] starts, int[][] widths, int[] rowY, int[] rowHeights, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        String[] chars = rows.split("\\|");
        for (int r = 0; r < chars.length; r++) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, rowHeights[r] - 3));
            for (int i = 0; i < chars[r].length(); i++) {
                String c = chars[r].substring(i, i + 1);
                int x = starts[r][i] + (widths[r][i] - g.getFontMetrics().stringWidth(c)) / 2;
                g.setClip(starts[r][i], rowY[r], widths[r][i], rowHeights[r]);
                g.drawString(c, x, rowY[r] + rowHeights[r] - 3);
            }
        }
        g.dispose();
        return image;
    }

    /** The image as PNG, padded with a tEXt chunk before IEND to exactly size bytes when size > 0. */
    static byte[] png(BufferedImage image, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        byte[] data = out.toByteArray();
        if (size == 0) return data;
        int padding = size - data.length - 12 - 8;
        if (padding < 0) throw new IllegalStateException("PNG of " + data.length + " bytes does not fit " + size);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.write("tEXtComment\0".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < padding; i++) chunk.write(' ');
        byte[] body = chunk.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(body);
        ByteArrayOutputStream padded = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(padded);
        stream.write(data, 0, data.length - 12);
        stream.writeInt(body.length - 4);
        stream.write(body);
        stream.writeInt((int) crc.getValue());
        stream.write(data, data.length - 12, 12);
        return padded.toByteArray();
    }

    /** A short looped tune: a rising and falling phrase, one note a beat. */
    static Sequence tune() throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        int[] notes = {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65};
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4L));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4L + 3));
        }
        return sequence;
    }

    // Cells per row, the road's first and last cell, and the rows of the layout.
    static final int CELLS = 12, ROAD_FROM = 3, ROAD_TO = 7, TOP_WALL = 5, FINISH = 10, START = 1000, ROWS = 1006;
    static final int ASPHALT = 1, MUD = 32, SNOW = 63;

    /**
     * Track t: a straight road up the screen between walls, from the start at row 1000 to the
     * finish at row 10, with checkpoints 11 to 14 every 200 rows, and on mud, ice or snow a stretch
     * with grip events and a few hit cells. Wall rows below pad the track to its byte length.
     */
    static byte[] track(int t) throws IOException {
        int[][] rows = new int[ROWS][];
        for (int y = 0; y < ROWS; y++) {
            rows[y] = new int[CELLS];
            if (y < TOP_WALL || y > START + 1) continue;
            for (int x = ROAD_FROM; x <= ROAD_TO; x++) rows[y][x] = ASPHALT;
        }
        int surface = SURFACES[t - 1];
        if (surface == 1 || surface == 3) stretch(rows, 720, 520, MUD, 8);
        if (surface == 2) stretch(rows, 720, 520, SNOW, 9);
        if (surface == 3) stretch(rows, 420, 260, SNOW, 9);
        event(rows, FINISH, 10);
        for (int code = 11; code <= 14; code++) event(rows, START - 200 * (code - 10), code);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(out);
        int rowBytes = 3 + 2 * CELLS, rest = TRACK_BYTES[t - 1] == 0 ? 0 : TRACK_BYTES[t - 1] - 2 - ROWS * rowBytes;
        int padding = 0;
        while (rest > 60) { rest -= rowBytes; padding++; }
        int[] last = rest == 0 ? new int[0] : rest % 2 == 1 ? new int[] {(rest - 3) / 2} : new int[] {CELLS, (rest - rowBytes - 3) / 2};
        stream.writeShort(ROWS + padding + last.length);
        for (int[] row : rows) writeRow(stream, row);
        for (int i = 0; i < padding; i++) writeRow(stream, new int[CELLS]);
        for (int cells : last) writeRow(stream, new int[cells]);
        return out.toByteArray();
    }

    static void writeRow(DataOutputStream stream, int[] cells) throws IOException {
        stream.writeByte(cells.length + 2);
        stream.writeShort(0);
        for (int cell : cells) stream.writeShort(cell);
    }

    /** Road cells of rows from..to (bottom to top) get tile; grip event on the first row, 7 on the asphalt above, three hits. */
    static void stretch(int[][] rows, int from, int to, int tile, int grip) {
        for (int y = to; y <= from; y++) for (int x = ROAD_FROM; x <= ROAD_TO; x++) rows[y][x] = tile;
        event(rows, from, grip);
        event(rows, to - 1, 7);
        rows[from - 30][ROAD_FROM + 1] |= 1 << 8;
        rows[from - 70][ROAD_TO - 1] |= 2 << 8;
        rows[from - 110][ROAD_FROM + 2] |= 3 << 8;
    }

    static void event(int[][] rows, int y, int code) {
        for (int x = ROAD_FROM; x <= ROAD_TO; x++) rows[y][x] = (rows[y][x] & 0xFF) | code << 8;
    }
}

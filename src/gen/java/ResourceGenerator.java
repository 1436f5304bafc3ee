/*
 * Builds every binary resource of the game in one run. main fills an array of chunks for each
 * pack, and pack puts an offset table in front before save writes the file into outDir, so outDir
 * must be set before anything is written. All sprite sheets go through sheet, fed by small
 * builders for notes, trails, meters, icons, fonts and screens. Beat lists and charts are derived
 * from the level table through tempo and halfBeat, then encoded by ints. MIDI, WAV and PNG files
 * are assembled byte by byte with the little-endian u16/u32 and big-endian be32 helpers.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource the game reads into the jar root:
 * packs /d0../d7, /str, /s1../s5 and the files /mobile.png, /bbox.png.
 * Usage: java ResourceGenerator <project base dir> <output dir>.
 * Art is plain single-colour rectangles, charts and sounds are computed from the level table.
 */
public final class ResourceGenerator {
   /** Copy of GameCanvas.levelTable: song, score divisor, length ms, venue, node, tempo. */
   static final int[] LEVELS = {
      2, 10, 60000, 0, 0, 150,     0, 10, 74000, 0, -1, 116,    1, 10, 82000, 0, -1, 120,
      2, 10, 120000, 0, -1, 150,   8, 10, 123000, 1, 1, 122,    3, 10, 80000, 0, -1, 123,
      4, 10, 81000, 1, 2, 150,     1, 10, 120000, 0, 3, 120,    0, 10, 120000, 1, -1, 116,
      9, 10, 120000, 0, 4, 145,    5, 5, 80000, 2, -1, 120,     7, 10, 120000, 0, -1, 100,
      3, 5, 81000, 3, 5, 123,      6, 5, 82000, 1, -1, 140,     10, 10, 120000, 1, 6, 120,
      2, 5, 120000, 2, -1, 150,    1, 5, 83000, 1, 7, 120,      4, 5, 82000, 2, 8, 150,
      7, 5, 120000, 1, -1, 120,    8, 5, 187000, 3, 9, 122,     0, 5, 120000, 0, 10, 116,
      5, 5, 120000, 1, -1, 120,    3, 5, 125000, 0, 11, 123,    2, 5, 186000, 2, -1, 150,
      9, 5, 120000, 1, 12, 145,    0, 1, 77000, 2, -1, 116,     4, 5, 198000, 3, 13, 150,
      6, 1, 82000, 3, -1, 140,     1, 1, 83000, 2, 14, 120,     10, 5, 120000, 3, -1, 120,
      5, 1, 80000, 0, 15, 120,     3, 1, 134000, 1, 16, 123,    2, 1, 120000, 2, -1, 150,
      6, 1, 126000, 1, -1, 140,    8, 1, 130000, 1, 17, 122,    7, 1, 179000, 3, -1, 100,
      4, 1, 198000, 3, 18, 150,    0, 1, 77000, 2, -1, 116,     6, 1, 120000, 1, -1, 140,
      9, 1, 120000, 1, 19, 122,    2, 1, 81000, 0, 20, 150,     3, 1, 135000, 1, -1, 123,
      4, 1, 198000, 2, 21, 150,    5, 1, 185000, 2, -1, 120,    10, 1, 180000, 3, 22, 122
   };
   /** Copy of GameCanvas.trackDurations: free-play length of songs 0..7. */
   static final int[] TIME_LIMITS = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
   /** Lane note types of easy/medium charts (lanes 1-3) and of hard charts (all five lanes). */
   static final int[] TYPES3 = {1, 0, 1, 2, 1, 2, 0, 1};
   /**
    * Both tables are indexed by (note number + song) mod 8, so each song enters the pattern at a
    * different point; only TYPES5 reaches values 3 and 4, so only hard charts use all five lanes.
    */
   static final int[] TYPES5 = {1, 0, 3, 1, 2, 4, 2, 0};
   /** Semitones of the lead riff in the MIDI files. */
   static final int[] RIFF = {0, 7, 5, 7, 0, 3, 5, 3};
   /**
    * Colours are ARGB ints; every palette built here starts with CLEAR, whose alpha is 0, so
    * colour index 0 is always transparent.
    */
   static final int CLEAR = 0;
   static final int WHITE = 0xFFFFFFFF;
   static final int GREY = 0xFF808080;
   static final int DARK = 0xFF404040;
   static final int GOLD = 0xFFFFC000;
   /** Lane colours: green, red, yellow, blue, orange. */
   static final int[] LANES = {0xFF00C000, 0xFFE00000, 0xFFF0E000, 0xFF2040FF, 0xFFFF8000};

   /**
    * Set by main before the first save; every file, including /str from writeTexts, is written
    * here.
    */
   static String outDir;

   public static void main(String[] args) throws IOException {
      // args[1] is read first, so with fewer than two arguments the run fails with an index
      // exception before any file is written.
      outDir = args[1];
      new File(outDir).mkdirs();
      // Runs only after outDir is set, because it saves /str through pack.
      writeTexts(new File(args[0], "src/gen/texts.txt"));

      // /d0: font map, then the small, menu and big font sheets
      byte[] map = new byte[256];
      for (int i = 0; i < 256; i++) {
         map[i] = (byte) i;
      }
      // The identity map comes first; the three fonts differ only in line height (14, 14, 16),
      // since font draws no glyph pixels.
      pack("d0", new byte[][]{map, font(14), font(14), font(16)});

      // /d1: notes, icons, combo meter, top panel, hold trails, 2 unused, 5 guitarists, 2 unused
      byte[][] d1 = new byte[14][];
      d1[0] = notes();
      d1[1] = icons();
      d1[2] = comboMeter();
      // Four modules, 100x18, 3x18, 6x100 and 8x3, in colour indices 1, 2, 1 and 3; each frame
      // places one module at the anchor, and there are no animations.
      d1[3] = sheet(new int[]{100, 18, 1, 3, 18, 2, 6, 100, 1, 8, 3, 3},
            new int[][]{{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}}, null,
            new int[][]{{CLEAR, 0xFF303030, WHITE, GOLD}});
      d1[4] = trails();
      // One blank array is shared by four slots; pack writes its bytes once per slot, so each slot
      // still gets its own copy in the file.
      d1[5] = d1[6] = d1[12] = d1[13] = blank();
      for (int i = 0; i < 5; i++) {
         // guitarist: bottom-centre anchored; animations 0 (idle) to 7 (ending)
         d1[7 + i] = sheet(new int[]{40, 70, 1}, new int[][]{{0, -20, -70}},
               new int[][]{{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}}, new int[][]{{CLEAR, LANES[i]}});
      }
      pack("d1", d1);

      // /d2: highway texture, power meter frame and fill, rules table
      byte[] rules = new byte[16];
      int[] values = {120, 8, 2, -1, 4, 16, 10, 13};
      for (int i = 0; i < 8; i++) {
         // Each value is stored as a little-endian 16-bit pair, e.g. 120 as 0x78 0x00 and -1 as
         // 0xFF 0xFF.
         rules[2 * i] = (byte) values[i];
         rules[2 * i + 1] = (byte) (values[i] >> 8);
      }
      // Both modules are offset by half their size and so are centred on the anchor; the 10x100
      // fill sits inside the 14x104 frame with 2 pixels to spare on every side.
      pack("d2", new byte[][]{png(64, 64, 0x404040),
            sheet(new int[]{14, 104, 1}, new int[][]{{0, -7, -52}}, null, new int[][]{{CLEAR, GREY}}),
            sheet(new int[]{10, 100, 1}, new int[][]{{0, -5, -50}}, null, new int[][]{{CLEAR, 0xFF40A0FF}}),
            rules});

      // /d3: 38 venue models, never drawn
      byte[][] d3 = new byte[38][];
      for (int i = 0; i < 38; i++) {
         d3[i] = blank();
      }
      pack("d3", d3);

      // writeSongs saves /d4 itself, between /d3 and /d5.
      writeSongs();

      // /d5: menu background, title, splash, 5 portraits, footer, advisor
      byte[][] d5 = new byte[10][];
      d5[0] = screen(0xFF202040);
      d5[1] = screen(0xFF400000);
      d5[2] = png(120, 60, 0xC00000);
      for (int i = 0; i < 5; i++) {
         d5[3 + i] = sheet(new int[]{60, 80, 1}, new int[][]{{0, 0, 0}}, null,
               new int[][]{{CLEAR, LANES[i]}});
      }
      // Frame 0 puts module 0 (240x24) centred with its top on the anchor; frame 1 puts module 1
      // (240x20) with its left edge at the anchor's x and its bottom on the anchor.
      d5[8] = sheet(new int[]{240, 24, 1, 240, 20, 1}, new int[][]{{0, -120, 0}, {1, 0, -20}}, null,
            new int[][]{{CLEAR, 0xFF600000}});
      // Left edge and bottom edge lie on the anchor.
      d5[9] = sheet(new int[]{50, 70, 1}, new int[][]{{0, 0, -70}}, null, new int[][]{{CLEAR, 0xFF806040}});
      pack("d5", d5);

      // /d6: 4 venues x 3 scene-layer blocks, each an empty record
      byte[][] d6 = new byte[12][];
      for (int i = 0; i < 12; i++) {
         d6[i] = new byte[1];
      }
      pack("d6", d6);

      // /d7: 23 unlockables, palette 0 unlocked, 1 locked
      byte[][] d7 = new byte[23][];
      for (int i = 0; i < 23; i++) {
         // Palette 1 replaces gold with DARK, so the same module shows a locked item darkened.
         d7[i] = sheet(new int[]{48, 48, 1}, new int[][]{{0, -24, -24}}, null,
               new int[][]{{CLEAR, GOLD}, {CLEAR, DARK}});
      }
      pack("d7", d7);

      // sounds 0..10 (one MIDI file per song; sound 2 is also the title music) in /s1../s4,
      // sounds 11..14 (audio/x-wav) in /s5
      pack("s1", new byte[][]{midi(0), midi(1), midi(2)});
      pack("s2", new byte[][]{midi(3), midi(4)});
      pack("s3", new byte[][]{midi(5), midi(6), midi(7)});
      pack("s4", new byte[][]{midi(8), midi(9), midi(10)});
      pack("s5", new byte[][]{wav(), wav(), wav(), wav()});

      // Saved as plain files with no pack header.
      save("mobile.png", png(64, 32, 0x000080));
      save("bbox.png", png(64, 32, 0x008000));
   }

   // ---------------------------------------------------------------- texts

   /** /str: one chunk, every line of texts.txt (line number = id) followed by a 0 byte. */
   static void writeTexts(File file) throws IOException {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      int count = 0;
      String line;
      // The id of a text is its zero-based line number, since lines are appended in order;
      // readLine drops line ends, and each entry is closed by one 0 byte, which is why a 0 byte
      // inside a line is refused.
      while ((line = in.readLine()) != null) {
         if (line.indexOf('\0') != -1) {
            throw new IOException("text " + count + " holds a 0 byte");
         }
         b.write(line.getBytes("UTF-8"));
         b.write(0);
         count++;
      }
      in.close();
      // Checked only after the whole file is read: there must be exactly 460 entries, with no more
      // than 65535 bytes in total including the terminators.
      if (count != 460 || b.size() > 65535) {
         throw new IOException(file + ": need 460 lines and at most 65535 bytes");
      }
      pack("str", new byte[][]{b.toByteArray()});
   }

   // ---------------------------------------------------------------- songs

   /** Tempo of a song: that of the first level playing it. */
   static int tempo(int song) {
      // The first row with the song wins, so later rows never change its tempo: song 8 first
      // appears in the fifth row, giving 122. A song in no row gets 120.
      for (int i = 0; i < LEVELS.length; i += 6) {
         if (LEVELS[i] == song) {
            return LEVELS[i + 5];
         }
      }
      return 120;
   }

   /** Time of half-beat k of a song, in ms from the start of the music. */
   static int halfBeat(int song, int k) {
      // Each time is computed from k directly, so truncation never adds up: at tempo 150, k = 8
      // gives 1600 ms and k = 9 gives 1800 ms. k * 30000 stays well inside int range for the
      // lengths in the tables.
      return k * 30000 / tempo(song);
   }

   /** /d4: event lists of songs 0..10, campaign charts 11..55, free-play charts 56..79. */
   static void writeSongs() throws IOException {
      byte[][] d4 = new byte[80][];
      for (int song = 0; song < 11; song++) {
         // one beat line (type 5) per beat over the longest use of the song
         int length = song < 8 ? TIME_LIMITS[song] : 0;
         for (int i = 0; i < LEVELS.length; i += 6) {
            if (LEVELS[i] == song && LEVELS[i + 2] > length) {
               length = LEVELS[i + 2];
            }
         }
         // n beats cover 0..length inclusive; song 2 at tempo 150 has a longest use of 186000 ms
         // and a 400 ms beat, so n = 466 and the last line falls at 186000 ms.
         int n = length / (60000 / tempo(song)) + 1;
         int[] v = new int[n * 3];
         for (int i = 0; i < n; i++) {
            // Records are (time, 5, 0); the third field keeps the 0 the array was created with.
            v[i * 3] = halfBeat(song, 2 * i);
            v[i * 3 + 1] = 5;
         }
         d4[song] = ints(v);
      }
      for (int level = 0; level < 45; level++) {
         int divisor = LEVELS[level * 6 + 1];
         // Divisors 10 and 5 select easy and medium, and any other divisor selects hard; level 0
         // (divisor 10) gets an easy chart in slot 11.
         d4[11 + level] = chart(LEVELS[level * 6], LEVELS[level * 6 + 2], divisor == 10 ? 0 : divisor == 5 ? 1 : 2);
      }
      for (int d = 0; d < 3; d++) {
         for (int song = 0; song < 8; song++) {
            // Slot = 56 + song + 8 * difficulty, so song 3 on hard lands in slot 75.
            d4[56 + song + 8 * d] = chart(song, TIME_LIMITS[song], d);
         }
      }
      pack("d4", d4);
   }

   /**
    * Note chart of (start ms, type, length ms) records sorted by start: a note every 2 beats
    * (easy), every beat (medium) or every half beat (hard, all five lanes) from beat 4 to 2 s
    * before the end; every 8th note is a hold, and every 16 beats a 4-beat star phrase (type 6).
    */
   static byte[] chart(int song, int length, int difficulty) {
      // The note interval in half beats: 4, 2 or 1 for easy, medium and hard.
      int step = 4 >> difficulty;
      // Sized by dividing the length by half the note interval, which leaves room for every note
      // and star record; the unused tail is cut off after the loop.
      int[] v = new int[(length / (step * 15000 / tempo(song)) + 2) * 6];
      int n = 0;
      // k counts half beats from 8 (beat 4), and i counts notes, driving both the lane pattern and
      // the hold rhythm; the loop ends once a start would fall later than 2 s before the end.
      for (int k = 8, i = 0; halfBeat(song, k) <= length - 2000; k += step, i++) {
         int start = halfBeat(song, k);
         // k mod 32 == 16 means beats 8, 24, 40 and so on, which every step reaches because all
         // counts start at 8. The star record goes before the note with the same start, so starts
         // never decrease, as ints requires. It is only added if its 8-half-beat span also ends
         // before the cutoff.
         if (k % 32 == 16 && halfBeat(song, k + 8) <= length - 2000) {
            v[n++] = start;
            v[n++] = 6;
            v[n++] = halfBeat(song, k + 8) - start;
         }
         v[n++] = start;
         v[n++] = difficulty == 2 ? TYPES5[(i + song) % 8] : TYPES3[(i + song) % 8];
         // Every eighth note (i = 7, 15, ...) holds for three quarters of the gap to the next note
         // slot: on medium at tempo 120 the gap is 500 ms, giving a 375 ms hold.
         v[n++] = i % 8 == 7 ? (halfBeat(song, k + step) - start) * 3 / 4 : 0;
      }
      int[] used = new int[n];
      System.arraycopy(v, 0, used, 0, n);
      return ints(used);
   }

   /** Int array: u16 count, then 7-bit big-endian varints; each record's start is a delta. */
   static byte[] ints(int[] v) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // The count is of ints, not records; the delta rule below treats every index divisible by 3
      // (after the first) as a start, stored as its difference from the start three ints earlier.
      u16(b, v.length);
      for (int i = 0; i < v.length; i++) {
         int value = i > 0 && i % 3 == 0 ? v[i] - v[i - 3] : v[i];
         if (value < 0) {
            throw new IllegalArgumentException("unsorted or negative int array");
         }
         int shift = 0;
         // Finds the highest 7-bit group holding a set bit; groups are then written from the top,
         // with 0x80 on every byte but the last. 300 gives shift 7 and the bytes 0x82, 0x2C; any
         // value under 128, including 0, gives one byte.
         while (value >>> shift + 7 != 0) {
            shift += 7;
         }
         for (; shift > 0; shift -= 7) {
            b.write(value >>> shift & 0x7F | 0x80);
         }
         b.write(value & 0x7F);
      }
      return b.toByteArray();
   }

   /** Type 0 MIDI file: 4 bars at the song's tempo, lead guitar on channel 0, bass 3, drums 9. */
   static byte[] midi(int song) {
      ByteArrayOutputStream t = new ByteArrayOutputStream();
      int us = 60000000 / tempo(song);
      // The tempo meta event holds microseconds per beat in three bytes (tempo 150 gives 400000;
      // write keeps the low 8 bits of each shift). Program changes on channels 0 and 3 follow, all
      // at delta 0.
      bytes(t, new int[]{0, 0xFF, 0x51, 3, us >> 16, us >> 8, us, 0, 0xC0, 29, 0, 0xC3, 33});
      // root ranges over 40..45 with song mod 6; the lead plays an octave higher plus a riff step,
      // and the riff start is offset by song.
      int root = 40 + song % 6;
      for (int beat = 0; beat < 16; beat++) {
         int lead = root + 12 + RIFF[(beat + song) % 8];
         int drum = (beat & 1) == 0 ? 36 : 38;
         // 96 ticks a beat: notes on at tick 0, off at tick 80
         bytes(t, new int[]{beat == 0 ? 0 : 16, 0x90, lead, 100, 0, 0x93, root, 90, 0, 0x99, drum, 100,
               80, 0x80, lead, 0, 0, 0x83, root, 0, 0, 0x89, drum, 0});
      }
      bytes(t, new int[]{0, 0xFF, 0x2F, 0});
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // Header: length 6, format 0, one track, 96 ticks per quarter note. The track is built first
      // in t because its length must be written before it.
      bytes(b, new int[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
      be32(b, t.size());
      b.write(t.toByteArray(), 0, t.size());
      return b.toByteArray();
   }

   /** 50 ms 8-bit mono 8 kHz WAV of a square wave. */
   static byte[] wav() {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      bytes(b, new int[]{'R', 'I', 'F', 'F'});
      // The RIFF size is the file size minus 8: the 36 header bytes after this field plus 400
      // samples.
      u32(b, 36 + 400);
      // fmt chunk of 16 bytes, PCM, one channel; sample rate and byte rate are then both 8000,
      // because each sample is one byte.
      bytes(b, new int[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0});
      u32(b, 8000);
      u32(b, 8000);
      bytes(b, new int[]{1, 0, 8, 0, 'd', 'a', 't', 'a'});
      u32(b, 400);
      for (int i = 0; i < 400; i++) {
         // The level flips every 8 samples, a 16-sample period (500 Hz at 8 kHz), and 0xA0 and
         // 0x60 lie equally above and below the 8-bit unsigned midpoint 0x80; 400 samples last 50
         // ms.
         b.write((i >> 3 & 1) == 0 ? 0xA0 : 0x60);
      }
      return b.toByteArray();
   }

   // ---------------------------------------------------------------- sprite sheets

   /**
    * SpriteSheet blob: mods holds (width, height, colour index) per module, each frame
    * (module, x, y) per piece, each animation its frame per step; one palette per row of pals.
    * Flags 0x400 (16-bit offsets) and 0x01000000 (ARGB8888 palettes, 8-bit pixels).
    */
   static byte[] sheet(int[] mods, int[][] frames, int[][] anims, int[][] pals) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      int m = mods.length / 3;
      // Sections follow in one fixed order, each led by its count: modules, frame pieces, frames,
      // animation steps, animations, palettes, then pixels.
      u32(b, 0x400);
      u16(b, m);
      // All widths, then all heights, one byte each, so module sizes must stay under 256; the
      // third module field is only used for the pixel data at the end.
      for (int k = 0; k < 2; k++) {
         for (int i = 0; i < m; i++) {
            b.write(mods[i * 3 + k]);
         }
      }
      int pieces = 0;
      for (int f = 0; f < frames.length; f++) {
         pieces += frames[f].length / 3;
      }
      u16(b, pieces);
      // Pieces are stored column by column: every module index as a byte, then every x, then every
      // y as 16-bit values; negative offsets go out in two's complement, e.g. -20 as 0xEC 0xFF.
      for (int k = 0; k < 3; k++) {
         for (int f = 0; f < frames.length; f++) {
            for (int p = k; p < frames[f].length; p += 3) {
               if (k == 0) {
                  b.write(frames[f][p]);
               } else {
                  u16(b, frames[f][p]);
               }
            }
         }
      }
      // One zero byte per piece.
      b.write(new byte[pieces], 0, pieces);
      u16(b, frames.length);
      for (int f = 0; f < frames.length; f++) {
         // Pieces per frame as one byte; frames left empty, as in notes(), write 0.
         b.write(frames[f].length / 3);
      }
      // With null, no animations are stored and both animation counts are written as 0.
      if (anims == null) {
         anims = new int[0][];
      }
      int steps = 0;
      for (int a = 0; a < anims.length; a++) {
         steps += anims[a].length;
      }
      u16(b, steps);
      for (int a = 0; a < anims.length; a++) {
         for (int s = 0; s < anims[a].length; s++) {
            b.write(anims[a][s]);
         }
      }
      // 4 * steps bytes follow the step frames: the first steps of them are 1, the rest 0.
      for (int k = 0; k < 4 * steps; k++) {
         b.write(k < steps ? 1 : 0);
      }
      u16(b, anims.length);
      for (int a = 0; a < anims.length; a++) {
         b.write(anims[a].length);
      }
      u32(b, 0x01000000);
      u16(b, 0x8888);
      b.write(pals.length);
      // The colour count is taken from the first palette only, so every palette passed must have
      // that length, and both counts must fit in one byte.
      b.write(pals[0].length);
      for (int p = 0; p < pals.length; p++) {
         for (int c = 0; c < pals[p].length; c++) {
            u32(b, pals[p][c]);
         }
      }
      u16(b, 22018);
      for (int i = 0; i < m; i++) {
         int size = mods[i * 3] * mods[i * 3 + 1];
         // Each module's pixels are a u16 count w*h followed by that many copies of its colour
         // index, so w*h must not pass 65535; the largest here, 240x64, gives 15360.
         u16(b, size);
         for (int k = 0; k < size; k++) {
            b.write(mods[i * 3 + 2]);
         }
      }
      return b.toByteArray();
   }

   /** One transparent 1x1 module, one frame, one animation: for sheets that are never drawn. */
   static byte[] blank() {
      return sheet(new int[]{1, 1, 0}, new int[][]{{0, 0, 0}}, new int[][]{{0}}, new int[][]{{CLEAR}});
   }

   /**
    * Font sheet: module 0 = space width x line height, module 1 = height for centring; no glyphs
    * (text is drawn with the system font). 2 modules and 2 palettes (0 gold, 1 white text).
    */
   static byte[] font(int height) {
      // Both modules are filled with colour index 0 and so are transparent; only their sizes
      // matter.
      return sheet(new int[]{3, height, 0, 3, height, 0}, new int[][]{{0, 0, 0}}, null,
            new int[][]{{CLEAR, GOLD}, {CLEAR, WHITE}});
   }

   /** Full-screen picture, frame 0 centred on (120,160), in five 240x64 modules. */
   static byte[] screen(int colour) {
      // Piece i sits at (-120, -160 + 64i), so the five strips stack from -160 to 160; with the
      // anchor at (120,160) they fill a 240x320 area.
      int[] mods = new int[15];
      int[] frame = new int[15];
      for (int i = 0; i < 5; i++) {
         mods[i * 3] = 240;
         mods[i * 3 + 1] = 64;
         mods[i * 3 + 2] = 1;
         frame[i * 3] = i;
         frame[i * 3 + 1] = -120;
         frame[i * 3 + 2] = -160 + 64 * i;
      }
      return sheet(mods, new int[][]{frame}, null, new int[][]{{CLEAR, colour}});
   }

   /** A piece of module m centred on the anchor. */
   static int[] centred(int[] mods, int m) {
      // Division truncates toward zero: a 12x5 note module gets (-6, -2), so the odd row falls
      // below the anchor.
      return new int[]{m, -mods[m * 3] / 2, -mods[m * 3 + 1] / 2};
   }

   /**
    * sprites[5]: frames 0..13 notes by depth, 14 pressed fret (its width is the lane spacing),
    * 15..20 animation frames, 23 fret button (module 11 only, the grey palette builds no other),
    * 33..46 star-power notes. Animations: 0 hit flash, 1 hold flame, 2 sparkle. Palettes 0..4
    * lanes, 5 grey (disabled lanes), 6 unused.
    */
   static byte[] notes() {
      int[] mods = new int[25 * 3];
      for (int k = 0; k < 14; k++) {
         // Note modules grow with depth: module k is (12 + 2k) x (5 + k/2), from 12x5 up to 38x11.
         mods[k * 3] = 12 + 2 * k;
         mods[k * 3 + 1] = 5 + k / 2;
         mods[k * 3 + 2] = 1;
      }
      int[] more = {44, 4, 2, 24, 24, 2, 12, 12, 2, 10, 16, 1, 8, 12, 2, 6, 6, 2, 4, 4, 2,
            1, 1, 0, 1, 1, 0, 1, 1, 0, 6, 6, 2};
      // The extra sizes start at int 42, which is module 14, and fill modules 14..24.
      System.arraycopy(more, 0, mods, 42, more.length);
      int[][] frames = new int[47][];
      // Every frame starts empty, so the frames not set below (21, 22 and 24..32) carry zero
      // pieces.
      for (int f = 0; f < 47; f++) {
         frames[f] = new int[0];
      }
      for (int k = 0; k < 14; k++) {
         frames[k] = centred(mods, k);
         int[] note = centred(mods, k);
         // Star notes add module 24 (6x6) at (-3,-3), centred over the note.
         frames[33 + k] = new int[]{note[0], note[1], note[2], 24, -3, -3};
      }
      // Module 14 is 44 wide, so -22 centres it; its top sits 8 pixels below the anchor.
      frames[14] = new int[]{14, -22, 8};
      for (int f = 15; f <= 20; f++) {
         frames[f] = centred(mods, f);
      }
      // Frames 17 and 18 replace the centred placement: both stay horizontally centred, with their
      // bottom edges 4 pixels above the anchor.
      frames[17] = new int[]{17, -5, -20};
      frames[18] = new int[]{18, -4, -16};
      frames[23] = centred(mods, 11);
      int[][] pals = new int[7][];
      for (int p = 0; p < 7; p++) {
         // Index 1 is the lane colour (GREY for palettes 5 and 6) and index 2 white, matching the
         // colour indices given to the modules.
         pals[p] = new int[]{CLEAR, p < 5 ? LANES[p] : GREY, WHITE};
      }
      return sheet(mods, frames, new int[][]{{15, 16}, {17, 18}, {19, 20}}, pals);
   }

   /**
    * sprites[6], drawn at (120,167): frames 0..4 = trail of lane 0..4, 5+2L and 6+2L = held trail
    * of lane L, each a stack of rectangles following the lane down the highway. Modules per the
    * build ranges of GameCanvas.loadStep: lane 0/4 uses 0-5 (held 13-24), lane 1/3 6-11 (held 25-36),
    * lane 2 12 (held 37). Lanes 3 and 4 mirror 1 and 0. Palettes 0..4 lanes, 5 rim/miss.
    */
   static byte[] trails() {
      int[] mods = new int[38 * 3];
      int[][] pieces = new int[6][];   // lane 0/1 x normal, held A, held B
      // First module of each set: lane 0 normal, held A and held B, then the same for lane 1; each
      // set is six consecutive modules.
      int[] firsts = {0, 13, 19, 6, 25, 31};
      int[] widths = {8, 12, 10};
      for (int s = 0; s < 6; s++) {
         pieces[s] = new int[18];
         for (int j = 0; j < 6; j++) {
            // Six bands split the 153-pixel height, with tops at 0, 25, 51, 76, 102 and 127.
            int top = j * 153 / 6;
            int bottom = (j + 1) * 153 / 6;
            int w = widths[s % 3];
            // Band centre x is -2 or -1 lane spacings, and the spacing widens down the highway.
            // For lane 0, band 0: mid row 12, 12*135/153 = 10, (-2 * 95) / 5 = -38, so the 8-wide
            // piece starts at -42.
            int x = (s / 3 - 2) * (85 + (top + bottom) / 2 * 135 / 153) / 5;
            int m = firsts[s] + j;
            mods[m * 3] = w;
            mods[m * 3 + 1] = bottom - top;
            mods[m * 3 + 2] = 1;
            pieces[s][j * 3] = m;
            pieces[s][j * 3 + 1] = x - w / 2;
            pieces[s][j * 3 + 2] = top;
         }
      }
      int[] centre = {8, 153, 1, 12, 153, 1};   // modules 12 and 37
      // Lane 2 lies on the anchor's x, so a single full-height strip each is enough: module 12
      // (8x153) for normal and module 37 (12x153) for held.
      System.arraycopy(centre, 0, mods, 36, 3);
      System.arraycopy(centre, 3, mods, 111, 3);
      // Lanes 3 and 4 are lanes 1 and 0 mirrored; lane 2 uses module 37 for both of its held
      // frames, 9 and 10.
      int[][] frames = {pieces[0], pieces[3], {12, -4, 0}, mirror(pieces[3], mods), mirror(pieces[0], mods),
            pieces[1], pieces[2], pieces[4], pieces[5], {37, -6, 0}, {37, -6, 0},
            mirror(pieces[4], mods), mirror(pieces[5], mods), mirror(pieces[1], mods), mirror(pieces[2], mods)};
      int[][] pals = new int[6][];
      for (int p = 0; p < 6; p++) {
         pals[p] = new int[]{CLEAR, p < 5 ? LANES[p] : GREY};
      }
      return sheet(mods, frames, null, pals);
   }

   /** The pieces mirrored about the anchor's x. */
   static int[] mirror(int[] pieces, int[] mods) {
      int[] out = new int[pieces.length];
      for (int i = 0; i < pieces.length; i += 3) {
         out[i] = pieces[i];
         // A piece covering x .. x+w moves to -(x+w) .. -x, so the 8-wide piece at -42 moves to
         // 34. The module index is kept, so mirrored trails share pixels with the originals.
         out[i + 1] = -(pieces[i + 1] + mods[pieces[i] * 3]);
         out[i + 2] = pieces[i + 2];
      }
      return out;
   }

   /**
    * sprites[7], drawn at (240,320) and mirrored at (0,320): frames 0..3 unlit segments (modules
    * 0-3, palette 0 only), 4..7 lit (modules 4-7, one palette per multiplier level).
    */
   static byte[] comboMeter() {
      int[] mods = new int[24];
      int[][] frames = new int[8][];
      for (int i = 0; i < 8; i++) {
         mods[i * 3] = 8;
         mods[i * 3 + 1] = 14;
         // Unlit segments use colour index 2 (DARK) and look the same in all four palettes; only
         // the lit segments change colour with the palette.
         mods[i * 3 + 2] = i < 4 ? 2 : 1;
         // Segments go upward, 16 pixels apart, from y -36 to -84 (i & 3 repeats the positions for
         // the lit set), and lie left of the anchor since x spans -8..0.
         frames[i] = new int[]{i, -8, -36 - 16 * (i & 3)};
      }
      int[] lit = {0xFF00C000, 0xFFF0E000, 0xFFFF8000, 0xFFE00000};
      int[][] pals = new int[4][];
      for (int p = 0; p < 4; p++) {
         pals[p] = new int[]{CLEAR, lit[p], DARK};
      }
      return sheet(mods, frames, null, pals);
   }

   /**
    * sprites[3]: 0..2 soft keys (bottom-anchored), 3..6 list markers (centred, 4/6 = blink),
    * 7/8 right page arrow (right-anchored), 9/10 left page arrow, 11/12 star, 13/14 up arrow and
    * 15/16 down arrow (top-anchored).
    */
   static byte[] icons() {
      // Modules as (w, h, colour index): the two soft keys differ only in colour index 3 or 4,
      // while the arrows and markers use white or gold.
      int[] mods = {12, 10, 3, 12, 10, 4, 8, 8, 2, 6, 6, 2, 8, 16, 1, 6, 12, 1, 10, 10, 2, 12, 6, 1, 10, 5, 1};
      // (-6,-10) puts a 12x10 key's bottom centre on the anchor; (-8,-8) puts the right edge of
      // the 8x16 arrow on it, and (0,-8) its left edge.
      int[][] frames = {{0, -6, -10}, {0, -6, -10}, {1, -6, -10}, centred(mods, 2), centred(mods, 3),
            centred(mods, 2), centred(mods, 3), {4, -8, -8}, {5, -6, -6}, {4, 0, -8}, {5, 0, -6},
            centred(mods, 6), centred(mods, 6), {7, -6, 0}, {8, -5, 0}, {7, -6, 0}, {8, -5, 0}};
      return sheet(mods, frames, null, new int[][]{{CLEAR, WHITE, GOLD, 0xFF00C000, 0xFFE00000}});
   }

   // ---------------------------------------------------------------- files

   /** RGB PNG of one colour. */
   static byte[] png(int w, int h, int rgb) throws IOException {
      // Each row is a filter byte of 0 followed by w RGB triples.
      byte[] raw = new byte[(w * 3 + 1) * h];
      for (int i = 0; i < raw.length; i++) {
         int x = i % (w * 3 + 1);
         // The shift is 16, 8 or 0 for the red, green and blue byte at a row position; the cast
         // keeps the low 8 bits.
         raw[i] = (byte) (x == 0 ? 0 : rgb >> 16 - 8 * ((x - 1) % 3));
      }
      // A Deflater made this way writes the zlib wrapper that IDAT data needs; the loop runs until
      // finished, so no output is left buffered.
      Deflater deflater = new Deflater(9);
      deflater.setInput(raw);
      deflater.finish();
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      while (!deflater.finished()) {
         z.write(buf, 0, deflater.deflate(buf));
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      bytes(b, new int[]{0x89, 'P', 'N', 'G', 13, 10, 26, 10});
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      be32(head, w);
      be32(head, h);
      // Bit depth 8, colour type 2 (truecolour), then compression, filter and interlace methods 0.
      bytes(head, new int[]{8, 2, 0, 0, 0});
      pngChunk(b, "IHDR", head.toByteArray());
      pngChunk(b, "IDAT", z.toByteArray());
      pngChunk(b, "IEND", new byte[0]);
      return b.toByteArray();
   }

   static void pngChunk(ByteArrayOutputStream b, String type, byte[] data) throws IOException {
      be32(b, data.length);
      byte[] name = type.getBytes("US-ASCII");
      // The CRC covers the type and the data but not the length, as PNG requires; CRC32 computes
      // that same checksum.
      CRC32 crc = new CRC32();
      crc.update(name);
      crc.update(data);
      b.write(name);
      b.write(data);
      be32(b, (int) crc.getValue());
   }

   /** Pack: u16 chunk count + 1, u32 offsets (relative to the data, the last one = end), data. */
   static void pack(String name, byte[][] chunks) throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // Offsets count from the end of the header, and an extra final offset equals the total, so
      // chunk i spans offsets i to i+1. Chunks of 10 and 4 bytes give a count of 3 and offsets 0,
      // 10 and 14.
      u16(b, chunks.length + 1);
      int offset = 0;
      for (int i = 0; i <= chunks.length; i++) {
         u32(b, offset);
         if (i < chunks.length) {
            offset += chunks[i].length;
         }
      }
      for (int i = 0; i < chunks.length; i++) {
         b.write(chunks[i]);
      }
      save(name, b.toByteArray());
   }

   static void save(String name, byte[] data) throws IOException {
      // Replaces any file of that name already in outDir.
      FileOutputStream out = new FileOutputStream(new File(outDir, name));
      out.write(data);
      out.close();
   }

   static void bytes(ByteArrayOutputStream b, int[] v) {
      for (int i = 0; i < v.length; i++) {
         b.write(v[i]);
      }
   }

   static void u16(ByteArrayOutputStream b, int v) {
      // Little-endian; ByteArrayOutputStream.write keeps only the low 8 bits, so no masking is
      // needed, and u32 writes the low half first.
      b.write(v);
      b.write(v >> 8);
   }

   static void u32(ByteArrayOutputStream b, int v) {
      u16(b, v);
      u16(b, v >> 16);
   }

   static void be32(ByteArrayOutputStream b, int v) {
      // Big-endian, as the PNG and MIDI fields need.
      b.write(v >> 24);
      b.write(v >> 16);
      b.write(v >> 8);
      b.write(v);
   }
}

package app.sound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    public Player player;
    private VolumeControl volumeControl;

    /**
     * The first byte of the stream selects the format, and the rest is the audio data. An unknown
     * byte leaves player null, so play() returns false.
     */
    public SoundPlayer(InputStream in) throws IOException, MediaException {
        switch (in.read()) {
            case 0:
                player = Manager.createPlayer(in, "audio/x-wav");
                break;
            case 1:
                player = Manager.createPlayer(in, "audio/midi");
                break;
            case 2:
                player = Manager.createPlayer(in, "audio/amr");
                break;
            case 3:
                player = Manager.createPlayer(in, "audio/mpeg");
                break;
            default:
                break;
        }
    }

    /**
     * Realizes and prefetches, then sets the volume, but does not start playback; the caller calls
     * start().
     */
    public final boolean play(int volume) throws MediaException {
        if (player == null) {
            return false;
        }
        player.realize();
        player.prefetch();
        setVolume(volume);
        return true;
    }

    public final void setVolume(int volume) {
        try {
            if (volumeControl == null) {
                // The control is looked up once and cached until release().
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
            }
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void release() {
        try {
            volumeControl = null;
            // Stop, deallocate, then close. Nulling the player makes a second release a no-op.
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SoundPlayer() {
    }

    /**
     * Converts image to grayscale by setting palette colors to average of RGB
     */
    public static Image toGrayscale(byte[] imageData) {
        Image result = null;

        int[] palette = { 0, 0, 0 };
        locatePalette(imageData, palette);

        byte[] data = imageData;
        int offset = palette[0];
        int pos = 0;
        int count = palette[2];

        while (pos < count) {
            // Get R, G, B values at current position
            int r = data[offset] & 0xFF;
            int g = data[offset + 1] & 0xFF;
            int b = data[offset + 2] & 0xFF;

            // Calculate average for grayscale
            byte gray = (byte) ((r + g + b) / 3);

            // Set all three to the same gray value
            data[offset] = gray;
            data[offset + 1] = gray;
            data[offset + 2] = gray;

            pos++;
            offset += 3;
        }

        // Without a matching CRC, the image decoder may reject the modified chunk.
        updatePngCrc(imageData, palette);

        try {
            result = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            System.out.println(
                    new StringBuffer().append("getGrayImage  &&  ").append(e.toString()).toString());
        }

        return result;
    }

    /**
     * Fills all palette colors with a single specified color
     */
    public static Image fillColor(byte[] imageData, int color) {
        Image result = null;

        int[] palette = { 0, 0, 0 };
        locatePalette(imageData, palette);

        int targetColor = color;

        byte[] data = imageData;
        int offset = palette[0];
        int pos = 0;
        int count = palette[2];

        while (pos < count) {
            data[offset] = (byte) (targetColor >> 16);
            data[offset + 1] = (byte) (targetColor >> 8);
            data[offset + 2] = (byte) targetColor;

            pos++;
            offset += 3;
        }

        updatePngCrc(imageData, palette);

        try {
            result = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            System.out.println(
                    new StringBuffer().append("getGrayImage  &&  ").append(e.toString()).toString());
        }

        return result;
    }

    /**
     * Replaces a specific color in the palette with a new color
     */
    public static Image replaceColor(byte[] imageData, int oldColor, int newColor) {
        Image result = null;

        int[] palette = { 0, 0, 0 };
        locatePalette(imageData, palette);

        // Only the first palette entry equal to oldColor changes.
        replaceColorPixels(imageData, imageData, palette, oldColor, newColor);

        updatePngCrc(imageData, palette);

        try {
            result = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            System.out.println(
                    new StringBuffer().append("getPalettedImage  &&  ").append(e.toString()).toString());
        }

        return result;
    }

    /**
     * Remaps palette colors from oldColors array to newColors array.
     * Both arrays must have the same length.
     */
    public static Image remapPalette(byte[] imageData, int[] oldColors, int[] newColors) {
        Image result = null;

        int[] palette = { 0, 0, 0 };
        locatePalette(imageData, palette);
        // Matching against the untouched copy keeps a colour already replaced from matching a
        // later pair. This lets 0xFF0000 to 0x0000FF and 0x0000FF to 0xFF0000 swap cleanly.
        // newColors must be at least as long as oldColors.
        byte[] original = new byte[imageData.length];
        System.arraycopy(imageData, 0, original, 0, original.length);

        // Apply each color replacement, matching the palette as it was before any
        for (int i = 0; i < oldColors.length; i++) {
            replaceColorPixels(imageData, original, palette, oldColors[i], newColors[i]);
        }

        updatePngCrc(imageData, palette);

        try {
            result = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            System.out.println(
                    new StringBuffer().append("getPalettedImage  &&  ").append(e.toString()).toString());
        }

        return result;
    }

    /**
     * Locates PNG palette chunk in image data
     * Fills palette info: [dataOffset, crcOffset, entryCount]
     * Parses PNG file structure to find PLTE chunk
     */
    private static void locatePalette(byte[] data, int[] paletteInfo) {
        // There is no end check, so data without a PLTE chunk runs past the array and throws. A
        // 48-byte chunk gives 16 entries.
        int pos = 8; // Skip PNG signature (8 bytes)

        // Search for PLTE chunk (palette chunk)
        // In PNG, chunks start with length (4 bytes), then type (4 bytes)
        // PLTE type is 'P', 'L', 'T', 'E' (80, 76, 84, 69 in ASCII)
        for (;;) {
            // Check if current chunk is PLTE
            if (data[pos + 4] == 80 && data[pos + 5] == 76
                    && data[pos + 6] == 84 && data[pos + 7] == 69) {
                // Found PLTE chunk
                int chunkLength = readInt(data, pos);

                // Each palette entry is 3 bytes (RGB), so count = length / 3
                paletteInfo[2] = chunkLength / 3;
                paletteInfo[0] = pos + 8;  // Data starts after chunk header (length + type)
                // This is where the chunk's CRC field begins.
                paletteInfo[1] = pos + 8 + chunkLength;  // End position of palette data
                break;
            }

            // Move to next chunk
            // Chunk structure: [length:4][type:4][data:length][crc:4]
            int chunkLength = readInt(data, pos);
            pos += chunkLength + 8 + 4;  // +8 for header, +4 for CRC
        }
    }

    /**
     * Reads a 32-bit integer in big-endian format (used in PNG)
     */
    private static int readInt(byte[] data, int offset) {
        // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
        int b0 = data[offset] & 0xFF;
        int b1 = data[offset + 1] & 0xFF;
        int b2 = data[offset + 2] & 0xFF;
        int b3 = data[offset + 3] & 0xFF;
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    /**
     * Replaces target color with replacement color in palette data
     */
    private static void replaceColorPixels(byte[] data, byte[] original, int[] paletteInfo,
                                            int targetColor, int replaceColor) {
        byte targetR = (byte) (targetColor >> 16);
        byte targetG = (byte) (targetColor >> 8);
        byte targetB = (byte) targetColor;
        int pos;
        int count = paletteInfo[2];

        for (int i = 0; i < count; i++) {
            pos = paletteInfo[0] + i * 3;

            // Check if RGB matches target color
            if (targetR == original[pos] && targetG == original[pos + 1] && targetB == original[pos + 2]) {
                data[pos] = (byte) (replaceColor >> 16);
                data[pos + 1] = (byte) (replaceColor >> 8);
                data[pos + 2] = (byte) replaceColor;
                break; // Color replaced, stop searching
            }
        }
    }

    /**
     * Updates CRC-32 for PNG chunk after modifying palette data
     * PNG CRC is computed over: chunk type (4 bytes) + chunk data
     * This ensures chunk integrity for PNG decoders
     */
    private static void updatePngCrc(byte[] data, int[] paletteInfo) {
        // CRC calculation starts at chunk type field
        // Chunk structure: [length:4][type:4][data:length][crc:4]
        // paletteInfo[0] points to chunk data start
        // So chunk type starts at paletteInfo[0] - 4
        int pos = paletteInfo[0] - 4;

        // Total length to checksum: type field (4 bytes) + data (length bytes)
        int length = 4 + (paletteInfo[2] * 3); // 4 for chunk type + palette size

        int crc = 0xFFFFFFFF;

        // Build CRC-32 lookup table
        // Uses polynomial 0xEDB88320 (standard PNG CRC)
        int i = 0;
        // The lookup table is rebuilt on every call.
        int[] crcTable = new int[256];
        while (i < 256) {
            int c = i;
            int j = 0;

            while (j < 8) {
                if ((c & 1) == 1) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
                j++;
            }

            crcTable[i] = c;
            i++;
        }

        // Calculate CRC-32 over chunk type and data
        for (int k = pos; k < pos + length; k++) {
            // A negative data[k] sign-extends, but the 0xFF mask drops those upper bits.
            crc = crcTable[(crc ^ data[k]) & 0xFF] ^ (crc >>> 8);
        }

        crc = crc ^ 0xFFFFFFFF; // Finalize CRC

        // Write CRC to chunk (last 4 bytes of chunk)
        int crcOffset = paletteInfo[1];
        data[crcOffset] = (byte) (crc >>> 24);
        data[crcOffset + 1] = (byte) (crc >> 16);
        data[crcOffset + 2] = (byte) (crc >> 8);
        data[crcOffset + 3] = (byte) crc;
    }
}

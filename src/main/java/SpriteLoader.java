/*
 * Loads sprite sheet images and their binary layout data into up to four static banks, then draws
 * or measures sprite cells from them. loadImage stores a bank's image, and loadResource fills that
 * bank's frame table and a tree of layers, cells and parts. drawSprite needs both done for the
 * same bank, since each part names a frame whose offset picks a piece of that bank's image. Every
 * bank's data lives in shared static arrays, so a later load for a bank replaces the data read
 * before it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLoader {
	public static int layerCount;
	/**
	 * Slot 0 of each bank holds its sheet image; bank numbers 0 to 3 index the outer arrays here
	 * and below.
	 */
	public static Image[][] images = new Image[4][2];
	public static Frame[][] frames = new Frame[4][];
	public static Layer[][] layers = new Layer[4][];
	/**
	 * Set to the bank passed to the latest loadImage call, whether or not that load succeeds.
	 */
	public static int bankIndex;

	// The constructor arguments are not used.
	public SpriteLoader(DataSource game) {
	}

	public SpriteLoader(Board engine) {
	}

	public SpriteLoader() {
	}

	/**
	 * Returns true only when the bank's slot was empty and the image was created. It returns false
	 * if an image is already present, which is kept, or if creation throws.
	 */
	public static boolean loadImage(int bankIndex, String resourceFile) {
		boolean loaded;
    SpriteLoader.bankIndex = bankIndex;
    try {
      if (SpriteLoader.images[bankIndex][0] == null) {
        SpriteLoader.images[bankIndex][0] = Image.createImage(resourceFile);
        loaded = true;
        System.out.println("problem not here");
      } else
        loaded = false;
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("problem here");
      loaded = false;
    }
    return loaded;
  }

	public final void loadResource(int bank, String resourceFile) {
		try {

			InputStream resourceStream = getClass().getResourceAsStream(resourceFile);
			DataInputStream dataStream = new DataInputStream(resourceStream);

			// The header holds the frame table size; each frame is four shorts.
			int frameCount = dataStream.readShort() >> 1;
			// Together with the shift above, the header value is divided by eight, so a header of
			// 64 gives 8 frames and any value from 0 to 7 gives none.
			frameCount = frameCount >> 2;
			SpriteLoader.frames[bank] = new Frame[frameCount];

			short[] frameData = new short[4];
			int index = 0;
			while (index < frameCount) {
				int field = 0;
				while (field < 4) {

					frameData[field] = dataStream.readShort();
					field++;
				}
				SpriteLoader.frames[bank][index] = new Frame(frameData[0], frameData[1], frameData[2], frameData[3]);
				index++;
			}

			// All reads are big-endian shorts except each part's trailing flags byte, so the
			// fields must stay in exactly this order.
			int layerTotal = dataStream.readShort();

			// Holds the layer total of the most recently loaded bank only, shared across banks.
			layerCount = layerTotal;
			SpriteLoader.layers[bank] = new Layer[layerTotal];

			index = 0;
			while (index < layerTotal) {
				short cellCount = dataStream.readShort();
				short layerWidth = dataStream.readShort();
				short layerHeight = dataStream.readShort();
				SpriteLoader.layers[bank][index] = new Layer();
				SpriteLoader.layers[bank][index].cellCount = cellCount;
				SpriteLoader.layers[bank][index].width = layerWidth;
				SpriteLoader.layers[bank][index].height = layerHeight;
				SpriteLoader.layers[bank][index].cells = new Cell[cellCount];
				int cellIndex = 0;
				while (cellIndex < cellCount) {
					short cellPartCount = dataStream.readShort();
					short width = dataStream.readShort();
					short height = dataStream.readShort();
					short cellX = dataStream.readShort();
					short cellY = dataStream.readShort();
					SpriteLoader.layers[bank][index].cells[cellIndex] = new Cell();
					SpriteLoader.layers[bank][index].cells[cellIndex].partCount = cellPartCount;
					SpriteLoader.layers[bank][index].cells[cellIndex].width = width;
					SpriteLoader.layers[bank][index].cells[cellIndex].height = height;
					SpriteLoader.layers[bank][index].cells[cellIndex].x = cellX;
					SpriteLoader.layers[bank][index].cells[cellIndex].y = cellY;
					SpriteLoader.layers[bank][index].cells[cellIndex].parts = new Part[cellPartCount];
					int partIndex = 0;
					while (partIndex < cellPartCount) {
						SpriteLoader.layers[bank][index].cells[cellIndex].parts[partIndex] = new Part();
						SpriteLoader.layers[bank][index].cells[cellIndex].parts[partIndex].x = dataStream.readShort();
						SpriteLoader.layers[bank][index].cells[cellIndex].parts[partIndex].y = dataStream.readShort();
						SpriteLoader.layers[bank][index].cells[cellIndex].parts[partIndex].width = dataStream.readShort();
						SpriteLoader.layers[bank][index].cells[cellIndex].parts[partIndex].height = dataStream.readShort();
						SpriteLoader.layers[bank][index].cells[cellIndex].parts[partIndex].frameIndex = dataStream.readShort();
						SpriteLoader.layers[bank][index].cells[cellIndex].parts[partIndex].flags = dataStream.readByte();
						partIndex++;
					}
					cellIndex++;
				}
				index++;
			}

			resourceStream.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * A negative layerIndex draws nothing; cellIndex and the part frame indices are not
	 * range-checked.
	 */
	public static void drawSprite(int bank, Graphics g, byte layerIndex, byte cellIndex, short xOffset, short yOffset) {
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		int frameIndex = 0;
		int frameX = 0;
		int frameY = 0;
		int count = 0;
		int partCount = 0;

		if (!(layerIndex < 0)) {
			partCount = SpriteLoader.layers[bank][layerIndex].cells[cellIndex].partCount;
			count = 0;
			while (count < partCount) {
				x = SpriteLoader.layers[bank][layerIndex].cells[cellIndex].parts[count].x;
				y = SpriteLoader.layers[bank][layerIndex].cells[cellIndex].parts[count].y;
				width = SpriteLoader.layers[bank][layerIndex].cells[cellIndex].parts[count].width;
				height = SpriteLoader.layers[bank][layerIndex].cells[cellIndex].parts[count].height;
				frameIndex = SpriteLoader.layers[bank][layerIndex].cells[cellIndex].parts[count].frameIndex;
				frameY = SpriteLoader.frames[bank][frameIndex].offsetY;
				x += xOffset;
				y += yOffset;
				frameX = SpriteLoader.frames[bank][frameIndex].offsetX;
				// The clip limits drawing to the part's rectangle. The whole sheet is then shifted
				// so the frame offset lands at the part's corner: with part x 10, xOffset 20 and
				// frame offsetX 48, the sheet is drawn at -18, so sheet column 48 appears at
				// screen column 30.
				g.setClip(x, y, width, height);
				g.drawImage(SpriteLoader.images[bank][0], x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
				// Resets the clip to a fixed 128 by 140 area after each part rather than restoring
				// the caller's earlier clip.
				g.setClip(0, 0, 128, 140);

				count++;
			}
		}
	}

	public static Rect getRegion(int bank, byte layerIndex, short cellIndex) {
		int j = layerIndex;
		int k = cellIndex;
		int regionX = 0;
		int regionY = 0;
		int regionWidth = 0;
		int regionHeight = 0;
		// Returned unchanged as a 0,0,0,0 rectangle for any out-of-range index, for example a
		// layerIndex of -1.
		Rect rect = new Rect(0, 0, 0, 0);

		// The bank's own layer total bounds the layer, and both bounds come before the cellCount
		// lookup to avoid indexing past the array.
		if ((j >= 0) && (j < layers[bank].length) && (k >= 0) && (k < layers[bank][j].cellCount)) {
			regionX = SpriteLoader.layers[bank][j].cells[k].x;
			regionY = SpriteLoader.layers[bank][j].cells[k].y;
			regionWidth = SpriteLoader.layers[bank][j].cells[k].width;
			regionHeight = SpriteLoader.layers[bank][j].cells[k].height;
			rect.x = regionX;
			rect.y = regionY;
			rect.width = regionWidth;
			rect.height = regionHeight;
		}
		return rect;
	}
}

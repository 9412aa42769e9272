import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLoader {
	public static int layerCount;
	public static Image[][] images = new Image[4][2];
	public static Frame[][] frames = new Frame[4][];
	public static Layer[][] layers = new Layer[4][];
	public StreamReader reader = new StreamReader();
	public static int bankIndex;

	// The constructor arguments are not used.
	public SpriteLoader(DataSource game) {
	}

	public SpriteLoader(Board engine) {
	}

	public SpriteLoader() {
	}

	public static boolean loadImage(int bankIndex, String resourceFile) {
		boolean fa;
    SpriteLoader.bankIndex = bankIndex;
    try {
      // Only the first load per bank sticks; returns false if the slot is filled or creation
      // throws.
      if (SpriteLoader.images[bankIndex][0] == null) {
        SpriteLoader.images[bankIndex][0] = Image.createImage(resourceFile);
        fa = true;
        System.out.println("problem not here");
      } else
        fa = false;
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("problem here");
      fa = false;
    }
    return fa;
  }

	public final void loadResource(int bankIndex_r, String resourceFile) {
		try {

			InputStream resourceStream = getClass().getResourceAsStream(resourceFile);
			DataInputStream dataStream = new DataInputStream(resourceStream);

			// The header holds the frame table size; each frame is four shorts.
			int frameCount = (short) (StreamReader.readShort(dataStream) >> 1);
			// The header short is halved, then quartered here: a header of 64 gives 32, then 8
			// frames.
			frameCount = (short) (frameCount >> 2);
			SpriteLoader.frames[bankIndex_r] = new Frame[frameCount];

			short[] frameData = new short[4];
			int counter = 0;
			while (counter < frameCount) {
				int count1 = 0;
				while (count1 < 4) {

					frameData[count1] = StreamReader.readShort(dataStream);
					count1++;
				}
				SpriteLoader.frames[bankIndex_r][counter] = new Frame(frameData[0], frameData[1], frameData[2], frameData[3]);
				counter++;
			}

			// The layer table follows the frame table directly, with no padding.
			int layerTotal = StreamReader.readShort(dataStream);

			// Overwritten by every load, whichever bank it targets.
			layerCount = layerTotal;
			SpriteLoader.layers[bankIndex_r] = new Layer[layerTotal];

			counter = 0;
			while (counter < layerTotal) {
				short cellCount = StreamReader.readShort(dataStream);
				short x = StreamReader.readShort(dataStream);
				short y = StreamReader.readShort(dataStream);
				SpriteLoader.layers[bankIndex_r][counter] = new Layer();
				SpriteLoader.layers[bankIndex_r][counter].cellCount = cellCount;
				SpriteLoader.layers[bankIndex_r][counter].width = x;
				SpriteLoader.layers[bankIndex_r][counter].height = y;
				SpriteLoader.layers[bankIndex_r][counter].cells = new Cell[cellCount];
				int count2 = 0;
				while (count2 < cellCount) {
					short cellPartCount = StreamReader.readShort(dataStream);
					short width = StreamReader.readShort(dataStream);
					short height = StreamReader.readShort(dataStream);
					short cellX = StreamReader.readShort(dataStream);
					short cellY = StreamReader.readShort(dataStream);
					SpriteLoader.layers[bankIndex_r][counter].cells[count2] = new Cell();
					SpriteLoader.layers[bankIndex_r][counter].cells[count2].partCount = cellPartCount;
					SpriteLoader.layers[bankIndex_r][counter].cells[count2].width = width;
					SpriteLoader.layers[bankIndex_r][counter].cells[count2].height = height;
					SpriteLoader.layers[bankIndex_r][counter].cells[count2].x = cellX;
					SpriteLoader.layers[bankIndex_r][counter].cells[count2].y = cellY;
					SpriteLoader.layers[bankIndex_r][counter].cells[count2].parts = new Part[cellPartCount];
					int count3 = 0;
					while (count3 < cellPartCount) {
						SpriteLoader.layers[bankIndex_r][counter].cells[count2].parts[count3] = new Part();
						SpriteLoader.layers[bankIndex_r][counter].cells[count2].parts[count3].x = StreamReader.readShort(dataStream);
						SpriteLoader.layers[bankIndex_r][counter].cells[count2].parts[count3].y = StreamReader.readShort(dataStream);
						SpriteLoader.layers[bankIndex_r][counter].cells[count2].parts[count3].width = StreamReader.readShort(dataStream);
						SpriteLoader.layers[bankIndex_r][counter].cells[count2].parts[count3].height = StreamReader.readShort(dataStream);
						SpriteLoader.layers[bankIndex_r][counter].cells[count2].parts[count3].frameIndex = StreamReader.readShort(dataStream);
						// Flags are a single byte, so each part record is eleven bytes: five
						// shorts and one byte.
						SpriteLoader.layers[bankIndex_r][counter].cells[count2].parts[count3].flags = StreamReader.readByte(dataStream);
						count3++;
					}
					count2++;
				}
				counter++;
			}

			// The stream is only closed on success; any failure leaves the bank's arrays partly
			// filled.
			resourceStream.close();
		} catch (Exception exception) {
		}
	}

	public static void drawSprite(int bankIndex_d, Graphics g, byte layerIndex, byte cellIndex, short xOffset, short yOffset) {
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		int frameIndex = 0;
		int z = 0;
		int frameX = 0;
		int frameY = 0;
		int count = 0;
		int partCount = 0;

		// A negative layer index draws nothing; cellIndex is not range-checked.
		if (!(layerIndex < 0)) {
			partCount = SpriteLoader.layers[bankIndex_d][layerIndex].cells[cellIndex].partCount;
			count = 0;
			while (count < partCount) {
				x = SpriteLoader.layers[bankIndex_d][layerIndex].cells[cellIndex].parts[count].x;
				y = SpriteLoader.layers[bankIndex_d][layerIndex].cells[cellIndex].parts[count].y;
				width = SpriteLoader.layers[bankIndex_d][layerIndex].cells[cellIndex].parts[count].width;
				height = SpriteLoader.layers[bankIndex_d][layerIndex].cells[cellIndex].parts[count].height;
				frameIndex = SpriteLoader.layers[bankIndex_d][layerIndex].cells[cellIndex].parts[count].frameIndex;
				// offsetY is held in z and subtracted from y when drawing.
				z = SpriteLoader.frames[bankIndex_d][frameIndex].offsetY;
				x += xOffset;
				y += yOffset;
				frameX = SpriteLoader.frames[bankIndex_d][frameIndex].offsetX;
				g.setClip(x, y, width, height);
				// The whole bank image is drawn shifted by the frame offset so that only the
				// frame's region lands inside the part's clip rectangle.
				g.drawImage(SpriteLoader.images[bankIndex_d][0], x - frameX, y - z, Graphics.TOP | Graphics.LEFT);
				// Restores a fixed 128x140 clip after each part, so anything drawn later is
				// limited to that area, not the full screen.
				g.setClip(0, 0, 128, 140);

				count++;
			}
		}
	}

	public static Rect getRegion(int bankIndex_g, byte layerIndex, short cellIndex) {
		// Widened to int so the range checks below compare plain ints.
		int j = layerIndex;
		int k = cellIndex;
		int regionX = 0;
		int regionY = 0;
		int regionWidth = 0;
		int regionHeight = 0;
		Rect rect = new Rect(0, 0, 0, 0);

		// The bank's own layer total bounds the layer, and both bounds come before the cellCount
		// lookup to avoid indexing past the array.
		if ((j >= 0) && (j < layers[bankIndex_g].length) && (k >= 0) && (k < layers[bankIndex_g][j].cellCount)) {
			regionX = SpriteLoader.layers[bankIndex_g][j].cells[k].x;
			regionY = SpriteLoader.layers[bankIndex_g][j].cells[k].y;
			regionWidth = SpriteLoader.layers[bankIndex_g][j].cells[k].width;
			regionHeight = SpriteLoader.layers[bankIndex_g][j].cells[k].height;
			rect.x = regionX;
			rect.y = regionY;
			rect.width = regionWidth;
			rect.height = regionHeight;
		}
		return rect;
	}
}

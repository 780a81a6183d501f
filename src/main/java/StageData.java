import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The records of one stage. Stage n (0..19) is the resource /stage&lt;n&gt;.dat, read with
 * DataInputStream (big-endian):
 * <pre>
 * short width                 world width in px (240)
 * short height                world height in 16-px rows; the camera stops at height*16 - 160
 * short count                 number of records
 *   per record: short type    a sprite type of GameConfig.SPRITE_IDS, or 99 hint line,
 *                             100 current, 102 water gate
 *               short x       unit x (0 for 99, 100, 102)
 *               short y       unit y, line or band y, or for 102 the camera y that opens it
 *               byte attrCount
 *                 per attribute: short id, short value
 * </pre>
 * Every value is kept as a short in attrBytes and as a byte in attrShorts; StageManager takes
 * the width it needs by attribute id.
 */
public class StageData {
	StageManager owner;
	public int unitCount; // 记录数
	public short[] recordTypes; // 记录类型
	public int[] recordValues; // y
	public short[] recordBytes; // x
	public int[] attrCounts; // 属性个数
	public short[][] attrIds; // 属性id
	public short[][] attrBytes; // 16 位属性值
	public byte[][] attrShorts; // 8 位属性值

	public StageData(StageManager owner) {
		this.owner = owner;
	}

	/**
	 * Reads the records of stage stageId and gives the owner its world size.
	 */
	public void loadUnits(int stageId) {
		try {
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/stage" + stageId + ".dat"));
			owner.worldWidth = in.readShort();
			owner.worldHeight = in.readShort();
			unitCount = in.readShort();
			recordTypes = new short[unitCount];
			recordValues = new int[unitCount];
			recordBytes = new short[unitCount];
			attrCounts = new int[unitCount];
			attrIds = new short[unitCount][];
			attrBytes = new short[unitCount][];
			attrShorts = new byte[unitCount][];
			for (int i = 0; i < unitCount; i++) {
				recordTypes[i] = in.readShort();
				recordBytes[i] = in.readShort();
				recordValues[i] = in.readShort();
				attrCounts[i] = in.readByte();
				attrIds[i] = new short[attrCounts[i]];
				attrBytes[i] = new short[attrCounts[i]];
				attrShorts[i] = new byte[attrCounts[i]];
				for (int j = 0; j < attrCounts[i]; j++) {
					attrIds[i][j] = in.readShort();
					attrBytes[i][j] = in.readShort();
					attrShorts[i][j] = (byte) attrBytes[i][j];
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when type is a sprite type id (GameConfig.SPRITE_IDS).
	 */
	public boolean isUnitType(short type) {
		for (int i = 0; i < GameConfig.SPRITE_IDS.length; i++) {
			if (GameConfig.SPRITE_IDS[i] == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the records once the units are built; unitCount stays, the spare sprites sit after it.
	 */
	public void finishLoad() {
		recordTypes = null;
		recordValues = null;
		recordBytes = null;
		attrCounts = null;
		attrIds = null;
		attrBytes = null;
		attrShorts = null;
	}

	public void setUnitAttr(int x, int y, int z) {
	}

	public void render(Graphics graphics, int columnX, int spread, int highlightType) {
	}

	public void release() {
		finishLoad();
		owner = null;
	}
}

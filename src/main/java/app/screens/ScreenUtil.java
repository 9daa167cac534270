/*
 * Draws shared screen elements and keeps the sound volume setting for the game's screens. The
 * static soundVolume sets where the sound dialog's marker sits, is applied to the canvas sound
 * player by loadSoundVolume, and is written back by saveSoundVolume. Both methods use a single int
 * stored as record 1 of the same record store, so a save followed by a later load restores the
 * value. Loading images either goes through the shared cache or reads a resource directly.
 */
package app.screens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import Engine.GameCanvas;
import Engine.ImageCache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ScreenUtil {
	/**
	 * Default used until a saved value is loaded; the player gets ten times this value, so 9
	 * becomes 90.
	 */
	public static int soundVolume = 9;

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	}

	/**
	 * Returns null on any load failure after printing the name; uncached loads read the name as a
	 * resource from the root.
	 */
	public static Image loadImage(String filename, boolean cached) {
		Image img = null;
		try {
			if (cached) {
				img = ImageCache.getOrLoadImage(filename);
			} else {
				img = Image.createImage("/" + filename);
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("create image ")
					.append(filename).append(" error.").toString());
		}
		return img;
	}
	public static void drawLoadingBar(Graphics g, int currentValue, int maxValue) {

		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		int progressWidth = 117;
		int progressHeight = 8;

		int loadbarPosX = 29;
		int loadbarPosY = 110;
		g.setColor(255, 255, 255);
		g.drawRect(loadbarPosX - 2, loadbarPosY - 2, progressWidth + 3,
				progressHeight + 3);
		g.setColor(255, 0, 0);
		// maxValue must be nonzero. Multiplying before dividing keeps the integer result exact
		// enough: 117 * 50 / 100 = 58 pixels.
		int currentProgressWidth = progressWidth * currentValue / maxValue;
		g.fillRect(loadbarPosX, loadbarPosY, currentProgressWidth,
				progressHeight);
		g.setColor(255, 255, 255);
		int textX = 88;
		int textY = 102;
		g.setFont(GameCanvas.FONT);
		g.drawString("游戏载入中", textX, textY, Graphics.BOTTOM
				| Graphics.HCENTER);
	}
	/**
	 * Fills the box, then draws a dark outer and inner border with a grey border between them, all
	 * inside w by h.
	 */
	public static void drawButton(Graphics g, int x, int y, int w, int h) {
		g.setColor(141, 160, 206);
		g.fillRect(x, y, w, h);
		g.setColor(68, 68, 68);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
		g.setColor(153, 153, 153);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}
	public static void drawSoundDialog(Graphics g, int x, int y) {
		int dialogWidth = 86;
		int dialogHeight = 38;
		int xLeft = x - dialogWidth / 2;
		int yTop = y - dialogHeight / 2;
		drawButton(g, xLeft, yTop, dialogWidth, dialogHeight);

		int sliderX = xLeft + 12;
		int sliderY = yTop + 19;
		int sliderWidth = dialogWidth - 32 - 8;

		g.setColor(68, 68, 68);

		// The marker moves right as the volume rises: volume 9 gives 9 * 86 / 20 = 38 pixels past
		// sliderX + 8.
		int soundBlockPos = sliderX + 8 + soundVolume
				* dialogWidth / 20;
		int soundBlockTop = 7 + sliderY;

		g.fillRect(soundBlockPos - 11, soundBlockTop - 15 + 7,
				dialogWidth / 2 - 12, 21 - 8);

		g.setColor(255, 255, 255);

		g.drawString("声音设置", 88, yTop + 5, Graphics.TOP
				| Graphics.HCENTER);

		g.drawString("关", xLeft + 18, yTop + 13 + 7, Graphics.TOP
				| Graphics.LEFT);
		g.drawString("开", xLeft + dialogWidth - 18, yTop + 13 + 7,
				Graphics.TOP | Graphics.RIGHT);

	}	
	public static void loadSoundVolume(GameCanvas canvas) {
		try {
			// Passing false means a missing store throws RecordStoreNotFoundException instead of
			// creating one.
			RecordStore rms = RecordStore.openRecordStore("avgSound", false);

			byte[] bt;
			try {
				bt = rms.getRecord(1);
			} finally {
				// The store is closed before parsing, so a bad record still releases it.
				rms.closeRecordStore();
			}

			ByteArrayInputStream bis = new ByteArrayInputStream(bt);
			DataInputStream dis = new DataInputStream(bis);

			soundVolume = dis.readInt();
			System.out.println(new StringBuffer().append("soundvol=")
					.append(soundVolume).toString());

			// Zero or less mutes the player; any higher value unmutes it.
			if (soundVolume <= 0) {
				canvas.soundPlayer.setMuted(true);
			} else {
				canvas.soundPlayer.setMuted(false);
			}
			canvas.soundPlayer.setVolume(soundVolume * 10);
			
			dis.close();
			bis.close();

		} catch (RecordStoreNotFoundException ex) {

			// no saved setting yet: apply the default volume
			canvas.soundPlayer.setVolume(soundVolume * 10);

		} catch (Exception e) {
			// an unreadable setting: apply the default volume too
			canvas.soundPlayer.setVolume(soundVolume * 10);
		}
	}

	public static void saveSoundVolume() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeInt(soundVolume);
			byte[] bt = bos.toByteArray();

			RecordStore rms = RecordStore.openRecordStore("avgSound", true);
			try {
				// On the first save the store is empty, so addRecord creates the record that later
				// loads and saves reach as record 1.
				if (rms.getNumRecords() == 0) {
					rms.addRecord(bt, 0, bt.length);
				} else {
					rms.setRecord(1, bt, 0, bt.length);
				}
			} finally {
				rms.closeRecordStore();
			}
			bos = null;
			bt = null;
			System.gc();

		} catch (Exception e) {
			System.out
					.println("CScriptExecutor::saveGame() error.");
			e.printStackTrace();
		}
	}

}

/*
 * Writes chapter files into a temporary folder served by a local HTTP server, and points the JVM's
 * HTTP proxy settings at that server so the game's downloads reach it. stage encodes one map from
 * room's tiles, entities, conditions, actions, events, text and encounters. serve joins stages
 * into an event file and copies chapter 0's art. padResource and slow change what is served, and
 * autosave writes the save that makes load game fetch a chapter. The static block runs once per
 * test JVM, before any of these.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

/**
 * Makes later chapters for the chapter server: event files written in TileMap.load's layout, with
 * chapter 0's sprite files as their art, and saves that name a chapter.
 */
final class Chapters {

	static final File folder;
	static final HttpServer server;

	static {
		try {
			folder = Files.createTempDirectory("chapters").toFile();
			folder.deleteOnExit();
			// Port 0 lets the system choose the port, which is read back from the server's address
			// below.
			server = ChapterServer.start(0, folder);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		// These proxy properties are set only after the server is up, because its port is known
		// only then.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** A map with walls around a floor of tile 1. */
	static int[][] room(int height, int width) {
		// Every border cell is 7 and the rest are 1; room(5, 5) gives 16 walls around a 3 by 3
		// floor.
		int[][] tiles = new int[height][width];
		for (int x = 0; x < height; x++)
			for (int y = 0; y < width; y++)
				tiles[x][y] = x == 0 || y == 0 || x == height - 1 || y == width - 1 ? 7 : 1;
		return tiles;
	}

	/**
	 * One stage. Entities are {x, y, sprite, state}; conditions and actions are {kind, arg, value,
	 * flag, extra} cut short, those with more fields first; events are {{kind}, conditions, actions}.
	 */
	static byte[] stage(int[][] tiles, int[][] entities, int[][] conditions, int[][] actions, int[][][] events,
			String text, int[][] encounters) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int height = tiles.length, width = tiles[0].length, nibble = -1;
		out.writeByte(height);
		out.writeByte(width);
		// Tiles are written column by column, two per byte with the first in the high nibble, so
		// tile values must fit in 4 bits. An 8 by 8 room gives 32 bytes; a 5 by 5 room's 25 tiles
		// give 13 bytes, the last with a zero low nibble.
		for (int i = 0; i < width; i++)
			for (int j = 0; j < height; j++)
				if (nibble < 0)
					nibble = tiles[j][i] << 4;
				else {
					out.writeByte(nibble | tiles[j][i]);
					nibble = -1;
				}
		if (nibble >= 0)
			out.writeByte(nibble);
		out.writeByte(entities.length);
		for (int[] entity : entities)
			write(out, entity);
		records(out, conditions, 1, 1);
		records(out, actions, 1, 16);
		out.writeByte(events.length);
		for (int[][] event : events) {
			out.writeByte(event[0][0]);
			out.writeByte(event[1].length);
			write(out, event[1]);
			out.writeByte(event[2].length);
			write(out, event[2]);
		}
		// Text is written as the number of '|'-separated lines, then its byte length as a short,
		// then the UTF-16BE characters. For example, "強敵出現" is 1 line of 8 bytes.
		byte[] chars = text.getBytes("UTF-16BE");
		out.writeByte(text.split("\\|").length);
		out.writeShort(chars.length);
		out.write(chars);
		out.writeByte(encounters.length);
		for (int[] encounter : encounters)
			write(out, encounter);
		return bytes.toByteArray();
	}

	private static void write(DataOutputStream out, int[] values) throws IOException {
		for (int b : values)
			out.writeByte(b);
	}

	private static void records(DataOutputStream out, int[][] records, int noArg1, int noArg2)
			throws IOException {
		out.writeByte(records.length);
		// Before the records come the counts of records with at least 3, 4 and 5 fields. These
		// counts describe the layout only if longer records come first.
		for (int field = 3; field <= 5; field++) {
			int count = 0;
			for (int[] record : records)
				if (record.length >= field)
					count++;
			out.writeByte(count);
		}
		for (int[] record : records)
			for (int i = 0; i < record.length; i++)
				if (i != 1 || (record[0] != noArg1 && record[0] != noArg2))
					out.writeByte(record[i]);
	}

	/** Serves chapter n: its event file, and chapter 0's tiles, sprites and battle art. */
	static void serve(int n, int startX, int startY, byte[]... stages) throws IOException {
		ByteArrayOutputStream event = new ByteArrayOutputStream();
		// The event file starts with two zero bytes and the stage count, and ends with the start
		// position after the stages.
		event.write(new byte[] { 0, 0, (byte) stages.length });
		for (byte[] stage : stages)
			event.write(stage);
		event.write(startX);
		event.write(startY);
		Files.write(file("event" + n + ".png").toPath(), event.toByteArray());
		copy("/resource0.png", "resource" + n + ".png");
		copy("/battle0.png", "battle" + n + ".png");
	}

	/** Puts 32 KB before the frames' data in chapter n's tiles and sprites: their offsets pass 32767. */
	static void padResource(int n) throws IOException {
		File file = file("resource" + n + ".png");
		byte[] data = Files.readAllBytes(file.toPath());
		int frames = data[0];
		// Frame entries are 12 bytes each, starting at offset 1. The big-endian short after them
		// counts further bytes that are kept before the padding; head is where the padding goes.
		int head = 12 * frames + 3 + ((data[12 * frames + 1] & 0xff) << 8 | data[12 * frames + 2] & 0xff);
		ByteBuffer padded = ByteBuffer.allocate(data.length + 32768);
		padded.put(data, 0, head).put(new byte[32768]).put(data, head, data.length - head);
		// The short at offset 3 of each entry (absolute 3, 15, ...) grows by 32768. As a Java
		// short this wraps, so 100 reads back as -32668, while the two bytes hold 32868 unsigned.
		for (int k = 3; k < 12 * frames; k += 12)
			padded.putShort(k, (short) (padded.getShort(k) + 32768));
		Files.write(file.toPath(), padded.array());
	}

	/** The server answers for this file only after the given time, as a slow network does. */
	static void slow(String name, long millis) {
		// HttpServer sends each request to the context with the longest matching path, so this
		// context takes over for the named file only.
		server.createContext("/game/" + name, exchange -> {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			}
			byte[] data = Files.readAllBytes(file(name).toPath());
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
	}

	private static File file(String name) {
		File file = new File(folder, name);
		file.deleteOnExit();
		return file;
	}

	private static void copy(String resource, String name) throws IOException {
		try (InputStream in = Chapters.class.getResourceAsStream(resource);
				FileOutputStream out = new FileOutputStream(file(name))) {
			in.transferTo(out);
		}
	}

	/** The save that a chapter's end writes before loading chapter n: a fresh party of two. */
	static void autosave(int n) throws Exception {
		byte[] state = new byte[168];
		// Byte 0 names the chapter as 100 + n, the value ChapterTest later expects after a
		// chapter's end.
		state[0] = (byte) (100 + n);
		state[4] = 2;
		state[6] = 1;
		byte[] base = { 1, 50, 50, 40, 40, 95, 20, 85, 10, 25, 1, 40, 40, 60, 60, 65, 20, 115, 100, 25 };
		// Each of the 20 base values is split into a hundreds byte and a remainder byte from
		// offset 8; 115 is stored as 1, 15.
		for (int i = 0; i < 20; i++) {
			state[8 + i * 2] = (byte) (base[i] / 100);
			state[9 + i * 2] = (byte) (base[i] % 100);
		}
		state[90] = 1;
		ByteArrayOutputStream quest = new ByteArrayOutputStream();
		// The second record holds the quest name in writeUTF form.
		new DataOutputStream(quest).writeUTF("尋找出路");
		try {
			// Deleting first leaves the store with just these two records; the exception thrown
			// when no store exists is ignored.
			RecordStore.deleteRecordStore("godRMS");
		} catch (Exception e) {
		}
		RecordStore save = RecordStore.openRecordStore("godRMS", true);
		save.addRecord(state, 0, state.length);
		save.addRecord(quest.toByteArray(), 0, quest.size());
		save.closeRecordStore();
	}
}

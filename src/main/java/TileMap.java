/*
 * Loads one stage's binary map and draws it as an isometric view with events on top. load fills
 * the tile grid, entities, condition and action tables, event lists, string table and encounter
 * list in the stream's order. drawView projects tiles and entities around viewX/viewY and shares a
 * captured screen through the static pixelBuffer and GameCanvas's cached stage and view fields, so
 * small moves redraw only an exposed edge; it then draws the player and redraws the entities in
 * front of it. drawEvent calls drawView unless the current step is a full-screen text action, then
 * draws that step's text. sprites must be set before any drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    /**
     * Tile and entity frames come from this sheet; it is static, so every map draws from the same
     * one.
     */
    public static SpriteSheet sprites;
    /**
     * Snapshot of the screen in 12-bit 444 RGB, one short per pixel, shared by all maps and valid
     * only for GameCanvas's cached stage and view.
     */
    public static short[] pixelBuffer;
    public byte width;
    public byte height;
    public byte entityCount;
    public byte stageIndex;
    /**
     * Indexed [row][column] with rows bounded by height; the low three bits pick a frame, and the
     * value 7 there is not drawn.
     */
    public byte[][] tiles;
    public byte[] entityX;
    public byte[] entityY;
    public byte[] entitySprite;
    public byte[] entityState;
    /**
     * Map position at the screen centre; drawView projects every tile relative to it.
     */
    public byte viewX;
    public byte viewY;
    public byte eventCount;
    private byte conditionCount;
    private byte actionCount;
    private byte stringCount;
    public byte[][] eventConditions;
    public byte[][] eventActions;
    public byte[] eventKinds;
    public byte[] conditionKinds;
    public byte[] actionKinds;
    public byte[] conditionArgs;
    public byte[] conditionValues;
    public byte[] conditionFlags;
    public byte[] conditionExtra;
    public byte[] actionArgs;
    public byte[] actionValues;
    public byte[] actionFlags;
    public byte[] actionExtra;
    public String text;
    public short[] textStart;
    public short[] textEnd;
    public byte encounterCount;
    public byte encounterKind;
    public byte[] encounterEnemy;
    public byte[] encounterFrame;

    /**
     * Reads one map in a fixed order. Every count is a signed byte, so a count above 127 arrives
     * negative and array creation throws. The stage index later tells whether the cached screen
     * belongs to this map.
     */
    public void load(InputStream input, byte stageIndex) throws IOException {
        this.stageIndex = stageIndex;
        DataInputStream data = new DataInputStream(input);
        int i = 0;
        int j = 0;
        this.height = data.readByte();
        this.width = data.readByte();
        this.tiles = new byte[this.height][this.width];
        // tiles are packed two per byte, high nibble first
        byte[] tileData = new byte[(this.height * this.width + 1) >> 1];
        data.readFully(tileData);
        int k = 0;
        boolean high = true;
        // Nibbles fill each column top to bottom before the next column, so with height 3 and
        // width 2, byte 0 gives tiles[0][0] and tiles[1][0], and byte 1 gives tiles[2][0] and
        // tiles[0][1]. An odd tile count leaves the last low nibble unused.
        for (i = 0; i < this.width; i++)
            for (j = 0; j < this.height; j++) {
                this.tiles[j][i] = high ? (byte) (tileData[k] >>> 4 & 0xf) : (byte) (tileData[k] & 0xf);
                high = !high;
                if (high)
                    k++;
            }
        // Each entity is four bytes: x, y, sprite frame and state. Only entities with a positive
        // state are drawn.
        this.entityCount = data.readByte();
        this.entityX = new byte[this.entityCount];
        this.entityY = new byte[this.entityCount];
        this.entitySprite = new byte[this.entityCount];
        this.entityState = new byte[this.entityCount];
        for (k = 0; k < this.entityCount; k++) {
            this.entityX[k] = data.readByte();
            this.entityY[k] = data.readByte();
            this.entitySprite[k] = data.readByte();
            this.entityState[k] = data.readByte();
        }
        // Kind 1 conditions carry no argument byte. Values, flags and extras are read inside each
        // record, but only for the first conditionValueCount, conditionFlagCount and
        // conditionExtraCount records respectively, so those arrays are indexed by condition.
        this.conditionCount = data.readByte();
        byte conditionValueCount = data.readByte();
        byte conditionFlagCount = data.readByte();
        byte conditionExtraCount = data.readByte();
        this.conditionKinds = new byte[this.conditionCount];
        this.conditionArgs = new byte[this.conditionCount];
        this.conditionValues = new byte[conditionValueCount];
        this.conditionFlags = new byte[conditionFlagCount];
        this.conditionExtra = new byte[conditionExtraCount];
        for (i = 0; i < this.conditionCount; i++) {
            this.conditionKinds[i] = data.readByte();
            if (this.conditionKinds[i] != 1)
                this.conditionArgs[i] = data.readByte();
            if (i < conditionValueCount)
                this.conditionValues[i] = data.readByte();
            if (i < conditionFlagCount)
                this.conditionFlags[i] = data.readByte();
            if (i < conditionExtraCount)
                this.conditionExtra[i] = data.readByte();
        }
        // Same layout as the conditions, except that kinds 1 and 16 carry no argument byte.
        this.actionCount = data.readByte();
        byte actionValueCount = data.readByte();
        byte actionFlagCount = data.readByte();
        byte actionExtraCount = data.readByte();
        this.actionKinds = new byte[this.actionCount];
        this.actionArgs = new byte[this.actionCount];
        this.actionValues = new byte[actionValueCount];
        this.actionFlags = new byte[actionFlagCount];
        this.actionExtra = new byte[actionExtraCount];
        for (i = 0; i < this.actionCount; i++) {
            this.actionKinds[i] = data.readByte();
            if (this.actionKinds[i] != 1 && this.actionKinds[i] != 16)
                this.actionArgs[i] = data.readByte();
            if (i < actionValueCount)
                this.actionValues[i] = data.readByte();
            if (i < actionFlagCount)
                this.actionFlags[i] = data.readByte();
            if (i < actionExtraCount)
                this.actionExtra[i] = data.readByte();
        }
        // Each event is its kind, then a length-prefixed list of condition indices, then a
        // length-prefixed list of action indices.
        this.eventCount = data.readByte();
        this.eventConditions = new byte[this.eventCount][];
        this.eventActions = new byte[this.eventCount][];
        this.eventKinds = new byte[this.eventCount];
        for (i = 0; i < this.eventCount; i++) {
            this.eventKinds[i] = data.readByte();
            byte length = data.readByte();
            this.eventConditions[i] = new byte[length];
            for (j = 0; j < length; j++)
                this.eventConditions[i][j] = data.readByte();
            length = data.readByte();
            this.eventActions[i] = new byte[length];
            for (j = 0; j < length; j++)
                this.eventActions[i][j] = data.readByte();
        }
        this.stringCount = data.readByte();
        // The text length is an unsigned big-endian 16-bit byte count, with two bytes per char.
        int byteCount = (data.readUnsignedByte() << 8) + data.readUnsignedByte();
        this.textStart = new short[this.stringCount + 1];
        this.textEnd = new short[this.stringCount + 1];
        byte[] textData = new byte[byteCount];
        data.readFully(textData);
        // text is stored as big-endian 16-bit chars, strings separated by '|'
        StringBuffer chars = new StringBuffer();
        for (k = 0; k < byteCount; k += 2)
            chars.append((char) ((textData[k] << 8) + (textData[k + 1] & 0xff)));
        this.text = new String(chars);
        int counter = 0;
        int pos = -1;
        // Each '|' closes a string, so "AB|C" gives start 0 and end 1, then start 3 and end 3;
        // there must be at most stringCount separators or the store throws.
        for (k = 0; k < byteCount >> 1; k++)
            if (chars.charAt(k) == '|') {
                this.textStart[counter] = (short) (pos + 1);
                this.textEnd[counter] = (short) (k - 1);
                pos = k;
                counter++;
            }
        // The text after the last separator is always the final string; an empty tail leaves its
        // end one below its start, which the substring in drawEvent turns into an empty string.
        this.textStart[counter] = (short) (pos + 1);
        this.textEnd[counter] = (short) ((byteCount >> 1) - 1);
        // The high nibble is a kind and the low nibble a count of up to 15 encounters, so 0x23
        // gives kind 2 and three encounters. A byte with the top bit set is negative and reads no
        // encounters.
        this.encounterCount = data.readByte();
        // Zero or a negative byte skips the block and leaves encounterKind and both arrays as they
        // already were on this object.
        if (this.encounterCount > 0) {
            this.encounterKind = (byte) (this.encounterCount >> 4);
            this.encounterCount = (byte) (this.encounterCount & 0xf);
            this.encounterEnemy = new byte[this.encounterCount];
            this.encounterFrame = new byte[this.encounterCount];
            for (i = 0; i < this.encounterCount; i++) {
                this.encounterEnemy[i] = data.readByte();
                this.encounterFrame[i] = data.readByte();
            }
        }
    }

    /**
     * x is bounded by height and y by width, matching tiles[x][y]. Values 0 to 6 are walkable; 7
     * to 15 block, including tiles 8 to 14, which still draw as frames 0 to 6 after the & 0x7
     * mask.
     */
    public boolean isWalkable(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.height && y < this.width)
            return (this.tiles[x][y] < 7);
        return false;
    }

    private void drawView(Graphics g, int dir, int cx, int cy) {
        byte baseX, baseY;
        boolean standing = false;
        // Standing means the player's tile equals GameCanvas's last one; otherwise the view is
        // mid-step and the base shifts half a tile the way the player moves, so dir 3 gives a base
        // of (57, 44).
        if (GameCanvas.lastX == cx && GameCanvas.lastY == cy) {
            baseX = 49;
            baseY = 48;
            standing = true;
        } else {
            baseX = (byte) (49 + ((dir == 1 || dir == 7) ? -8 : 0) + (
                    (dir == 3 || dir == 5) ? 8 : 0));
            baseY = (byte) (48 + ((dir == 1 || dir == 3) ? -4 : 0) + (
                    (dir == 7 || dir == 5) ? 4 : 0));
        }
        // Clearing first keeps skipped tiles, and any area the shifted snapshot does not reach,
        // black.
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The cached screen is reused only for the same stage and for a view at most one tile away
        // from where it was captured.
        if (pixelBuffer != null && GameCanvas.cachedStage == this.stageIndex && (
                Math.abs(GameCanvas.cachedViewX - this.viewX) + Math.abs(
                        GameCanvas.cachedViewY - this.viewY) <= 1)) {
            // Shift of the snapshot in pixels, using the same projection as the tiles: a cached
            // view one larger in x gives dx 16 and dy 8.
            byte dx = (byte) ((GameCanvas.cachedViewX - this.viewX << 4) - (GameCanvas.cachedViewY - this.viewY << 4));
            byte dy = (byte) ((GameCanvas.cachedViewX - this.viewX << 3) + (GameCanvas.cachedViewY - this.viewY << 3));
            if (!standing) {
                // A moving view also takes the same half-tile offset as baseX and baseY, so the
                // snapshot stays aligned with the freshly drawn tiles.
                dx -= (dir == 1 ? 8 : 0) + (dir == 7 ? 8 : 0);
                dx += (dir == 3 ? 8 : 0) + (dir == 5 ? 8 : 0);
                dy -= (dir == 1 ? 4 : 0);
                dy += (dir == 7 ? 4 : 0);
                dy -= (dir == 3 ? 4 : 0);
                dy += (dir == 5 ? 4 : 0);
            }
            // reuse the cached screen, shifted, and redraw only the newly exposed edge
            dg.drawPixels(pixelBuffer, false, 0, GameCanvas.screenWidth, dx, dy,
                    GameCanvas.screenWidth, GameCanvas.screenHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            if (dx != 0 || dy != 0)
                for (byte i = 0; i < this.height; i++) {
                    for (byte j = 0; j < this.width; j++) {
                        if ((this.tiles[i][j] & 0x7) == 7)
                            continue;
                        // Isometric projection: one step in i moves 16 px right and 8 px down, and
                        // one step in j moves 16 px left and 8 px down.
                        short screenX = (short) (baseX + (i - this.viewX << 4) - (j - this.viewY << 4));
                        short screenY = (short) (baseY + (i - this.viewX << 3) + (j - this.viewY << 3));
                        // Each clause applies only when the view changed that way on one axis, and
                        // then keeps only tiles in the band the shift exposed: cachedViewX above
                        // viewX needs the left 16 or top 8 pixels, cachedViewY below viewY the
                        // left or the bottom from 112, cachedViewX below viewX the right from 97
                        // or the bottom, and cachedViewY above viewY the right or the top.
                        if ((GameCanvas.cachedViewX <= this.viewX || screenX < 16 || screenY < 8) && (
                                GameCanvas.cachedViewY >= this.viewY || screenX < 16 || screenY >= 112) && (
                                GameCanvas.cachedViewX >= this.viewX || screenX >= 97 || screenY >= 112) && (
                                GameCanvas.cachedViewY <= this.viewY || screenX >= 97 || screenY < 8))
                            sprites.drawFrameAt(g, this.tiles[i][j] & 0x7, screenX, screenY);
                    }
                }
            // Once one entity is drawn, every later entity is drawn too, so entities keep their
            // overlap order over anything just redrawn.
            boolean drawRest = false;
            // When the view equals the cached one, the cached image already holds the entities.
            if (GameCanvas.cachedViewX != this.viewX || GameCanvas.cachedViewY != this.viewY || GameCanvas.cachedStage != this.stageIndex) {
                byte n;
                for (n = 0; n < this.entityCount; n++) {
                    if (this.entityState[n] <= 0)
                        continue;
                    short screenX = (short) (baseX + (this.entityX[n] - this.viewX << 4) - (this.entityY[n] - this.viewY << 4));
                    short screenY = (short) (baseY + (this.entityX[n] - this.viewX << 3) + (this.entityY[n] - this.viewY << 3));
                    // As with the tiles, each clause matters only when the view changed that way,
                    // and it then asks isOutside about the screen box for that direction.
                    if (drawRest || (GameCanvas.cachedViewX <= this.viewX || !sprites.isOutside(this.entitySprite[n], screenX, screenY, 16, 8, 127, 127)) && (
                            GameCanvas.cachedViewY >= this.viewY || !sprites.isOutside(this.entitySprite[n], screenX, screenY, 16, 0, 127, 111)) && (
                            GameCanvas.cachedViewX >= this.viewX || !sprites.isOutside(this.entitySprite[n], screenX, screenY, 0, 0, 96, 111)) && (
                            GameCanvas.cachedViewY <= this.viewY || !sprites.isOutside(this.entitySprite[n], screenX, screenY, 0, 8, 96, 127))) {
                        sprites.drawFrameAt(g, this.entitySprite[n], screenX, screenY);
                        drawRest = true;
                    }
                }
            }
        } else {
            // Without a usable snapshot the whole map is drawn, tiles first, so every entity lands
            // on top.
            for (byte i = 0; i < this.height; i++) {
                for (byte j = 0; j < this.width; j++)
                    if ((this.tiles[i][j] & 0x7) != 7)
                        sprites.drawFrameAt(g, this.tiles[i][j] & 0x7,
                                baseX + (i - this.viewX << 4) - (j - this.viewY << 4),
                                baseY + (i - this.viewX << 3) + (j -
                                        this.viewY << 3));
            }
            for (byte n = 0; n < this.entityCount; n++) {
                if (this.entityState[n] > 0)
                    sprites.drawFrameAt(g, this.entitySprite[n],
                            baseX + (this.entityX[n] - this.viewX << 4) - (this.entityY[n] - this.viewY << 4),
                            baseY + (this.entityX[n] - this.viewX << 3) + (this.entityY[n] - this.viewY << 3));
            }
        }
        // The screen is captured only when standing still and the view has changed. Capture
        // happens before the player is drawn, so the cache holds the map and entities but no
        // player.
        if (standing && (GameCanvas.cachedViewX != this.viewX ||
                 GameCanvas.cachedViewY != this.viewY ||
                 GameCanvas.cachedStage != this.stageIndex)) {
            GameCanvas.cachedStage = this.stageIndex;
            GameCanvas.cachedViewX = this.viewX;
            GameCanvas.cachedViewY = this.viewY;
            // The buffer is allocated once, sized to the screen at the first capture, and reused
            // after that.
            if (pixelBuffer == null)
                pixelBuffer = new short[GameCanvas.screenWidth * GameCanvas.screenHeight];
            dg.getPixels(pixelBuffer, 0, GameCanvas.screenWidth, 0, 0,
                    GameCanvas.screenWidth, GameCanvas.screenHeight, DirectGraphics.TYPE_USHORT_444_RGB);
        }
        // A dir of 8 or above, or a player tile off the grid, draws neither the player nor any
        // front entities.
        if (cx >= 0 && cy >= 0 && cx < this.height && cy < this.width && dir < 8) {
            // The player is projected from the fixed origin (49, 48) rather than from baseX and
            // baseY.
            GameCanvas.uiSprites.drawFrameAt(g, dir, 49 + (cx - this.viewX << 4) - (cy - this.viewY << 4), 48 + (cx - this.viewX << 3) + (cy - this.viewY << 3));
            // redraw entities that overlap the player sprite in front of it
            g.setClip(53, 31, 22, 30);
            // Entities at or beyond the player's current or previous tile in both coordinates stand
            // in front of it. Those overlapping the player box are drawn again inside the clip,
            // while entities on either of those two tiles are skipped.
            for (byte n = 0; n < this.entityCount; n++) {
                // The box passed to isInside is the clip rectangle, 53 to 74 by 31 to 60, moved by
                // the player's offset from the view, the same offset used to draw the player.
                if (this.entityState[n] > 0 && (cx <= this.entityX[n] && cy <= this.entityY[n] || GameCanvas.lastX <= this.entityX[n] && GameCanvas.lastY <= this.entityY[n]) && (cx != this.entityX[n] || cy != this.entityY[n]) && (GameCanvas.lastX != this.entityX[n] || GameCanvas.lastY != this.entityY[n]) && sprites.isInside(this.entitySprite[n], baseX + (this.entityX[n] - this.viewX << 4) - (this.entityY[n] - this.viewY << 4), baseY + (this.entityX[n] - this.viewX << 3) + (this.entityY[n] - this.viewY << 3), 53 + (cx - this.viewX << 4) - (cy - this.viewY << 4), 31 + (cx - this.viewX << 3) + (cy - this.viewY << 3), 74 + (cx - this.viewX << 4) - (cy - this.viewY << 4), 60 + (cx - this.viewX << 3) + (cy - this.viewY << 3)))
                    sprites.drawFrameAt(g, this.entitySprite[n], baseX + (this.entityX[n] - this.viewX << 4) - (this.entityY[n] - this.viewY << 4), baseY + (this.entityX[n] - this.viewX << 3) + (this.entityY[n] - this.viewY << 3));
            }
            // The clip is restored to the full screen so later drawing is not confined to the
            // player box.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * An eventIndex of -1 means no event is running. A step whose action has kind 8 fills
     * the whole screen, so the map is not drawn under it.
     */
    public void drawEvent(Graphics g, int dir, int cx, int cy) {
        // While an event runs, stepIndex must index that event's action list, and the action's
        // kind decides whether the map is drawn first.
        if (GameCanvas.eventIndex == -1 || this.actionKinds[this.eventActions[GameCanvas.eventIndex][GameCanvas.stepIndex]] != 8)
            drawView(g, dir, cx, cy);
        if (GameCanvas.eventIndex == -1)
            return;
        byte actionIdx = this.eventActions[GameCanvas.eventIndex][GameCanvas.stepIndex];
        switch (this.actionKinds[actionIdx]) {
            case 6:
                byte top = 90;
                // The text index comes from actionValues, which holds entries only for the first
                // actionValueCount actions.
                byte index = this.actionValues[actionIdx];
                // textEnd is inclusive, hence the +1.
                String message = this.text.substring(this.textStart[index], this.textEnd[index] + 1);
                if (this.actionArgs[actionIdx] == 1)
                    message = (new StringBuffer(message)).insert(0, "雷特：").toString();
                if (this.actionArgs[actionIdx] == 2)
                    message = (new StringBuffer(message)).insert(0, "依麗娜：").toString();
                GameCanvas.drawPanel(g, 1, 1 + top, GameCanvas.screenWidth - 2, GameCanvas.screenHeight + top - 92, false);
                // subIndex picks a 16-char page shown as two 8-char lines, so a 20-char message
                // shows chars 16 to 19 on page 1 as one line. subIndex must keep the offset within
                // the message length or substring throws.
                int offset = GameCanvas.subIndex * 16;
                String page = message.substring(offset, (offset + 16 < message.length()) ? (offset + 16) : message.length());
                g.setColor(0);
                if (page.length() <= 8) {
                    g.drawString(page, 16, 6 + top, 20);
                } else {
                    g.drawString(page.substring(0, 8), 16, 6 + top, 20);
                    g.drawString(page.substring(8, page.length()), 16, 20 + top, 20);
                }
                if (GameCanvas.subIndex == 0) {
                    g.setColor(0x5075FF);
                    // Redraws the label, up to and including the first full-width colon, in blue
                    // over the black text; with no colon indexOf gives -1, and the empty substring
                    // draws nothing.
                    g.drawString(page.substring(0, page.indexOf("：") + 1), 16, 6 + top, 20);
                }
                return;
            case 8:
                // Unlike kind 6, this kind and kind 7 take the string index from actionArgs.
                index = this.actionArgs[actionIdx];
                message = this.text.substring(this.textStart[index], this.textEnd[index] + 1);
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0xFFFFFF);
                if (message.length() <= 8) {
                    // Anchor 65 is HCENTER|BASELINE, which centres short text on the screen's
                    // middle point.
                    g.drawString(message, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 65);
                } else {
                    String[] lines = GameCanvas.wrapText(message, 108, GameCanvas.font, '\n');
                    for (int i = 0; i < lines.length; i++)
                        g.drawString(lines[i], 10, i * 18 + 60, 20);
                }
                return;
            case 7:
                index = this.actionArgs[actionIdx];
                message = this.text.substring(this.textStart[index], this.textEnd[index] + 1);
                GameCanvas.drawMessageBox(g, message);
                return;
        }
    }
}

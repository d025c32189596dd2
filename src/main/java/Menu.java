/*
 * Keeps one static horizontal menu: init sets items and resets the selection, draw paints a panel
 * with each item as text (style 0) or as an icon with only the selected item as text, and move
 * shifts the selection.
 */
import javax.microedition.lcdui.Graphics;

public class Menu {

	private static String items[];
	private static int icons[];
	public static int selected;
	private static int style;
	private static int itemWidth;

	/**
	 * itemWidth is the per-item spacing. The selection resets to the first item.
	 */
	public static void init(int style, String[] items, int[] icons, int itemWidth) {
		Menu.style = style;
		Menu.items = items;
		Menu.icons = icons;
		selected = 0;
		Menu.itemWidth = itemWidth;
	}

	public static void draw(Graphics g) {

		GameCanvas.drawPanel(g, 0, 0, 127, 127, false);
		g.setColor(0xfbb113);
		g.drawLine(1, 21, 126, 21);
		for (int i = 0; i < items.length; i++)
			if (style == 0) {
				int y = 6, color = 0x66686d;
				if (selected == i) {
					y = 4;
					color = 0x5075ff;
				}
				g.setColor(color);
				// Style 0 places item i at 6+i*(itemWidth+5), so with itemWidth 30 item 2 starts
				// at x 76; the selected item sits 2 px higher.
				g.drawString(items[i], 6+i*(itemWidth+5), y, 20);
			}
			else if (selected == i)
				g.drawString(items[i], 17+i*(itemWidth), 6, 20);
			else
				GameCanvas.uiSprites.drawFrameAt(g, icons[i], 16 + i*(itemWidth), 5);

	}

	/**
	 * Key code -3 steps back and -4 forward; at either end the index stays put and false is
	 * returned, so true means the selection changed.
	 */
	public static boolean move(int keyCode) {
		if (keyCode == -3 && selected > 0) {
			selected--;
			return true;
		}
		if (keyCode == -4 && selected < items.length-1) {
			selected++;
			return true;
		}
		return false;
	}

}

// Stand-in for Birosoft's Liquid look and feel (com.birosoft.liquid), a plain one on Swing's Metal look and feel.
package com.birosoft.liquid;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIDefaults;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

/**
 * The "Liquid" choice among the look and feels: Metal, with table grid lines shown or hidden
 * as set by {@link #setShowTableGrids(boolean)}.
 */
public class LiquidLookAndFeel extends MetalLookAndFeel {

	private static final long serialVersionUID = 1L;

	private static boolean showTableGrids = false;

	/**
	 * Sets whether tables created or updated under this look and feel draw grid lines.
	 */
	public static void setShowTableGrids(boolean show) {
		showTableGrids = show;
	}

	@Override
	public String getName() {
		return "Liquid";
	}

	@Override
	public String getID() {
		return "Liquid";
	}

	@Override
	public String getDescription() {
		return "Liquid (Metal-Ersatz)";
	}

	/**
	 * Uses Metal's own colours, not the theme another Metal-based look and feel (NimROD) left set.
	 */
	@Override
	public UIDefaults getDefaults() {
		setCurrentTheme(new OceanTheme());
		return super.getDefaults();
	}

	@Override
	protected void initClassDefaults(UIDefaults table) {
		super.initClassDefaults(table);
		table.put("TableUI", GridTableUI.class.getName());
	}

	/**
	 * Table delegate that applies the grid setting.
	 */
	public static class GridTableUI extends BasicTableUI {

		public static ComponentUI createUI(JComponent c) {
			return new GridTableUI();
		}

		@Override
		public void installUI(JComponent c) {
			super.installUI(c);
			((JTable) c).setShowGrid(showTableGrids);
		}
	}
}

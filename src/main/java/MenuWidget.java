/**
 * Menus shown as TextView lists. A menu is {item ids, {shown mask, enabled mask, label mode,
 * selected item}, labels, null, null, title ids}; the selected item indexes the item ids.
 */
public final class MenuWidget {
	/**
	 * op 0 builds a menu from args {ids, state, title ids} and shows it; op 1 sets the bounds
	 * args[0] = {x, y, width, height, anchor}; op 2 paints (the list itself is painted by TextView);
	 * op 3 copies the selected row back into the menu's selected item.
	 */
	public static Object[] invoke(int id, int op, Object[] args, Object[] menu) {
		switch(op) {
			case 0: {
				int[] state = (int[])args[1];
				// The labels (menu[2]) come from the callback's op 0.
				menu = new Object[] { args[0], state, Game.menuCallback(id, 0, args), null, null, args[2] };
				String[] titles = (String[])Game.menuCallback(id, 1, menu);
				TextView.showList((String[])menu[2], state[0], titles == null ? null : titles[0],
						titles == null ? null : titles[1]);
				for(int row = 0; row < TextView.itemIndices.length; ++row) {
					// Selects the row showing the saved item; if none shows it, showList's
					// selection stays.
					if(TextView.itemIndices[row] == state[3]) {
						TextView.selectItem(row);
					}
				}
				// Syncs the menu's selected item with the row actually shown.
				return invoke(id, 3, null, menu);
			}
			case 1: {
				int[] bounds = (int[])args[0];
				TextView.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4]);
				return menu;
			}
			case 3:
				// Only in list mode (1), and only when there are rows to read from.
				if(TextView.mode == 1 && TextView.itemIndices.length > 0) {
					((int[])menu[1])[3] = TextView.itemIndices[TextView.selectedIndex];
				}
				return menu;
			default:
				return menu;
		}
	}
}

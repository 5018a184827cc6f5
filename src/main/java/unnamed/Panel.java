/*
 * Holds a tree of menu entries: MenuCommand buttons and nested Panel submenus in an ObjectList,
 * laid out as a column stacked upward from an anchor point. Keys, pointer presses and index-key
 * activation are routed through the tree. A key is handled by whichever panel has childFocused
 * set; every other panel forwards it to its Panel children. Focus moves down through openChild and
 * back up through the parent link menu. Commands reach the handler, which openChild copies into
 * each submenu it opens; selectIndex must run before openChild because openChild writes back at
 * selectedIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Panel extends MenuItem {
	/**
	 * Elements are expected to be MenuCommand or Panel. Any other MenuItem is painted but ignored
	 * by layout, keys and hit tests.
	 */
	private ObjectList children = new ObjectList();
	/**
	 * Position of the highlighted child. Up and Down wrap it around in handleKey.
	 */
	private int selectedIndex;
	/**
	 * When false, the children are neither painted nor hit-tested.
	 */
	public boolean expanded;
	/**
	 * When true, this panel consumes arrow and fire keys itself instead of forwarding them.
	 */
	public boolean childFocused;
	/**
	 * Anchor of the column: its bottom-right corner under flags 2 and its bottom-left corner under
	 * flags 4.
	 */
	private int posX;
	private int posY;

	/**
	 * handleButton calls this directly, so it must be set on the root before any command fires.
	 */
	public Listener handler;

	public Panel(String text) {
		// Defaults to flags 2, the leftward layout.
		this(text, 2);
	}

	public Panel(String text, int flags) {
		super(text);
		this.selectedIndex = 0;
		// Selects the layout in layoutChildren. addChild copies it to every child, so nested
		// submenus open in the same direction.
		this.flags = flags;
	}

	/**
	 * Stores the anchor without relaying out. The new anchor takes effect on the next addChild or
	 * setPositionAndLayout.
	 */
	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public final void setPositionAndLayout(int x, int y) {
		this.posX = x;
		this.posY = y;
		layoutChildren();
	}

	public final void addChild(MenuItem button) {

		// The third child added without a prefix gets "3" and index '0'+3 = 51, so
		// activateById(51) matches it. A tenth child gets index 58, which is not a digit
		// character.
		if (button.prefix == null || button.prefix.equals("")) {
			// auto-prefix
			int idx = children.size + 1;
			button.setPrefix(String.valueOf(idx));
			button.index = '0' + idx;
		}

		button.flags = this.flags;
		children.add(button);
		// The column width is the widest child's, so every add recomputes all bounds.
		layoutChildren();
	}

	private void layoutChildren() {
		int i, width, height;
		int count;

		// Flags 1, and any value other than 2 or 4, leave the children's bounds untouched.
		switch (flags) {
			case 2:
				// stack the children upwards from the anchor, to its left
				count = children.size;
				// calculate maximum width, uniform height
				width = height = 0;
				// Height ends as the last child's preferred height, and every row uses it; width
				// is the maximum over all children.
				for (i = 0; i < count; ++i) {
					height = ((MenuItem)children.get(i)).getPreferredHeight();
					if (width < ((MenuItem)children.get(i)).getPreferredWidth())
						width = ((MenuItem)children.get(i)).getPreferredWidth();
				}
				// layout the children inversed
				for (i = count - 1; i >= 0; --i) {

					if (children.get(i) instanceof MenuCommand) {
						MenuCommand button = (MenuCommand)children.get(i);
						// With count 3, height 10 and posY 100, child 2 gets top 90, child 1 gets
						// 80 and child 0 gets 70, so index 0 sits at the top.
						button.setBounds(posX - width, posY - (count-i)*height, width, height);
						children.set(i, button);
					}

					if (children.get(i) instanceof Panel) {
						Panel child = (Panel)children.get(i);
						child.setBounds(posX - width, posY - (count-i)*height, width, height);
						// The submenu's anchor is the bottom-left corner of its own row, so its
						// column rises to the left of this column. The call recurses through
						// deeper panels.
						child.setPositionAndLayout(posX - width, child.top + child.height);
						// keyLeft and keySoftRight use this back link to hand focus to the parent.
						child.menu = this;
						children.set(i, child);
					}

				}
				break;

			case 4:
				// stack the children upwards from the anchor, to its right
				count = children.size;
				// calculate maximum width, uniform height
				width = height = 0;
				for (i = 0; i < count; ++i) {
					height = ((MenuItem)children.get(i)).getPreferredHeight();
					if (width < ((MenuItem)children.get(i)).getPreferredWidth())
						width = ((MenuItem)children.get(i)).getPreferredWidth();
				}
				// layout the children inversed
				for (i = count - 1; i >= 0; --i) {

					if (children.get(i) instanceof MenuCommand) {
						MenuCommand button = (MenuCommand)children.get(i);
						button.setBounds(posX, posY - (count-i)*height, width, height); // differs from case 2
						children.set(i, button);
					}

					if (children.get(i) instanceof Panel) {
						Panel child = (Panel)children.get(i);
						child.setBounds(posX, posY - (count-i)*height, width, height); // differs from case 2
						// The anchor moves to the right edge of this column, so the submenu opens
						// to the right.
						child.setPositionAndLayout(posX + width, child.top + child.height); // differs from case 2
						child.menu = this;
						children.set(i, child);
					}

				}
				break;

			case 1:
 				break;
		}

	}

	private int childCount() {
		return children.size;
	}

	private void openChild(Panel child) {
		// Only children whose focused flag is set open; setEnabledAt and setEnabledByPath toggle
		// that flag.
		if (child.focused) {
			child.setExpanded(true);
			child.handler = this.handler;
			// The child is written back at selectedIndex, so callers must call selectIndex on its
			// position first, as every caller here does.
			children.set(selectedIndex, child);
	    	// With this flag cleared, handleKey forwards later keys down to the opened child.
	    	this.childFocused = false;
		}
	}

	private void handleButton(MenuCommand button) {
		// Commands whose focused flag is cleared are ignored.
		if (button.focused) {
			this.handler.handle(button);
		}
	}

	public final void handleKey(int keyCode) {
		Object child;
		Panel submenu = null;

		if (childFocused) {
			if (keyCode == KeyCanvas.keyUp) {
			    // With 4 children, Up from 0 wraps to 3 and Down from 3 wraps to 0.
			    selectedIndex--;
			    if (selectedIndex < 0)
			    	selectedIndex = childCount() - 1;
				selectIndex(selectedIndex);
			} else if (keyCode == KeyCanvas.keyDown) {
			    selectedIndex++;
			    if (selectedIndex > childCount() - 1)
			    	selectedIndex = 0;
				selectIndex(selectedIndex);
			} else if (keyCode == KeyCanvas.keyLeft) {
			    // Collapses this panel and returns focus to the parent. A panel with no parent
			    // only collapses.
			    setExpanded(false);
			    if (menu != null)
			    	menu.childFocused = true;
			} else if (keyCode == KeyCanvas.keyRight) {
			    child = children.get(selectedIndex);
			    if (child instanceof Panel) {
			    	submenu = (Panel)child;
			    	selectIndex(selectedIndex);
			    	openChild(submenu);
			    }
			} else if (keyCode == KeyCanvas.keyFire) {
			    child = children.get(selectedIndex);
			    if (child instanceof MenuCommand) {
			    	MenuCommand button = (MenuCommand)child;
			    	selectIndex(selectedIndex);
			    	handleButton(button);
			    } else if (child instanceof Panel) {
			    	submenu = (Panel)child;
			    	selectIndex(selectedIndex);
			    	openChild(submenu);
			    }
			} else if (keyCode == KeyCanvas.keySoftLeft) {
				// soft left is ignored here
			}
			else if (keyCode == KeyCanvas.keySoftRight) {
			    setExpanded(false);
			    if (menu != null)
			    	menu.childFocused = true;
			}
		} else {
			// pass the key on to the sub-panels, topmost first
			for (int i = childCount() - 1; i >= 0; --i) {
				if (children.get(i) instanceof Panel) {
					submenu = (Panel)children.get(i);
					submenu.handleKey(keyCode);
				}
			}
		}
	}

	/**
	 * A point counts as a hit only when it lies strictly inside a child's bounds, so edges do not
	 * count. An expanded child that is missed is remembered in j, and only the last such child is
	 * searched recursively if no direct child was hit.
	 */
	public final boolean hitTest(int xPixel, int yPixel) {
		boolean hit = false;

		if (this.expanded) { // only expanded widgets receive collision tests
			int j = -1;

			for (int i = 0; i < children.size; ++i) {
				if (children.get(i) instanceof Panel) {
					Panel child = (Panel)children.get(i);
					if (child.expanded) {
						if (((child.left < xPixel) && (xPixel < (child.left + child.width))) && ((child.top < yPixel) && (yPixel < (child.top + child.height)))) {
							hit = true;
						} else
							j = i;
					} else if (((child.left < xPixel) && (xPixel < (child.left + child.width))) && ((child.top < yPixel) && (yPixel < (child.top + child.height)))) {
						hit = true;
					}
				}

				if (children.get(i) instanceof MenuCommand) {
					MenuCommand button = (MenuCommand)children.get(i);
					if (((button.left < xPixel) && (xPixel < (button.left + button.width))) && ((button.top < yPixel) && (yPixel < (button.top + button.height)))) {
						hit = true;
					}
				}
			}

			// descend also into that child that was so far skipped
			if (j >= 0 && !hit) {
				if (children.get(j) instanceof Panel) {
					Panel child = (Panel)children.get(j);
					if (child.expanded)
						hit = child.hitTest(xPixel, yPixel);
				}
			}
		}

		return hit;
	}

	/**
	 * A tap on an expanded submenu's row collapses it. A tap on a collapsed submenu's row selects
	 * and opens it, and a tap on a command activates it. If none of these apply, the press
	 * descends into the last expanded child.
	 */
	public final void pressAt(int xPixel, int yPixel) {
		Panel child;

		if (this.expanded) {

			int j = -1;
			for (int i = 0; i < children.size; ++i) {
				if (children.get(i) instanceof Panel) {
					child = (Panel)children.get(i);
					if (child.expanded) {
						if (((child.left < xPixel) && (xPixel < (child.left + child.width))) && ((child.top < yPixel) && (yPixel < (child.top + child.height)))) {
							child.setExpanded(false);
							children.set(i, child);
							return;
						} else {
							// remember the expanded child for a later descent
							j = i;
						}
					} else if (((child.left < xPixel) && (xPixel < (child.left + child.width)))) {
						if ((child.top < yPixel) && (yPixel < (child.top + child.height))) {
							selectIndex(i);
							openChild(child);
							return;
						}
					}
				}

				if (children.get(i) instanceof MenuCommand) {
					MenuCommand button = (MenuCommand)children.get(i);
					if (((button.left < xPixel) && (xPixel < (button.left + button.width))) && ((button.top < yPixel) && (yPixel < (button.top + button.height)))) {
						selectIndex(i);
						handleButton(button);
						return;
					}
				}
			}

			// descend also into that child that was so far skipped
			if (j >= 0) {
				if (children.get(j) instanceof Panel) {
					child = (Panel)children.get(j);
					child.pressAt(xPixel, yPixel);
				}
			}
		}
	}

	// activates the child whose index key matches id
	public final void activateById(int id) {

		// The loops do not stop at the first match, so children sharing an index are all
		// activated.
		if (this.hasMenu()) {

			if (childFocused) {
				for (int i = 0; i < children.size; i++) {

					if (children.get(i) instanceof Panel) {
					Panel child = (Panel)children.get(i);
					if (child.index == id) {
						// setExpanded resets the selection to 0 and sets childFocused. selectIndex
						// then moves the selection to the match, and openChild passes focus to it.
						setExpanded(true);
						selectIndex(i);
						openChild(child);
					}
					}

					if (children.get(i) instanceof MenuCommand) {
					MenuCommand child = (MenuCommand)children.get(i);
					if (child.index == id) {
						selectIndex(i);
						handleButton(child);
					}
					}

				}

			} else { // not child focused

				for (int i = 0; i < children.size; i++) {
					if (children.get(i) instanceof Panel) {
					Panel child = (Panel)children.get(i);
					if (child.index == id) {
						child.activateById(id);
					}
					}
				}

			}

		} else {

			// If any submenu is open, the id is passed to it, and this panel's own children are
			// matched only when none is open.
			if (expanded) {
				boolean findBelow = false;

				for (int i = 0; i < children.size; i++) {
					if (children.get(i) instanceof Panel) {
					Panel child = (Panel)children.get(i);
					if (child.expanded) {
						findBelow = true;
						child.activateById(id);
					}
					}
				}

				if (!findBelow) {
					for (int i = 0; i < children.size; i++) {
						if (children.get(i) instanceof Panel) {
   						Panel child = (Panel)children.get(i);
   						if (child.index == id) {
   							setExpanded(true);
   							selectIndex(i);
   							openChild(child);
   						}
						}

						if (children.get(i) instanceof MenuCommand) {
						MenuCommand child = (MenuCommand)children.get(i);
						if (child.index == id) {
							selectIndex(i);
							handleButton(child);
						}
						}
					}
				}
			} // expanded

			else { // not expanded

				for (int i = 0; i < children.size; i++) {
					if (children.get(i) instanceof Panel) {
					Panel child = (Panel)children.get(i);
					if (child.index == id) {
						setExpanded(true);
						selectIndex(i);
						openChild(child);
					}
					}

					if (children.get(i) instanceof MenuCommand) {
					MenuCommand child = (MenuCommand)children.get(i);
					if (child.index == id) {
						selectIndex(i);
						handleButton(child);
					}
					}

				}
			} // not expanded

		}

	}

	public void paint(Graphics g) {
		// Children are painted after the panel itself, so they draw over it.
		super.paint(g);

		if (expanded) {
			for (int i = 0; i < children.size; i++) {
					MenuItem child = (MenuItem)children.get(i);
					child.paint(g);
			}

		}
	}

	// enable/ disable
	public final void setEnabledByPath(int depth, int[] path, boolean enable) {
		Panel window = null;
		MenuItem item = null;

		// Path {1,0} with depth 2 takes child 1, which must be a Panel, and sets focused on its
		// child 0. Nothing happens unless depth equals path.length.
		if (depth == path.length) {
			window = this;
			for (int i = 0; i < depth; i++) {
				if (i == depth - 1) {
					item = (MenuItem)window.children.get(path[i]);
					item.focused = enable;
				} else
					window = (Panel)window.children.get(path[i]);
			}
		}

	}

	// enable/ disable
	public final void setEnabledAt(int index, int offset, boolean flag) {
		MenuItem button;

			// Only index 1 acts, setting focused on the direct child at offset; every other index
			// is ignored.
			switch (index) {
			case 1:
				button = (MenuItem)children.get(offset);
				button.focused = flag;
				break;
			default:
				break;
			}
	}

	private void selectIndex(int index) {
		// Out-of-range indices are ignored, which includes every index when there are no children.
		if (index < 0 || index > childCount() - 1)
			return;

		selectedIndex = index;

		for (int i = 0; i < childCount(); i++) {
			if (children.get(i) instanceof Panel) {
				Panel child = (Panel)children.get(i);

				if (i == index)
					child.selected = true;
				else {
					child.selected = false;

					// Panel only
					child.childFocused = false;
					// Panels that are not selected are collapsed by a direct field write rather
					// than setExpanded, so the visible flags of their own children stay as they
					// were.
					child.expanded = false;
				}

				children.set(i, child);
			}

			if (children.get(i) instanceof MenuCommand) {
				MenuCommand button = (MenuCommand)children.get(i);

				if (i == index)
					button.selected = true;
				else
					button.selected = false;

				children.set(i, button);
			}

		}
	}

	// expand/ collapse
	public final void setExpanded(boolean flag) {
		expanded = flag;

		// Each expand or collapse resets the selection to the first child and collapses the other
		// submenus.
		selectIndex(0);

		childFocused = flag;

		// show or hide the children
		for (int i = children.size - 1; i >= 0; --i) {

				if (children.get(i) instanceof MenuCommand) {
					MenuCommand button = (MenuCommand)children.get(i);
					button.visible = flag;
					children.set(i, button);
				}

				if (children.get(i) instanceof Panel) {
						Panel child = (Panel)children.get(i);
						child.visible = flag;
						// Only submenus that are already expanded recurse, so collapsing closes
						// every open descendant while expanding opens no collapsed one.
						if (child.expanded)
							child.setExpanded(flag);
						children.set(i, child);
				}

		}

	}

}

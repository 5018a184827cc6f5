/*
 * Shows a paged list of saved book records loaded from RmsStorage, one record per row, with a
 * drop-down menu, a page indicator and popup dialogs. The constructor computes row geometry first
 * because rowCount feeds the page counts, the menu position and all scrolling. Navigation state
 * sits in shared fields (entries, topEntryIndex, selectedIndex, currentPage, totalPages):
 * keyPressed, pointerPressed, turnPage, scrollToIndex and the menu handler update them, and paint
 * reads them. Dialogs run on their own threads and block on waitForResult. While popupDialog is
 * non-null, paint draws the dialog on top and all input goes to it. Opening a record starts a
 * thread that makes a BookScreen or BookReader current on the Display.
 */
package unnamed;

import com.galratix.reader.RBRMidlet;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class BookshelfCanvas extends KeyCanvas {
	
	/**
	 * Display on which every screen opened from here is made current, including the new
	 * BookshelfCanvas built for the file browser.
	 */
	private Display canvasDisplay;
	
	/**
	 * Records shown on the list. Loads, type filters and sorts replace this reference rather than
	 * editing it, so no code should keep a reference to an earlier list.
	 */
	private ObjectList entries = new ObjectList();
	/**
	 * Index in entries of the first row on the current page. scrollToIndex keeps it at
	 * (currentPage - 1) * rowCount, and turnPage steps it by rowCount.
	 */
	private int topEntryIndex = 0;
	/**
	 * Absolute index into entries, not a row number. drawEntries highlights it only when it falls
	 * inside the visible page.
	 */
	private int selectedIndex = 0;
	
	/**
	 * Number of full rows between the top and bottom bars. A value of zero makes updatePageCount
	 * treat the list as empty.
	 */
	private int rowCount = 0;
	/**
	 * One-based page number. totalPages is zero for an empty list, which drawPageIndicator shows
	 * as 0/0.
	 */
	private int currentPage = 1;
	private int totalPages = 0;
	
	private DropMenuItem menu;
	/**
	 * Non-null while a dialog thread waits for an answer. paint, keyPressed and pointerPressed all
	 * check it first, so the dialog takes the input.
	 */
	private OptionDialog popupDialog = null;
	private ObjectList secondaryList = new ObjectList();
	
	public int topBarHeight = 0;
	
	private int rowHeight = 0;
	private int dividerColor = 0xCFCFCF;
	
	private int rowTextColor = 0x000000;
	private int highlightColor = 0x8C8C8C;
	
	public int bottomBarHeight = 0;
	public int bottomTextColor = 0xFFFFFF;
	
	/**
	 * Horizontal inset in pixels for the row icons and the two footer labels.
	 */
	private int verticalPad = 3;
	
	/**
	 * Padding applied twice around the icon and twice again around the taller of icon and text;
	 * see computeLayout.
	 */
	private int lineSpacing = 3;
	
	/**
	 * Left edges of the 16-pixel tap squares that handleTap tests for page turning; arrowY is
	 * their top edge.
	 */
	private int prevArrowX = 0;
	private int nextArrowX = 0;
	private int arrowY = 0;
	
	/**
	 * Order matters here. computeLayout sets bottomBarHeight and rowCount, which buildMenu needs
	 * for the menu position and reloadEntries needs for the page count. buildMenu must run before
	 * reloadEntries, because reloadEntries ends in updateMenuState, which calls into the menu.
	 */
	public BookshelfCanvas(Display display) {
		canvasDisplay = display;
		computeLayout();
		loadSecondaryList();
		buildMenu();
		reloadEntries();
	}
	
	/**
	 * With a 16-pixel icon, spacing 3 and a 12-pixel font, the icon needs 16 + 6 = 22. The larger
	 * of 22 and 12 is 22, and adding 6 gives a 28-pixel row. A 320-pixel canvas with two 30-pixel
	 * bars then fits (320 - 60) / 28 = 9 rows.
	 */
	private void computeLayout() {
		if (ImageResources.getInstance().favHeadImage != null) {
			topBarHeight = ImageResources.getInstance().favHeadImage.getHeight();
		}
		if (ImageResources.getInstance().bottomMenuBar != null) {
			bottomBarHeight = ImageResources.getInstance().bottomMenuBar.getHeight();
		}
		
		// The xeb icon is read without a null check, so its image must be loaded before this
		// canvas is built.
		int iconHeight = ImageResources.getInstance().xebFileIcon.getHeight() + 2 * lineSpacing;
		int textHeight = AppState.defaultFont.getHeight();
		rowHeight = iconHeight > textHeight ? iconHeight : textHeight;
		rowHeight += 2 * lineSpacing;
		
		// Integer division drops any partial row left above the bottom bar.
		rowCount = (height - bottomBarHeight - topBarHeight) / rowHeight;
	}
	
	/**
	 * If loading throws, the list stays cleared and the failure is only printed.
	 */
	private void loadSecondaryList() {
		secondaryList.clear();
		try {
			secondaryList = RmsStorage.loadFileClasses();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Replaces the list with every saved record, then recomputes the page count and which menu
	 * items are enabled. The selection and page are kept unless the list comes back empty. The
	 * "all" menu branch resets the selection itself.
	 */
	public void reloadEntries() {
		entries.clear();
		try {
			entries = RmsStorage.loadFavors();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		updatePageCount();
		updateMenuState();
	}
	
	private void updatePageCount() {
		// The null check covers a load that returns null. The rowCount check keeps the divisions
		// below from dividing by zero.
		if (entries != null && entries.size > 0 && rowCount > 0) {
			int count = entries.size;
			// This is a ceiling division: 17 entries in 8 rows give 3 pages.
			if (count % rowCount == 0) {
				totalPages = count / rowCount;
			} else {
				totalPages = count / rowCount + 1;
			}
		} else {
			// An empty list has no pages and shows its first, empty one.
			totalPages = 0;
			currentPage = 1;
			topEntryIndex = 0;
		}
	}
	
	/**
	 * Builds a fresh menu tree from the current Labels texts; a language change calls it again to
	 * relabel the menu, dropping the old tree and handler. The top-level child order is file,
	 * list, sort, language, intro, help, exit. updateMenuState addresses items by position in this
	 * tree.
	 */
	private void buildMenu() {
		menu = new DropMenuItem("", 4);
		// Anchored one pixel above the bottom bar, so the opened menu lies over the list rows.
		menu.setPosition(0, height - bottomBarHeight - 1);
		
		Panel fileMenu = new Panel(Labels.menuFile);
		Panel listMenu = new Panel(Labels.menuList);
		MenuCommand searchItem = new MenuCommand(Labels.menuSearch);
		Panel sortMenu = new Panel(Labels.menuSort);
		Panel languageMenu = new Panel(Labels.menuLanguage);
		MenuCommand introItem = new MenuCommand(Labels.intro);
		MenuCommand helpItem = new MenuCommand(Labels.help);
		MenuCommand exitItem = new MenuCommand(Labels.exit);
		
		MenuCommand deleteFileItem = new MenuCommand(Labels.delete);
		MenuCommand noneItem = new MenuCommand(Labels.noneItem);
		noneItem.focused = false;
		MenuCommand openLocalItem = new MenuCommand(Labels.openLocal);
		MenuCommand deleteEntryItem = new MenuCommand(Labels.deleteEntry);
		
		MenuCommand sortTimeItem = new MenuCommand(Labels.sortByTime);
		MenuCommand sortSizeItem = new MenuCommand(Labels.sortBySize);
		
		MenuCommand closeItem = new MenuCommand(Labels.closeItem);
		MenuCommand detailItem = new MenuCommand(Labels.detailItem);
		MenuCommand fileBrowserItem = new MenuCommand(Labels.fileBrowserItem);
		MenuCommand languageZhItem = new MenuCommand(Labels.languageChinese);
		MenuCommand languageEnItem = new MenuCommand(Labels.languageEnglish);
		MenuCommand languageOtherItem = new MenuCommand(Labels.languageOther);
		MenuCommand allItem = new MenuCommand(Labels.allItem);
		MenuCommand xebItem = new MenuCommand("Xeb");
		MenuCommand txtItem = new MenuCommand("Txt");
		
		menu.addChild(fileMenu);
		menu.addChild(listMenu);
		menu.addChild(sortMenu);
		menu.addChild(languageMenu);
		menu.addChild(introItem);
		menu.addChild(helpItem);
		menu.addChild(exitItem);
		
		fileMenu.addChild(deleteFileItem);
		fileMenu.addChild(openLocalItem);
		fileMenu.addChild(deleteEntryItem);
		sortMenu.addChild(sortTimeItem);
		sortMenu.addChild(sortSizeItem);
		languageMenu.addChild(languageZhItem);
		languageMenu.addChild(languageEnItem);
		listMenu.addChild(allItem);
		listMenu.addChild(xebItem);
		listMenu.addChild(txtItem);
		
		// The chosen command is matched by object identity against the items created above, which
		// is why this handler is rebuilt along with the menu. Each branch collapses the menu and
		// repaints before acting, so the menu is gone before any dialog or new screen appears.
		menu.handler = new Listener() {
			private final MenuCommand closeTarget = closeItem;
			private final MenuCommand searchTarget = searchItem;
			private final MenuCommand introTarget = introItem;
			private final MenuCommand helpTarget = helpItem;
			private final MenuCommand detailTarget = detailItem;
			private final MenuCommand exitTarget = exitItem;
			private final MenuCommand deleteTarget = deleteFileItem;
			private final MenuCommand noneTarget = noneItem;
			private final MenuCommand openLocalTarget = openLocalItem;
			private final MenuCommand deleteEntryTarget = deleteEntryItem;
			private final MenuCommand sortTimeTarget = sortTimeItem;
			private final MenuCommand sortSizeTarget = sortSizeItem;
			private final MenuCommand fileBrowserTarget = fileBrowserItem;
			private final MenuCommand langZhTarget = languageZhItem;
			private final MenuCommand langEnTarget = languageEnItem;
			private final MenuCommand langOtherTarget = languageOtherItem;
			private final MenuCommand allTarget = allItem;
			private final MenuCommand xebTarget = xebItem;
			private final MenuCommand txtTarget = txtItem;
			
			public void handle(MenuCommand selected) {
				if (selected == closeTarget) {
					menu.setExpanded(false);
					repaint();
				} else if (selected == searchTarget) {
					menu.setExpanded(false);
					repaint();
					promptSearch();
				} else if (selected == introTarget) {
					menu.setExpanded(false);
					repaint();
					showIntro();
				} else if (selected == helpTarget) {
					menu.setExpanded(false);
					repaint();
					showHelp();
				} else if (selected == detailTarget) {
					menu.setExpanded(false);
					repaint();
					RBRMidlet.logForm.returnTo = BookshelfCanvas.this;
					RBRMidlet.logForm.show();
				} else if (selected == exitTarget) {
					menu.setExpanded(false);
					repaint();
					confirmExit();
				} else if (selected == deleteTarget) {
					menu.setExpanded(false);
					repaint();
					deleteSelected();
					repaint();
				} else if (selected == noneTarget) {
					menu.setExpanded(false);
					repaint();
				} else if (selected == openLocalTarget) {
					menu.setExpanded(false);
					repaint();
					openLocalBrowser();
					repaint();
				} else if (selected == deleteEntryTarget) {
					menu.setExpanded(false);
					repaint();
					deleteEntry();
					repaint();
				} else if (selected == sortTimeTarget) {
					menu.setExpanded(false);
					repaint();
					sortEntries("time");
					repaint();
				} else if (selected == sortSizeTarget) {
					menu.setExpanded(false);
					repaint();
					sortEntries("fileSize");
					repaint();
				} else if (selected == fileBrowserTarget) {
					menu.setExpanded(false);
					repaint();
					// Hands the browser a newly built BookshelfCanvas rather than this one, so it
					// is given a list freshly loaded from storage.
					FileBrowser browser = new FileBrowser(new BookshelfCanvas(canvasDisplay), canvasDisplay, true);
					canvasDisplay.setCurrent(browser);
				} else if (selected == langZhTarget) {
					menu.setExpanded(false);
					repaint();
					// The config value picks the label set. The menu is then rebuilt so its texts
					// follow, and updateMenuState reapplies the enabled flags to the new items.
					AppState.config.language = 1;
					Labels.loadLanguage(AppState.config);
					buildMenu();
					updateMenuState();
					ImageResources.getInstance().loadFavHead(1);
					repaint();
				} else if (selected == langEnTarget) {
					menu.setExpanded(false);
					repaint();
					AppState.config.language = 2;
					Labels.loadLanguage(AppState.config);
					buildMenu();
					updateMenuState();
					ImageResources.getInstance().loadFavHead(2);
					repaint();
				} else if (selected == langOtherTarget) {
					menu.setExpanded(false);
					repaint();
					AppState.config.language = 3;
					Labels.loadLanguage(AppState.config);
					buildMenu();
					updateMenuState();
					ImageResources.getInstance().loadFavHead(1);
					repaint();
				} else if (selected == allTarget) {
					menu.setExpanded(false);
					repaint();
					// Reloading clears any search or type filter, and the selection returns to the
					// first record.
					reloadEntries();
					selectedIndex = 0;
					scrollToIndex(selectedIndex);
					repaint();
				} else if (selected == xebTarget) {
					menu.setExpanded(false);
					repaint();
					// Type filters replace the list with saved records of one type code, 2 or 3,
					// the same codes openEntry and drawEntries test. scrollToIndex then recomputes
					// totalPages for the new list.
					entries.clear();
					try {
						entries = RmsStorage.loadFavorsByType(2);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					selectedIndex = 0;
					scrollToIndex(selectedIndex);
					repaint();
				} else if (selected == txtTarget) {
					menu.setExpanded(false);
					repaint();
					entries.clear();
					try {
						entries = RmsStorage.loadFavorsByType(3);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					selectedIndex = 0;
					scrollToIndex(selectedIndex);
					repaint();
				}
			}
		};
	}
	
	/**
	 * Turns on or off the menu items that need a record to act on. The numeric arguments point at
	 * items by their position in the tree from buildMenu, so the addChild order there and these
	 * calls must change together.
	 */
	private void updateMenuState() {
		if (entries != null && !entries.isEmpty()) {
			menu.setEnabledAt(1, 1, true);
			menu.setEnabledAt(1, 2, true);
			menu.setEnabledByPath(2, new int[] { 0, 0 }, true);
			menu.setEnabledByPath(2, new int[] { 0, 2 }, true);
		} else {
			menu.setEnabledAt(1, 1, false);
			menu.setEnabledAt(1, 2, false);
			menu.setEnabledByPath(2, new int[] { 0, 0 }, false);
			menu.setEnabledByPath(2, new int[] { 0, 2 }, false);
		}
	}
	
	/**
	 * Intro and help open the same HelpScreen class, told apart only by the mode argument 1 or 2.
	 */
	private void showIntro() {
		HelpScreen helpScreen = new HelpScreen(canvasDisplay, this, 1);
		canvasDisplay.setCurrent(helpScreen);
	}
	
	private void showHelp() {
		HelpScreen helpScreen = new HelpScreen(canvasDisplay, this, 2);
		canvasDisplay.setCurrent(helpScreen);
	}
	
	/**
	 * Runs on a new thread because waitForResult blocks until the dialog is answered, and the
	 * answering keys arrive through keyPressed. Answering yes saves the config and quits; any
	 * other answer closes the dialog and repaints.
	 */
	private void confirmExit() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				popupDialog = new OptionDialog(Labels.prompt, Labels.exitConfirm, canvasDisplay, BookshelfCanvas.this, "11", width, height, bottomBarHeight);
				popupDialog.show();
				repaint();
				String result = popupDialog.waitForResult();
				if (result.equals("yes")) {
					popupDialog = null;
					try {
						// If saving throws, a second dialog is shown and its answer awaited before
						// the finally block runs.
						RmsStorage.saveSystemConfig(AppState.config);
					} catch (Exception ex) {
						popupDialog = new OptionDialog(Labels.prompt, Labels.retryMessage, canvasDisplay, BookshelfCanvas.this, "11", width, height, bottomBarHeight);
						popupDialog.show();
						repaint();
						result = popupDialog.waitForResult();
						if (result.equals("yes") || result.equals("no")) {
							popupDialog = null;
							return;
						}
					} finally {
						// The application quits whether or not the settings were saved
						RBRMidlet.quitAppWithoutUpdateRms();
					}
				} else {
					popupDialog = null;
					repaint();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Callers return at once. The worker thread shows the dialog, waits until it is dismissed,
	 * then clears popupDialog so input returns to the list.
	 */
	private void showMessage(final String title, final String message) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				popupDialog = new OptionDialog(title, message, canvasDisplay, BookshelfCanvas.this, "11", width, height, bottomBarHeight);
				popupDialog.show();
				repaint();
				popupDialog.waitForResult();
				popupDialog = null;
				repaint();
			}
		});
		thread.start();
	}
	
	/**
	 * The dialog uses mode "12" and is shown through a DetailScreen made current on the display.
	 * An answer of "no", compared after lowercasing, cancels. Any other answer filters the current
	 * list in place, ignoring case. An empty answer keeps every record, since indexOf of an empty
	 * string is 0.
	 */
	private void promptSearch() {
		menu.setExpanded(false);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				popupDialog = new OptionDialog("\u641C\u7D22", "\u62A5\u520A\u540D\uFF1A", canvasDisplay, BookshelfCanvas.this, "12", width, height, bottomBarHeight);
				DetailScreen detailScreen = new DetailScreen(canvasDisplay, popupDialog, BookshelfCanvas.this);
				canvasDisplay.setCurrent(detailScreen);
				popupDialog.show();
				repaint();
				String input = popupDialog.waitForResult();
				input = input.toLowerCase();
				if (input.equals("no")) {
					repaint();
					popupDialog = null;
					return;
				}
				// Keep only the entries whose title contains the search text
				for (int i = entries.size - 1; i >= 0; i--) {
					BookRecord record = (BookRecord) entries.get(i);
					String title = record.title;
					if (title.toLowerCase().indexOf(input) < 0) {
						entries.removeAt(i);
					}
				}
				// The filtered list starts on its first row, as the list filters do.
				selectedIndex = 0;
				scrollToIndex(selectedIndex);
				repaint();
				popupDialog = null;
			}
		});
		thread.start();
	}
	
	/**
	 * The record is captured before the thread starts because deleteEntry, run inside the thread,
	 * changes both selectedIndex and the list. On yes, the record leaves storage and the list
	 * first, and then its file is deleted through a JSR 75 FileConnection opened read-write.
	 */
	private void deleteSelected() {
		final BookRecord selected = (BookRecord) entries.get(selectedIndex);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					popupDialog = new OptionDialog(Labels.prompt, Labels.deleteMessage, canvasDisplay, BookshelfCanvas.this, "11", width, height, bottomBarHeight);
					popupDialog.show();
					repaint();
					String result = popupDialog.waitForResult();
					if (result.equals("yes")) {
						popupDialog = null;
						deleteEntry();
						FileConnection conn = null;
						try {
							conn = (FileConnection) Connector.open(selected.filePath, Connector.READ_WRITE);
							conn.delete();
							conn.close();
							repaint();
						} catch (IllegalModeException ex) {
							throw ex;
						} catch (Exception ex) {
							try {
								conn.close();
							} catch (Exception ex2) {
								throw ex2;
							}
						}
					} else {
						popupDialog = null;
						repaint();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * JSR 75 file access is detected through the FileConnection version system property. When the
	 * property is absent, only a message is shown and no browser opens.
	 */
	private void openLocalBrowser() {
		String version = System.getProperty("microedition.io.file.FileConnection.version");
		if (version == null) {
			showMessage("\u63D0\u793A", "\u60A8\u7684\u624B\u673A\u4E0D\u652F\u6301JSR75\u89C4\u8303\uFF0C\u65E0\u6CD5\u8BFB\u53D6\u672C\u5730\u6587\u4EF6\uFF0C\u8BF7\u67E5\u770B\u5E2E\u52A9\u6587\u4EF6\u6216\u8054\u7CFB\u5BA2\u670D\u7535\u8BDD0105550100");
			return;
		}
		FileBrowser browser = new FileBrowser(this, canvasDisplay, false);
		canvasDisplay.setCurrent(browser);
	}
	
	/**
	 * Removes the selected record from storage and from the list. If storage removal fails, the
	 * failure is printed and the record still leaves the list. An out-of-range selection,
	 * including an empty list, does nothing.
	 */
	private void deleteEntry() {
		if (selectedIndex >= 0 && selectedIndex < entries.size) {
			BookRecord record = (BookRecord) entries.get(selectedIndex);
			try {
				RmsStorage.removeFavor(record);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			entries.removeAt(selectedIndex);
			// The selection moves to the previous row, or stays on the first row when that was
			// removed.
			if (selectedIndex > 0) {
				selectedIndex--;
			}
			// scrollToIndex also recomputes the page count, so deleting the only record on the
			// last page moves to the previous page. For example, with 9 records and 8 rows,
			// deleting index 8 selects 7, giving page (7 + 8) / 8 = 1.
			scrollToIndex(selectedIndex);
			updateMenuState();
		}
	}
	
	/**
	 * Moves to the page holding index. With 8 rows, index 17 gives page (17 + 8) / 8 = 3 and top
	 * entry 16. The page count is refreshed first; for an out-of-range index, the page and top
	 * entry are left unchanged.
	 */
	private void scrollToIndex(int index) {
		updatePageCount();
		if (index < 0 || index >= entries.size) {
			return;
		}
		currentPage = (index + rowCount) / rowCount;
		topEntryIndex = (currentPage - 1) * rowCount;
	}
	
	// Insertion sort: by time newest first, by file size smallest first
	private void sortEntries(String mode) {
		ObjectList sorted = new ObjectList();
		
		int count = entries.size;
		for (int i = 0; i < count; i++) {
			Object item = entries.get(i);
			if (!(item instanceof BookRecord)) {
				continue;
			}
			BookRecord candidate = (BookRecord) item;
			if (sorted.size <= 0) {
				sorted.add(candidate);
				continue;
			}
			int inserted = sorted.size - 1;
			while (inserted >= 0) {
				BookRecord current = (BookRecord) sorted.get(inserted);
				if (mode.toLowerCase().equals("time")) {
					// A zero read date counts as never read, so the add time stands in. For
					// example, a candidate read at 500 against a record never read but added at
					// 800: 500 < 800, so the candidate goes after it, and newer times stay first.
					long time1 = candidate.modifiedReadDate;
					long time2 = current.modifiedReadDate;
					if (time1 == 0L) {
						time1 = candidate.addTime;
					}
					if (time2 == 0L) {
						time2 = current.addTime;
					}
					if (time1 < time2) {
						sorted.insert(inserted + 1, candidate);
						break;
					}
					if (inserted == 0) {
						sorted.insert(0, candidate);
					}
				} else if (mode.toLowerCase().equals("filesize")) {
					// Equal sizes are inserted after the existing record, so records of the same
					// size keep their original relative order.
					if (candidate.fileSize >= current.fileSize) {
						sorted.insert(inserted + 1, candidate);
						break;
					}
					if (inserted == 0) {
						sorted.insert(0, candidate);
					}
				} else {
					sorted.insert(inserted + 1, candidate);
					break;
				}
				inserted--;
			}
		}
		entries.clear();
		entries = sorted;
		// The old list is no longer referenced, so a collection is requested before yielding to
		// other threads.
		System.gc();
		Thread.yield();
	}
	
	/**
	 * Stamps the read time in memory, and saves the record only when it is first marked starred.
	 * Loading then happens on a worker thread. Type 3 opens as text in a BookScreen at its saved
	 * text position; type 2 opens in a BookReader with its saved state; any other type opens
	 * nothing.
	 */
	private synchronized void openEntry() {
		BookRecord record = (BookRecord) entries.get(selectedIndex);
		if (record == null) {
			return;
		}
		record.modifiedReadDate = System.currentTimeMillis();
		if (!record.starred) {
			record.starred = true;
			try {
				RmsStorage.replaceFavor(record);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		final String pathValue = record.filePath;
		final String titleValue = record.title;
		final long sizeValue = record.fileSize;
		final int charCountValue = record.charCount;
		Thread thread;
		if (record.type == 3) {
			thread = new Thread(new Runnable() {
				public void run() {
					InputStream in = null;
					String encoding = null;
					try {
						in = IoUtils.openStream(pathValue);
						// A missing stream shows an error and removes a record through
						// deleteEntry, which acts on whatever is selected when it runs.
						if (in == null) {
							showMessage(Labels.prompt, Labels.errorMessage);
							deleteEntry();
							return;
						}
						// Detection reads from the stream, so the stream is closed and BookScreen
						// receives the path and encoding instead. If detection throws, encoding
						// stays null and the screen is still built.
						encoding = EncodingDetector.detectEncoding(in);
						in.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						try {
							in.close();
						} catch (Exception ex2) {
							ex2.printStackTrace();
						}
					}
					BookScreen bookScreen = new BookScreen(canvasDisplay, BookshelfCanvas.this, pathValue, encoding, sizeValue, charCountValue);
					TxtReadPosition pos = null;
					try {
						pos = RmsStorage.loadTxtPosition(pathValue);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (pos != null) {
						bookScreen.seekTo(pos);
					}
					canvasDisplay.setCurrent(bookScreen);
				}
			});
			thread.start();
		} else if (record.type == 2) {
			final int classIdValue = record.classId;
			thread = new Thread(new Runnable() {
				public void run() {
					BookReader reader = new BookReader(canvasDisplay, BookshelfCanvas.this, pathValue, classIdValue);
					TxtRecord rec = null;
					try {
						rec = RmsStorage.loadXebPosition(pathValue);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// If a saved state fails to load, it is deleted and the book is opened from
					// the start; a failure there only shows an error. When there is no saved state
					// and the first open fails, the reader is released and the record removed as
					// well.
					if (rec != null) {
						try {
							reader.loadState(rec);
						} catch (Exception ex) {
							// Saved position is unusable: drop it and open from the start
							try {
								RmsStorage.deleteXebPosition(rec.path);
							} catch (Exception ex2) {
								ex2.printStackTrace();
							}
							try {
								reader.openBook();
							} catch (Exception ex2) {
								ex2.printStackTrace();
								showMessage(Labels.prompt, Labels.errorMessage);
								return;
							}
						}
					} else {
						try {
							reader.openBook();
						} catch (Exception ex) {
							reader.release();
							deleteEntry();
							showMessage(Labels.prompt, Labels.errorMessage);
							return;
						}
					}
					reader.bookTitle = titleValue;
					canvasDisplay.setCurrent(reader);
				}
			});
			thread.start();
		}
		System.gc();
		Thread.yield();
	}
	
	/**
	 * Drawing order sets the layering: header, row dividers and records first, then the footer and
	 * page number, then the menu over them and any dialog on top.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		g.setFont(AppState.defaultFont);
		g.setColor(0x000000);
		drawBackground(g);
		drawRowLines(g);
		drawEntries(g);
		if (menu != null && menu.expanded) {
			drawFooter(g, Labels.menu, Labels.cancel);
		} else {
			drawFooter(g, Labels.menu, Labels.exit);
		}
		drawPageIndicator(g);
		menu.paint(g);
		if (popupDialog != null) {
			popupDialog.drawScreen(g);
		}
	}
	
	/**
	 * Taps are routed like keys. An open dialog reacts only to bottom-bar taps, whose left and
	 * right halves act as soft keys. An open menu takes taps on itself. A tap on the list closes
	 * an open menu and still opens the tapped row.
	 */
	public void pointerPressed(int x, int y) {
		if (popupDialog != null) {
			if (height - bottomBarHeight < y && y < height) {
				if (0 < x && x < width / 2) {
					popupDialog.onKey(keySoftLeft);
					repaint();
				} else {
					popupDialog.onKey(keySoftRight);
					repaint();
				}
			}
		} else if (menu != null && menu.expanded) {
			if (height - bottomBarHeight < y && y < height) {
				handleBottomBar(x);
				return;
			}
			if (menu.hitTest(x, y)) {
				menu.pressAt(x, y);
			} else if (topBarHeight < y && y < height - bottomBarHeight) {
				if (menu.expanded) {
					menu.setExpanded(false);
				}
				handleTap(x, y);
			}
			repaint();
		} else if (height - bottomBarHeight < y && y < height) {
			handleBottomBar(x);
		} else if (topBarHeight < y && y < height - bottomBarHeight) {
			handleTap(x, y);
		}
	}
	
	/**
	 * Only the outer thirds of the bar act as soft keys; a tap in the middle third, where the page
	 * indicator sits, does nothing. With a width of 240, x from 1 to 79 is the left key and 161 to
	 * 239 the right.
	 */
	private void handleBottomBar(int x) {
		if (0 < x && x < width / 3) {
			keyPressed(keySoftLeft);
			repaint();
		} else if (2 * width / 3 < x && x < width) {
			keyPressed(keySoftRight);
			repaint();
		}
	}
	
	/**
	 * Worked example: with a 30-pixel top bar and 28-pixel rows, y = 100 gives row 70 / 28 = 2,
	 * which on page 2 with 8 rows is entry 10. Taps below the last full row go to the arrow test
	 * instead.
	 */
	private void handleTap(int x, int y) {
		int row = (y - topBarHeight) / rowHeight;
		if (row < rowCount) {
			int entryIndex = rowCount * (currentPage - 1) + row;
			if (entryIndex >= 0 && entryIndex < entries.size) {
				selectedIndex = entryIndex;
				repaint();
				openEntry();
			}
		} else if (arrowY <= y && y <= arrowY + 16) {
			if (prevArrowX <= x && x <= prevArrowX + 16) {
				turnPage(1);
				repaint();
			} else if (nextArrowX <= x && x <= nextArrowX + 16) {
				turnPage(2);
				repaint();
			}
		}
	}
	
	public void keyPressed(int keyCode) {
		if (popupDialog != null) {
			popupDialog.onKey(keyCode);
			repaint();
		} else if (menu != null && menu.expanded) {
			// Key codes accepted by isKeyCodeValid pick a menu item directly; all other keys are
			// passed to the menu for navigation.
			if (isKeyCodeValid(keyCode)) {
				menu.activateById(keyCode);
				repaint();
			} else {
				menu.handleKey(keyCode);
				repaint();
			}
		} else if (keyCode == keySoftRight) {
			confirmExit();
		} else if (keyCode == keySoftLeft) {
			if (menu != null && !menu.expanded) {
				menu.setExpanded(true);
				repaint();
			}
		} else if (keyCode == keyUp) {
			// Up moves within the page and turns back a page at its top row, where turnPage
			// selects the last row of the previous page.
			if (selectedIndex > topEntryIndex) {
				selectedIndex--;
				repaint();
			} else if (currentPage > 1) {
				turnPage(1);
				repaint();
			}
		} else if (keyCode == keyDown) {
			// selectedIndex - topEntryIndex is the row within the page. Down stops at the last
			// record and turns the page only from the page's bottom row.
			if (selectedIndex - topEntryIndex < rowCount - 1) {
				selectedIndex++;
				if (selectedIndex > entries.size - 1) {
					selectedIndex = entries.size - 1;
				}
				repaint();
			} else if (currentPage < totalPages) {
				turnPage(2);
				repaint();
			}
		} else if (keyCode == keyLeft) {
			turnPage(1);
			repaint();
		} else if (keyCode == keyRight) {
			turnPage(2);
			repaint();
		} else if (keyCode == keyFire) {
			openEntry();
		}
	}
	
	/**
	 * dir 1 goes back and selects the last row of the previous page; dir 2 goes forward and
	 * selects its first row. With 8 rows, going back from page 3 (top 16) gives top 8, selection
	 * 15, page 2. With 10 records, going forward from page 1 gives top 8, selection 8, page 2. The
	 * clamps keep both indices inside the list.
	 */
	private void turnPage(int dir) {
		if (dir == 1) {
			if (currentPage > 1) {
				topEntryIndex -= rowCount;
				selectedIndex = topEntryIndex + rowCount - 1;
				if (topEntryIndex < 0) {
					topEntryIndex = 0;
				}
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				currentPage--;
			}
		} else if (dir == 2 && currentPage < totalPages) {
			int count = entries.size;
			if (currentPage != totalPages) {
				topEntryIndex += rowCount;
				selectedIndex = topEntryIndex;
			}
			if (topEntryIndex > count - 1) {
				topEntryIndex = count - 1;
			}
			if (selectedIndex > count - 1) {
				selectedIndex = count - 1;
			}
			currentPage++;
		}
	}
	
	/**
	 * Draws the lower border of each row slot, starting at topBarHeight + rowHeight, so no line is
	 * drawn under the header itself.
	 */
	private void drawRowLines(Graphics g) {
		int savedColor = g.getColor();
		g.setColor(dividerColor);
		int top = topBarHeight + rowHeight;
		for (int y = 0; y < rowCount; y++) {
			g.drawLine(0, top + y * rowHeight, width, top + y * rowHeight);
		}
		g.setColor(savedColor);
	}
	
	private static void drawTopBar(Graphics g) {
		if (ImageResources.getInstance().favHeadImage != null) {
			g.drawImage(ImageResources.getInstance().favHeadImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	private void drawBackground(Graphics g) {
		drawTopBar(g);
	}
	
	/**
	 * Labels are centred vertically in the bar. With a 30-pixel bar and a 12-pixel font, the text
	 * top is height - 30 + 9 + 1. The right label is placed so that it ends one inset from the
	 * right edge.
	 */
	private void drawFooter(Graphics g, String leftText, String rightText) {
		if (ImageResources.getInstance().bottomMenuBar != null) {
			int y = bottomBarHeight > 0 ? height - bottomBarHeight : height - ImageResources.getInstance().bottomMenuBar.getHeight();
			g.drawImage(ImageResources.getInstance().bottomMenuBar, 0, y, Graphics.LEFT | Graphics.TOP);
		}
		g.setColor(bottomTextColor);
		int textY = height - bottomBarHeight + (bottomBarHeight - g.getFont().getHeight()) / 2 + 1;
		g.drawString(leftText, verticalPad, textY, Graphics.LEFT | Graphics.TOP);
		g.drawString(rightText, width - g.getFont().stringWidth(rightText) - verticalPad, textY, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * The slot advances only for BookRecord entries, while the highlight is placed by index.
	 * Columns are measured in widths of the digit '2': the title is limited to the width minus 13
	 * digits and minus its 20-pixel start, the time starts 11 digit widths from the right edge
	 * plus 3, and the size starts 5 digit widths from the right.
	 */
	private void drawEntries(Graphics g) {
		int total = entries == null ? 0 : entries.size;
		if (total <= 0) {
			return;
		}
		int slot = topBarHeight;
		for (int i = topEntryIndex; i < topEntryIndex + rowCount && i < total; i++) {
			Object entry = entries.get(i);
			if (i == selectedIndex) {
				fillRectWithColor(g, 0, topBarHeight + (i - topEntryIndex) * rowHeight + 1, width, rowHeight - 1, highlightColor);
			}
			if (entry instanceof BookRecord) {
				BookRecord record = (BookRecord) entry;
				if (i == selectedIndex) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(rowTextColor);
				}
				if (record.type == 3) {
					if (ImageResources.getInstance().txtFileIcon != null) {
						g.drawImage(ImageResources.getInstance().txtFileIcon, verticalPad, slot + (rowHeight - ImageResources.getInstance().txtFileIcon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
					}
				} else if (ImageResources.getInstance().xebFileIcon != null) {
					g.drawImage(ImageResources.getInstance().xebFileIcon, verticalPad, slot + (rowHeight - ImageResources.getInstance().xebFileIcon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
				}
				int titleX = 20;
				int maxTitleWidth = width - 13 * g.getFont().charWidth('2') - titleX;
				drawTruncatedTitle(record.title, titleX, slot + (rowHeight - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP, g, maxTitleWidth);
				g.drawString(formatEntryTime(record), width - 11 * g.getFont().charWidth('2') + 3, slot + (rowHeight - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
				g.drawString(record.getSizeLabel(), width - 5 * g.getFont().charWidth('2'), slot + (rowHeight - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
				slot += rowHeight;
			}
		}
	}
	
	/**
	 * Encloses the title between an opening and a closing mark. Characters are added while the
	 * running width plus the closing mark fits within maxWidth. At the first character that would
	 * overflow, an ellipsis and the closing mark are appended instead.
	 */
	private static void drawTruncatedTitle(String title, int x, int y, int anchor, Graphics g, int maxWidth) {
		StringBuffer sb = new StringBuffer();
		int accum = 0;
		sb.append("\u300A");
		for (int i = 0; i < title.length(); i++) {
			char c = title.charAt(i);
			int w = g.getFont().charWidth(c);
			accum += w;
			if (accum + g.getFont().stringWidth("\u300B") > maxWidth) {
				sb.append("...");
				sb.append("\u300B");
				g.drawString(sb.toString(), x, y, anchor);
				return;
			}
			sb.append(c);
		}
		sb.append("\u300B");
		g.drawString(sb.toString(), x, y, anchor);
	}
	
	// Cached label: time of day for entries added today, the date otherwise
	private static String formatEntryTime(BookRecord record) {
		String cached;
		if (record.sortKey != null && !record.sortKey.equals("")) {
			return record.sortKey;
		}
		DateTime entryTime = new DateTime(record.addTime);
		DateTime now = new DateTime(System.currentTimeMillis());
		if (entryTime.sameDate(now)) {
			cached = entryTime.formatTime();
			record.sortKey = cached;
		} else {
			cached = entryTime.formatDate();
			record.sortKey = cached;
		}
		return cached;
	}
	
	/**
	 * Shows current/total, or 0/0 for an empty list, centred horizontally in the bottom bar
	 * between the two soft-key labels.
	 */
	private void drawPageIndicator(Graphics g) {
		StringBuffer buf = new StringBuffer();
		buf.append(totalPages == 0 ? 0 : currentPage);
		buf.append("/");
		buf.append(totalPages);
		g.setColor(0xFFFFFF);
		g.drawString(buf.toString(), (width - g.getFont().stringWidth(buf.toString())) / 2, height - bottomBarHeight + (bottomBarHeight - g.getFont().getHeight()) / 2 + 1, Graphics.LEFT | Graphics.TOP);
	}
}

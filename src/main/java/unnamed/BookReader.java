/*
 * A paged reader screen for XEB books: it opens a XebFile, lays out one block at a time into
 * page-numbered drawable elements, paints the current page, and moves between links, pages and
 * blocks in response to taps, moves and a drop-down menu. Every block change funnels into
 * renderBlock, which sets busy, builds the layout on a worker thread, then sets elements,
 * pageCount, currentPage and selectedIndex and repaints. Most navigation entry points return early
 * while busy is set, so overlapping requests are dropped. openBook or loadState must run first,
 * because they set bookFile, which the navigation methods dereference. Bookmarks and the saved
 * reading position go to RmsStorage as a TxtRecord whose start is a block id and whose end is a
 * page number.
 */
package unnamed;

import com.galratix.reader.RBRMidlet;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BookReader extends BaseScreen {
	/**
	 * Selects between two label sets; 2 picks the guide labels, any other value the catalog
	 * labels.
	 */
	private int classId = 2;
	private XebFile bookFile;
	public String bookTitle;
	private Layout pageLayout;
	/**
	 * Magic id of the block on screen; stored as a bookmark's start and passed as the anchor by
	 * showBlockAt.
	 */
	private int blockIndex;
	/**
	 * Element index of the first selected link item on the current page, or -1 when no link is
	 * selected.
	 */
	private int selectedIndex = -1;
	/**
	 * 1-based page within the current block, kept within 1..pageCount by renderBlock.
	 */
	private int currentPage = 1;
	private int pageCount = 0;
	/**
	 * Remote images of the current layout, painted by paintItems before the text.
	 */
	private ObjectList itemList = null;
	/**
	 * True from the start of renderBlock until its worker thread has installed the new layout.
	 */
	private boolean busy = false;

	public BookReader(Display display, Displayable backScreen, String caption, int classId) {
		super(display, backScreen, caption);
		this.classId = classId;
		buildMenu();
	}

	/**
	 * Closes the book file and drops the layout; bookFile must be reopened by openBook or
	 * loadState before the screen is used again.
	 */
	public final void release() {
		if (bookFile != null) {
			bookFile.close();
			bookFile = null;
		}
		pageLayout = null;
	}

	/* builds the options menu of the viewer */
	private void buildMenu() {
		// The menu sits just above the footer, or on the bottom edge when the header is hidden.
		listPanel = new DropMenuItem(Labels.menuTitle, 4);
		if (headerHidden) {
			listPanel.setPosition(0, height - 1);
		} else {
			listPanel.setPosition(0, height - footerHeight - 1);
		}
		final MenuCommand closeItem = new MenuCommand(Labels.closeItem);
		final Panel jumpMenu = new Panel(Labels.jump);
		final MenuCommand startPosition = new MenuCommand(Labels.startPosition);
		final MenuCommand previousChapter = new MenuCommand(Labels.previousChapter);
		final MenuCommand nextChapter = new MenuCommand(Labels.nextChapter);
		final MenuCommand endPosition = new MenuCommand(Labels.endPosition);
		new MenuCommand("\u767e\u5206\u6bd4\u8df3\u8f6c", "5", 53);
		final Panel bookmarkMenu = new Panel(Labels.bookmarkMenu);
		final MenuCommand addBookmark = new MenuCommand(Labels.addBookmark);
		final MenuCommand bookmarkList = new MenuCommand(Labels.bookmarkList);
		final Panel fontSize = new Panel(Labels.fontSize);
		final MenuCommand smallFont = new MenuCommand(Labels.smallFont);
		final MenuCommand mediumFont = new MenuCommand(Labels.mediumFont);
		final MenuCommand largeFont = new MenuCommand(Labels.largeFont);
		final Panel skin = new Panel(Labels.skin);
		final MenuCommand skin1 = new MenuCommand(Labels.skin1);
		final MenuCommand skin2 = new MenuCommand(Labels.skin2);
		final MenuCommand skin3 = new MenuCommand(Labels.skin3);
		final MenuCommand skin4 = new MenuCommand(Labels.skin4);
		// The start entry's label depends on classId. loadStartBlock picks its error text the same
		// way.
		final MenuCommand showStart = classId == 2 ? new MenuCommand(Labels.backToGuide) : new MenuCommand(Labels.catalog);
		final MenuCommand exitItem = new MenuCommand(Labels.exit);
		listPanel.addChild(showStart);
		listPanel.addChild(jumpMenu);
		listPanel.addChild(bookmarkMenu);
		listPanel.addChild(fontSize);
		listPanel.addChild(skin);
		listPanel.addChild(exitItem);
		jumpMenu.addChild(startPosition);
		jumpMenu.addChild(previousChapter);
		jumpMenu.addChild(nextChapter);
		jumpMenu.addChild(endPosition);
		skin.addChild(skin1);
		skin.addChild(skin2);
		skin.addChild(skin3);
		skin.addChild(skin4);
		bookmarkMenu.addChild(addBookmark);
		bookmarkMenu.addChild(bookmarkList);
		fontSize.addChild(smallFont);
		fontSize.addChild(mediumFont);
		fontSize.addChild(largeFont);

		/* processes the user's selection request */
		listPanel.handler = new Listener() {
			public final void handle(MenuCommand item) {
				if (item == closeItem) {
					listPanel.setExpanded(false);
					repaint();
					closeScreen();
				}
				else if (item == startPosition) {
					listPanel.setExpanded(false);
					repaint();
					try {
						reopenBook();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (item == previousChapter) {
					listPanel.setExpanded(false);
					repaint();
					try {
						saveData();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (item == nextChapter) {
					listPanel.setExpanded(false);
					repaint();
					try {
						loadData();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (item == endPosition) {
					listPanel.setExpanded(false);
					repaint();
					try {
						showChapterEnd();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (item == smallFont) {
					listPanel.setExpanded(false);
					repaint();
					switchFontSize(0);
				}
				else if (item == mediumFont) {
					listPanel.setExpanded(false);
					repaint();
					switchFontSize(1);
				}
				else if (item == largeFont) {
					listPanel.setExpanded(false);
					repaint();
					switchFontSize(2);
				}
				else if (item == skin1) {
					listPanel.setExpanded(false);
					AppState.config.colorScheme = 0;
					loadBackground(0);
					repaint();
				}
				else if (item == skin2) {
					listPanel.setExpanded(false);
					AppState.config.colorScheme = 1;
					loadBackground(1);
					repaint();
				}
				else if (item == skin3) {
					listPanel.setExpanded(false);
					AppState.config.colorScheme = 2;
					loadBackground(2);
					repaint();
				}
				else if (item == skin4) {
					listPanel.setExpanded(false);
					AppState.config.colorScheme = 3;
					loadBackground(3);
					repaint();
				}
				else if (item == showStart) {
					listPanel.setExpanded(false);
					repaint();
					loadStartBlock();
				}
				else if (item == addBookmark) {
					listPanel.setExpanded(false);
					repaint();
					saveBook();
				}
				else if (item == bookmarkList) {
					listPanel.setExpanded(false);
					repaint();
					// Opens the bookmark list for this book's path; the list screen gets this
					// reader so a chosen bookmark can be shown here.
					ItemListScreen screen = new ItemListScreen(BookReader.this, display, title, 1);
					screen.load();
					display.setCurrent(screen);
				}
				else if (item == exitItem) {
					listPanel.setExpanded(false);

					// confirms whether the application should be exited.
					Thread warnUserThread = new Thread(new Runnable() {
						public final void run() {
							final String choice;
							popup = new OptionDialog(Labels.prompt,
									Labels.exitConfirm, display, BookReader.this,
									"11",
									width, height, footerHeight);
							popup.show();
							repaint();
							if ((choice = popup.waitForResult())
									.equals("yes")) {
								popup = null;
								initialize();
								RBRMidlet.quitApp();
							} else {
								popup = null;
								repaint();
								return;
							}
						}
					});
					warnUserThread.start();
				}
			}
		};
	}

	/* switch font size - 0:small, 1:mid, 2:large */
	private void switchFontSize(int sizeIndex) {
		// Returns without saving or re-rendering when the requested font already has the current
		// size; an index outside 0..2 falls back to the small font.
		switch (sizeIndex) {
		case 0:{
			if (FontUtil.hasSameSize(font, FontUtil.smallFont))return;
			font = FontUtil.smallFont;
			AppState.config.fontSize = sizeIndex;
			break;
		}
		case 1: {
			if (FontUtil.hasSameSize(font, FontUtil.mediumFont))return;
			font = FontUtil.mediumFont;
			break;
		}
		case 2: {
			if (FontUtil.hasSameSize(font, FontUtil.largeFont))return;
			font = FontUtil.largeFont;
			break;
		}
		default:
			font = FontUtil.smallFont;
		break;
		}
		// The index is stored as given, so the saved config holds 0, 1 or 2 for the three entries.
		AppState.config.fontSize = sizeIndex;	
		/* store the changed configuration */
		try {
			RmsStorage.saveSystemConfig(AppState.config);
		} catch (Exception e) {
			e.printStackTrace();
		}
		/* reload the current read position */
		TxtRecord record = new TxtRecord((byte) 1);
		record.end = currentPage;
		try {
			record.start = blockIndex;
			record.path = title;
			record.end = currentPage;
			loadState(record);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* returns the text of the first text item on the current page */
	private String findTitle() {
		String btitle =""; 
		// Walks the current page's items in order and stops at the first styled text item; an
		// image item only sets a fixed placeholder text, which a later text item on the same page
		// replaces.
		Cursor cursor = elements.elementsWithId(currentPage);
		try {
			while (cursor.hasMore()) {
				DrawableItem drawableItem = cursor.nextItem();
				if (drawableItem instanceof StyledTextItem) {
					btitle = ((StyledTextItem) drawableItem).text;
					break;
				} else if (drawableItem instanceof ImageItem){
					btitle = "\u8fd9\u662f\u4e00\u5f20\u56fe\u7247!";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return btitle;
	}

	private void saveBook() {
		// Does nothing on an empty page; otherwise stores path, block id, page and the page's
		// first text as a bookmark and reports the outcome in a dialog.
		if (elements != null && !elements.isEmpty()) {
			boolean successful = false;
			String wholeTitle = findTitle();
			TxtRecord record = new TxtRecord((byte) 1);
			record.path = title;
			record.start = blockIndex;
			record.end = currentPage;
			record.label = wholeTitle;
			try {
				// A false result and a StorageException get different messages; the exception path
				// returns before the second dialog.
				successful = RmsStorage.addXebBookmark(record);
			} catch (StorageException e) {
				showDialog(Labels.prompt, Labels.bookmarkSaveFailed);
				return;
			}
			String wholeLabel;
			if (successful) {
				wholeLabel = Labels.bookmarkSaved;
			} else {
				wholeLabel = Labels.bookmarkNotSaved;
			}
			showDialog(Labels.prompt, wholeLabel);
		}
	}

	public final void setTitle(String content) {
		bookTitle = content;
	}

	public final void setHeaderHidden(boolean on) {
		super.setHeaderHidden(false);
	}

	public final void openBook() throws Exception {
		// Renders page 1 of the file's first block with no anchor.
		bookFile = XebFile.getInstance(title);
		XebBlockHeader block = bookFile.firstBlock();
		renderBlock(block, 1, 0, font);
	}

	/**
	 * Restores a position saved as a TxtRecord: path is the book, start the block id, end the
	 * page; an end of 0 or below opens page 1.
	 */
	public final void loadState(TxtRecord record) throws Exception {
		title = record.path;
		bookFile = XebFile.getInstance(title);
		XebBlockHeader xebBlockHeader = bookFile.findBlockById(record.start);
		int wholePage = record.end > 1 ? record.end : 1;
		renderBlock(xebBlockHeader, wholePage, 0, font);
	}

	/**
	 * Render next block
	 * 
	 * @throws XebDataException 
	 */
	private void showNextBlock() throws XebDataException {
		if (busy){
			return;
		}
		XebBlockHeader head =bookFile.nextBlock();
		try {
			renderBlock(head, 1, 0, font);
		} catch (Exception e) {
			showDialog(Labels.prompt, Labels.lastChapterReached);
			e.printStackTrace();
		}
	}

	/**
	 * Render previous block from its first page
	 * 
	 * @throws XebDataException 
	 */
	private void showLastBlock() throws XebDataException {
		if (busy){
			return;
		}
		XebBlockHeader head =bookFile.previousBlock();
		try {
			renderBlock(head, 1, 0, font);
		} catch (Exception e) {
			showDialog(Labels.prompt, Labels.firstChapterReached);
			e.printStackTrace();
		}
	}

	/**
	 * Render previous block from its last page
	 * 
	 * @throws XebDataException 
	 */
	private void showPreviousBlock() throws XebDataException {
		if (busy){
			return;
		}
		XebBlockHeader head =bookFile.previousBlock();
		try {
			renderBlock(head, -1, 0, font);
		} catch (Exception e) {
			showDialog(Labels.prompt, Labels.firstChapterReached);
			e.printStackTrace();
		}
	}

	/**
	 * Show block with the specified id
	 * @param blockId id of the block to show
	 * @throws XebDataException 
	 */
	private void showBlockAt(int blockId) throws XebDataException {
		if (busy){
			return;
		}
		XebBlockHeader head =bookFile.findBlockById(blockId);
		try {
			renderBlock(head, 1, blockIndex, font);
		} catch (Exception e) {
			showDialog(Labels.prompt, Labels.notExist);
			e.printStackTrace();
		}
	}

	/**
	 * Show the start block
	 * @throws XebDataException 
	 */
	private void showStartBlock() throws XebDataException {
		// Not guarded by busy; a missing cover block throws, which loadStartBlock turns into a
		// dialog.
		XebBlockHeader head =bookFile.findCoverBlock();
		renderBlock(head, 1, 0, font);
	}

	/**
	 * Parse the record and display the block
	 * 
	 * @param block the XEB block including the data to show
	 * @param page page number to show, 1 to the max, -1 to lastvalue
	 * @param anchor block id whose link selects the page to show, 0 for none
	 * @param font font used to render text
	 * @throws XebDataException 
	 */
	private synchronized void renderBlock(final XebBlockHeader block, final int page, final int anchor, final Font font) throws XebDataException {
		if (block == null) {
			throw new XebDataException("there is not block exist!");
		}
		// Set before the thread starts, so a request made before it runs is ignored.
		busy = true;
		new Thread() {
			public final void run() {
				// Clears link selection on the layout and page still showing, before elements is
				// replaced.
				clearSelection();
				switch (block.version) {
				case 0:
				case 6: { 
					HtmlNode record = null;
					// A failed load leaves record or bitmap null, and the layout is still built
					// from that null value.
					try {
						record = bookFile.loadRecord(block.magic);
					} catch (Exception e) {
						e.printStackTrace();
					}
					pageLayout = new PageLayout(record, contentWidth, contentHeight,
							font, title, font.getHeight() / 5);
					pageLayout.prepare();
					itemList = pageLayout.getRemoteImages();
					elements = pageLayout.getElements();
					pageCount = pageLayout.getPageCount();
					break;
				}
				case 2: {
					BitmapInfo bitmap = null;
					try {
						bitmap = bookFile.loadPicture(block.magic);
					} catch (Exception e) {
						e.printStackTrace();
					}
					pageLayout = new ImageLayout(bitmap,
							contentWidth, contentHeight, title);
					pageLayout.prepare();
					itemList = pageLayout.getRemoteImages();
					elements = pageLayout.getElements();
					pageCount = pageLayout.getPageCount();
					break;
				}
				case 5: {
					BitmapInfo bitmap = null;
					try {
						bitmap = bookFile.loadPicture(block.magic);
					} catch (Exception e) {
						e.printStackTrace();
					}
					pageLayout = new ImageLayout(bitmap,
							contentWidth, contentHeight, title);
					pageLayout.prepare();
					itemList = pageLayout.getRemoteImages();
					elements = pageLayout.getElements();
					pageCount = pageLayout.getPageCount();
					break;
				}
				default:
					break;
				}
				// The anchor is honoured only for version 6 blocks; otherwise page -1 means the
				// last page and any other value is clamped, so page 0 gives 1, page 9 of 4 gives
				// 4, and a block with no pages gives 1.
				blockIndex = block.magic;
				if (block.version == 6) {
					/* page index specified */
					if (anchor > 0) { 
						currentPage = findBlockIndex(anchor);
					} else { /* page index unspecified */
						if (page < 0) { /* using last page */
							currentPage = pageCount;
						} else {
							currentPage = Math.max(1, Math.min(page, pageCount));
						}
						selectedIndex = -1;
					}
				} else {
					if (page < 0) { /* using last page */
						currentPage = pageCount;
					} else {
						currentPage = Math.max(1, Math.min(page, pageCount));
					}
					selectedIndex = -1;
				}
				// Cleared only when the worker reaches this point, after currentPage and elements
				// are consistent again.
				busy = false;
				repaint();
			}
		}.start();
	}

	//selects the link to the specified block id and returns its page
	private int findBlockIndex(int blockId) {
		// Searches every page of the block, not just the current one, and marks the first text
		// item linking to blockId as selected; with no match it returns page 1 and selectedIndex
		// stays at -1 from clearSelection.
		Cursor cursor = elements.elements();
		try {
			while (cursor.hasMore()) {
				DrawableItem drawableItem = cursor.nextItem();
				if (drawableItem instanceof StyledTextItem) {
					if (((StyledTextItem) drawableItem).linkBlockId == blockId) {
						((StyledTextItem) drawableItem).selected = true;
						selectedIndex = cursor.count();
						// cursor.count() is used as the index of the item just returned, both here
						// and in the selection movers.
						elements.set(selectedIndex, drawableItem);
						return drawableItem.page;
					}	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}
		
	/**
	 * Link items form runs of zero or more disabled items closed by an enabled one; selection
	 * moves a whole run and selectedIndex points at its first item. Returns false when the current
	 * page has no further run, and moveDown then turns the page.
	 */
	private boolean moveSelectionDown() {
        Cursor cursor = elements.elementsWithId(currentPage);
        try {
	        if (selectedIndex >= 0) {
	            boolean findFirstEnableItem = false, findNextEnableItem = false;
	            int nextIndex = -1;
	            while (cursor.hasMore()) {
	            	DrawableItem drawableItem = cursor.nextItem();
	                if (drawableItem instanceof StyledTextItem) {
	                    // Items from selectedIndex onward are deselected until the enabled item
	                    // ending the current run has been passed; the links after that are
	                    // selected until the next enabled one.
	                    if (((StyledTextItem) drawableItem).linkBlockId >0 && cursor.count() >= selectedIndex) {
	                        if (!findFirstEnableItem) {
	                            ((StyledTextItem) drawableItem).selected = false;
	                            elements.set(cursor.count(), drawableItem);
	                            findFirstEnableItem = ((StyledTextItem) drawableItem).enabled;
	                        } else {
	                            ((StyledTextItem) drawableItem).selected = true;
	                            elements.set(cursor.count(), drawableItem);
	                            if (nextIndex < 0) {
	                                nextIndex = cursor.count();
	                            }
	                            findNextEnableItem = ((StyledTextItem) drawableItem).enabled;
	                            if (findNextEnableItem) {
	                                break;
	                            }
	                        }
	                    }
	                }
	            }
	            if (nextIndex >= 0) {
	                selectedIndex = nextIndex;
	                return true;
	            }
	            return false;
	        } else {
	            // With nothing selected, the first run on the page is selected; if the page ends
	            // before an enabled link, the disabled links stay selected but false is returned.
	            while (cursor.hasMore()) {
	            	DrawableItem drawableItem = cursor.nextItem();
	                if (drawableItem instanceof StyledTextItem) {
	                    if (((StyledTextItem) drawableItem).linkBlockId >0) {
	                        if (selectedIndex < 0) {
	                            selectedIndex = cursor.count();
	                        }
	                        ((StyledTextItem) drawableItem).selected = true;
	                        elements.set(cursor.count(), drawableItem);
	                        if (((StyledTextItem) drawableItem).enabled) {
	                            return true;
	                        }
	                    }
	                }
	            }
	        }
        }catch (Exception e) {
        	 e.printStackTrace();
		}
        return false;
	}
	
    /**
     * Mirrors moveSelectionDown with a reverse cursor: the current run is deselected and the run
     * before it, back to the previous enabled item, is selected, with selectedIndex moving to its
     * earliest item.
     */
    private boolean moveSelectionUp() {
        Cursor cursor = elements.reverseElementsWithId(currentPage);
        try {
	        if (selectedIndex >= 0) {
	            boolean findFirstEnableItem = false;
	            int nextIndex = -1;
	            while (cursor.hasMore()) {
	            	DrawableItem drawableItem = cursor.nextItem();
	                if (drawableItem instanceof StyledTextItem) {
	                    if (((StyledTextItem) drawableItem).linkBlockId >0) {
	                        // Indices at or after selectedIndex belong to the current run and are
	                        // deselected as the cursor passes them.
	                        if (cursor.count() >= selectedIndex) {
	                            ((StyledTextItem) drawableItem).selected = false;
	                            elements.set(cursor.count(), drawableItem);
	                        } else if (!findFirstEnableItem) {
	                            nextIndex = cursor.count();
	                            ((StyledTextItem) drawableItem).selected = true;
	                            elements.set(cursor.count(), drawableItem);
	                            findFirstEnableItem = ((StyledTextItem) drawableItem).enabled;
	                        } else {
	                            if (((StyledTextItem) drawableItem).enabled) {
	                                break;
	                            } else {
	                                nextIndex = cursor.count();
	                                ((StyledTextItem) drawableItem).selected = true;
	                                elements.set(cursor.count(), drawableItem);
	                            }
	                        }
	                    }
	                }
	            }
	            if (nextIndex >= 0) {
	                selectedIndex = nextIndex;
	                return true;
	            }
	            return false;
	        } else {
	            // With nothing selected, the last link on the page is selected together with the
	            // disabled links directly before it; the next enabled link met stops the walk.
	            boolean findFirstEnableItem = false; // set once the first link has been selected
	            while (cursor.hasMore()) {
	            	DrawableItem drawableItem = cursor.nextItem();
	                if (drawableItem instanceof StyledTextItem) {
	                    if (((StyledTextItem) drawableItem).linkBlockId >0) {
	                        if (findFirstEnableItem) {
	                            if (((StyledTextItem) drawableItem).enabled) {
	                                return true;
	                            } else {
	                                ((StyledTextItem) drawableItem).selected = true;
	                                elements.set(cursor.count(), drawableItem);
	                                selectedIndex = cursor.count();
	                            }
	                        } else {
	                            selectedIndex = cursor.count();
	                            ((StyledTextItem) drawableItem).selected = true;
	                            elements.set(cursor.count(), drawableItem);
	                            findFirstEnableItem = true;
	                        }
	                    }
	                }
	            }
	            // A link selected above keeps the page; only a page without links turns back.
	            return findFirstEnableItem;
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return false;
    }
    
	//deselect the currently selected hyperlink text
	private void clearSelection() {
		// Reset even when elements is null, so a later goBack finds no selection.
		selectedIndex = -1;
		if(elements != null) {
			Cursor cursor = elements.elementsWithId(currentPage);
			try {
				while (cursor.hasMore()) {
					DrawableItem drawableItem = cursor.nextItem();
					if (drawableItem instanceof StyledTextItem) {
						if (((StyledTextItem) drawableItem).linkBlockId >0 && ((StyledTextItem)drawableItem).selected) {
							((StyledTextItem)drawableItem).selected = false;
							elements.set(cursor.count(), drawableItem);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
		
	//save the reading position and close the opened file
	public final void initialize() {
		/* put reading position to rms */ 
		TxtRecord record = new TxtRecord((byte) 1);
		record.end = currentPage;
		try {
			XebFile tempFile = XebFile.getInstance(title);
			int currentBlockId = tempFile.getCurrentBlockId();
			record.start = currentBlockId >= 0 ? currentBlockId : 0;
			record.path = title;
			RmsStorage.saveXebPosition(record);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Closes the file instance still current in XebFile.
		XebFile tempFile = XebFile.current();
		if (tempFile != null) {
			tempFile.close();
		}
		System.gc();
		Thread.yield();
	}
	
	public final void paintHeader(Graphics g) {
		if (ImageResources.getInstance().xebFileIcon != null && ImageResources.getInstance().titleHeadBar != null) {
			// Centres the book icon vertically within the title bar image's height.
			int iconYOffset = (ImageResources.getInstance().titleHeadBar.getHeight() - ImageResources.getInstance().xebFileIcon.getHeight()) / 2;
			g.drawImage(ImageResources.getInstance().xebFileIcon, marginX, iconYOffset, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	public final void paintFooter(Graphics g) {
		if (ImageResources.getInstance().xebFileIcon != null && ImageResources.getInstance().titleHeadBar != null) {
			int col = g.getColor();
			int iconWidth = ImageResources.getInstance().xebFileIcon.getWidth();
			// Text starts one margin after the icon and is truncated to the remaining width, then
			// the previous colour is restored.
			int startPosX = 2 * marginX + iconWidth;
			g.setColor(labelColor);
			String footTitle = truncateText(bookTitle, width - startPosX, g.getFont());
			int textYOffset = (ImageResources.getInstance().titleHeadBar.getHeight() - g.getFont().getHeight()) / 2;
			g.drawString(footTitle, startPosX, textYOffset, Graphics.LEFT | Graphics.TOP);
			g.setColor(col);
		}
	}
	
	/* draws the reading progress bar along the right edge */
	public final void paintOverlay(Graphics g) {
		// Bar height is proportional to progress through the block: page 3 of 10 over a 300-pixel
		// content band gives 90 pixels, and a page beyond pageCount is drawn as full.
		if (elements != null && !elements.isEmpty()) {
			int page = currentPage;
			if (page > pageCount) {
				page = pageCount;
			}
			int marY = headerHeight;
			int barX = width - 2;
			int barW = 2;
			int barH = page * (height - headerHeight - footerHeight) / pageCount;
			int oldColor = g.getColor();
			g.setColor(13619151);
			g.fillRect(barX, marY, barW, barH);
			g.setColor(oldColor);
		}
	}
	
	//paints the positioned items of the current page layout
	private void paintItems(Graphics g) {
		if (itemList != null) {
			for (int i = 0; i < itemList.size; i++) {
				RemoteImage remoteImage = (RemoteImage) itemList.get(i);
				// Remote images are drawn at the content origin below the header, except those
				// whose index is 6 or 7.
				if (remoteImage.index != 6 && remoteImage.index != 7) {
					remoteImage.paint(g, marginX, marginY + headerHeight);
				}
			}
		}
	}

	public final void paintBody(Graphics g) {
		paintItems(g);
		if (elements != null) {
			g.setColor(0);
			g.setFont(AppState.defaultFont); 
			// Only items belonging to the current page are painted, at the same origin as the
			// remote images.
			Cursor cursor = elements.elementsWithId(currentPage);
			try {
				while (cursor.hasMore()) {
					DrawableItem drawableItem = cursor.nextItem();
					drawableItem.paint(g, marginX, marginY + headerHeight);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/* shows the start block */
	public final void loadStartBlock() {
		// On failure the dialog names the start entry with the same classId choice that labels the
		// menu item.
		try {
			showStartBlock();
		} catch (Exception e) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(classId == 2 ? Labels.backToGuide : Labels.catalog);
			buffer.append(" ");
			buffer.append(Labels.notExist);
			showDialog(Labels.prompt, buffer.toString());
			e.printStackTrace();
		}
	}
	
	public final void pointerPressed(final int x, final int y) {
		// While a dialog is open, only taps on the footer strip count: the left half acts as the
		// left soft key, anything else as the right one; other taps are ignored.
		if (popup != null) {
			final int middle = height - footerHeight;
			if (middle < y && y < height) {
				if (0 < x && x < width / 2) {
					popup.onKey(keySoftLeft);
					repaint();
				} else {
					popup.onKey(keySoftRight);
					repaint();
				}
			} 
			return;
		}
		int median = height - footerHeight;
		// Outside a dialog, the footer's left third is the left soft key and the rest the right; a
		// tap exactly at width / 3 matches neither branch and does nothing further.
		if (median < y && y < height) {
			if (0 < x && x < width / 3) {
				keyPressed(keySoftLeft);
				return;
			}
			if (width / 3 < x && x < width) {
				keyPressed(keySoftRight);
				return;
			}
		} else if (listPanel != null && listPanel.expanded) {
			if (listPanel.hitTest(x, y)) {
				listPanel.pressAt(x, y);
			}
			repaint();
			return;
		}
		// Taps on the upper half of the content area move up and the lower half move down; with a
		// header of 20 and content height of 200 the split is at y 120.
		int mid = contentHeight / 2 + headerHeight;
		try {
			if (headerHeight < y && y < mid) {
				moveUp();
				return;
			} else if (mid <= y && y < height - footerHeight) {
				moveDown();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final synchronized void moveUp() {
		// Selection movement comes first; only when it fails does the page change, and page 1 goes
		// to the last page of the previous block.
		if (!moveSelectionUp()) {
			if (currentPage > 1) {
				clearSelection();
				currentPage--;
			} else {
				try {
					showPreviousBlock();
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
	}
	
	public final synchronized void moveDown() {
        // When no further link run exists, the next page is shown, or at the last page the next
        // block from its first page.
        if (!moveSelectionDown()) {
            if (currentPage < pageCount) {
                clearSelection();
                currentPage++;
            } else {
            	try {
                    showNextBlock();
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
        }
    }

	public final synchronized void saveData() throws Exception {
		showLastBlock();
	}

	public final synchronized void loadData() throws Exception {
		showNextBlock();
	}
	
	/* reopens the book at its first block */
	public final void reopenBook() throws Exception {
		openBook();
	}

	/* shows the last page of the last block */
	public final void showChapterEnd() throws Exception {
		// Shows the last page of the book's final block; ignored while a render is in progress.
		if (busy){
			return;
		}
		XebBlockHeader head = bookFile.lastBlock();
		renderBlock(head, -1, 0, font);
	}

	/* follows the selected link on the current page */
	public final void goBack() {
		try {
			// Follows the selected link only when the index is valid and the item belongs to the
			// page on screen; the target is shown with the current block as its anchor.
			if (selectedIndex >= 0 && selectedIndex < elements.size) {
				Object item = elements.get(selectedIndex);
				if (item instanceof StyledTextItem && ((DrawableItem) item).page == currentPage) {
					showBlockAt(((StyledTextItem) item).linkBlockId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows one text file as a scrollable page inside the BaseScreen frame. PagedText, built by
 * loadLines, holds the layout, and m_scrollY is the pixel offset of the visible page within it.
 * The constructor loads the text and builds a drop menu whose Listener sends each command to
 * paging, font, skin, bookmark, status bar or exit code. Footer taps act as soft keys, and taps in
 * the upper or lower half of the text area page up or down. Reading positions are kept as text
 * offsets: initialize, setFontSize and saveBookmark read the offset under the top line, and seekTo
 * and goToLastRead turn an offset back into a scroll value. Every method that uses m_pagedText
 * checks it for null first, so after a failed load or after initialize, paging and line painting
 * do nothing.
 */
package unnamed;

import com.galratix.reader.RBRMidlet;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Reading screen for one text file. m_pagedText lays out the text, and m_scrollY is the
 * vertical pixel offset of the visible page within that layout.
 */
public final class BookScreen extends BaseScreen 
{
	/**
	 * Kept within 0 and the IntPair second value by moveUp and moveDown; goToLastRead and seekTo
	 * set it to the value findAt returns for a line.
	 */
	private int m_scrollY;	
	/**
	 * The part of title between its last '/' and ".txt", drawn by paintFooter; stays null when
	 * title is empty.
	 */
	private String m_curTitle;
 
	private String m_filePath = null;
	/**
	 * Offset passed to the constructor; goToLastRead jumps to it.
	 */
	private int m_startOffset = 0;
	/**
	 * File size given to the constructor, used only as the denominator of the progress bar in
	 * paintOverlay; zero hides the bar.
	 */
	private long m_dataSize;
	/**
	 * Content height rounded down to whole lines; it is the paging step for moveUp and moveDown
	 * and the clip height in paintBody.
	 */
	private int m_pageLength;
	/**
	 * Computed as font height / 5 - 3, so fonts under 15 pixels give a negative spacing: height 10
	 * gives 2 - 3 = -1, height 20 gives 1.
	 */
	private int m_lineSpace = 0;
 
	/**
	 * Replaced by loadLines on each font change; null before a successful load and after
	 * initialize.
	 */
	private PagedText m_pagedText;
	
	/**
	 * The fields are set before txtContentInit because loadLines passes m_filePath on. pos is only
	 * stored, so the view starts at scroll 0 until goToLastRead is called.
	 */
	public BookScreen(Display display, Displayable nextScreen, String path, String filePath, long fileSize, int pos)
	{
		super(display, nextScreen, path);
		
		this.m_filePath = filePath; 
		this.m_dataSize = fileSize;
		this.m_startOffset = pos;
		
		txtContentInit();
		
		buildMenu();
	}
	
	private void txtContentInit()
	{  
		if (!title.equals(""))
		{
			// title must contain ".txt", in any case, after its last '/'; otherwise substring
			// throws, and this call is outside the try below.
			m_curTitle = title.substring(title.lastIndexOf('/') + 1, title.toLowerCase().indexOf(".txt"));
		}     
		
		// A load failure is only printed and leaves m_pagedText null, which the paging methods
		// check.
		try
		{
			loadLines();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The handler matches commands by reference against the final locals captured here, so only
	 * commands added to a panel below can reach it.
	 */
	private void buildMenu()
	{ 
		listPanel = new DropMenuItem(Labels.menuTitle, 4);
		// The position is computed once, from headerHidden as it is at build time.
		if (headerHidden)
			listPanel.setPosition(0, height - 1);
		else
			listPanel.setPosition(0, height - footerHeight - 1);
		
		final MenuCommand back= new MenuCommand(Labels.back);
				
		Panel jumpMenu = new Panel(Labels.jump);
		final MenuCommand firstPage = new MenuCommand(Labels.firstPage);
		final MenuCommand specify = new MenuCommand("\u6307\u5B9A");
		final MenuCommand lastRead = new MenuCommand(Labels.lastRead);
		
		Panel bookmarkMenu = new Panel(Labels.bookmarkMenu);
		final MenuCommand addBookmark = new MenuCommand(Labels.addBookmark);
		final MenuCommand bookmarkList = new MenuCommand(Labels.bookmarkList);
		
		Panel fontSize = new Panel(Labels.fontSize);
		
		final MenuCommand smallFont = new MenuCommand(Labels.smallFont);
		final MenuCommand mediumFont = new MenuCommand(Labels.mediumFont);
		final MenuCommand largeFont = new MenuCommand(Labels.largeFont);
		
		Panel skin = new Panel(Labels.skin);
		
		final MenuCommand skin1 = new MenuCommand(Labels.skin1);
		final MenuCommand skin2 = new MenuCommand(Labels.skin2);
		final MenuCommand skin3 = new MenuCommand(Labels.skin3);
		final MenuCommand skin4 = new MenuCommand(Labels.skin4);
		
		final MenuCommand statusBar = new MenuCommand(Labels.toggleStatusBar);
		final MenuCommand exit = new MenuCommand(Labels.exit);
 
		listPanel.addChild(jumpMenu);
		listPanel.addChild(bookmarkMenu);
		listPanel.addChild(fontSize);
		listPanel.addChild(skin);
		listPanel.addChild(exit);
		 
		jumpMenu.addChild(firstPage);
		jumpMenu.addChild(lastRead);
		 
		bookmarkMenu.addChild(addBookmark);
		bookmarkMenu.addChild(bookmarkList);
		 
		fontSize.addChild(smallFont);
		fontSize.addChild(mediumFont);
		fontSize.addChild(largeFont);
 
		skin.addChild(skin1);
		skin.addChild(skin2);
		skin.addChild(skin3);
		skin.addChild(skin4);

		// Each branch first collapses the menu and repaints, so the menu is gone before the action
		// runs.
		listPanel.handler = new Listener() 
		{ 			
			public void handle(MenuCommand item) 
			{ 
				if (item == back) 
				{					 
					listPanel.setExpanded(false);
					repaint();
					
					closeScreen();	
				} 
				else if (item == firstPage) 
				{				 
					listPanel.setExpanded(false);
					repaint();
					
                    try 
                    { 
                    	goToFirstPage(); 
                	} 
                    catch (Exception ex) 
                    {
                    	 ex.printStackTrace(); 
                    } 
                    
				} 
				else if (item == specify)
				{
					// Not handled
				} 
				else if (item == lastRead) 
				{  
					listPanel.setExpanded(false); 
					repaint();
					
                    try
                    {
                     	goToLastRead();
                    }
                    catch (Exception ex)
                    {
                    	 ex.printStackTrace();
                    }
                     
				} 
				else if (item == smallFont)
				{					 
					listPanel.setExpanded(false); 
					repaint();
					
					setFontSize(0); 
				} 
				else if (item == mediumFont) 
				{ 					 
					listPanel.setExpanded(false); 
					repaint();
					
					setFontSize(1); 
				} 
				else if (item == largeFont) 
				{
					listPanel.setExpanded(false); 
					repaint();
					
					setFontSize(2); 
				} 
				else if (item == skin2) 
				{
					listPanel.setExpanded(false);
					repaint(); 
					
					// The scheme is changed only in AppState.config; unlike setFontSize, this
					// handler does not save it to RmsStorage.
					AppState.config.colorScheme = 1; 
					loadBackground(1); 
					
					repaint();
				} 
				else if (item == skin1) 
				{
					listPanel.setExpanded(false); 
					repaint();
					
					AppState.config.colorScheme = 0; 
					loadBackground(0); 
					repaint();
				} 
				else if (item == skin3)
				{
					listPanel.setExpanded(false);
					repaint();					
					
					AppState.config.colorScheme = 2; 
					loadBackground(2); 
				} 
				else if (item == skin4)
				{
					listPanel.setExpanded(false);
					repaint();
					
					AppState.config.colorScheme = 3; 
					loadBackground(3); 
					repaint();
				} 
				else if (item == statusBar)
				{
					listPanel.setExpanded(false);
					repaint();
					
					// Toggle mark status
					if (headerHidden)
						setHeaderHidden(false);
					else					
						setHeaderHidden(true);
					 
					repaint();  
				} 	
				else if (item == exit)
				{			
					listPanel.setExpanded(false);
					repaint();

					// The dialog runs on its own thread because waitForResult blocks until the
					// user answers, and the key and pointer events that answer it must still reach
					// popup.
					Thread quitThread = new Thread(new Runnable() {
						public void run() {
							popup = new OptionDialog(Labels.prompt, Labels.exitConfirm, display, BookScreen.this, "11",
								width, height, footerHeight);
							popup.show();
							repaint();
							
							// Wait for user interaction
							String userChoice = popup.waitForResult();
							
							if (userChoice.equals("yes"))
							{
								popup = null;
								
								// initialize stores the reading position and closes the file
								// before the midlet quits.
								initialize();
								
								// Destroy midlet
								RBRMidlet.quitApp();
							}
							else
							{
								// Clearing popup sends taps back to the reading screen, since
								// pointerPressed gives them to popup only while it is non-null.
								popup = null;
								
								repaint();
							} 
						}
					});
					// Launch thread
					quitThread.start();
				}				
				else if (item == addBookmark)
				{
					listPanel.setExpanded(false);
					repaint();
					
					saveBookmark();
					repaint();
				}
				else if (item == bookmarkList)
				{
					listPanel.setExpanded(false);
					repaint();
					
					ItemListScreen list = new ItemListScreen(BookScreen.this, display, title, 0);
					list.load();	
					
					display.setCurrent(list);
				}
			} 
		};  
	}
	
	/**
	 * Returns early if the chosen font already has the current size. Otherwise it saves the level,
	 * records the offset under the top line, rebuilds the layout with the new font and seeks back
	 * to that offset. A level outside 0 to 2 selects the small font but stores the level as given.
	 */
	private void setFontSize(int level)
	{
		switch (level)
		{
			case 0:
				if (FontUtil.hasSameSize(font, FontUtil.smallFont))
					return;
				
				font = FontUtil.smallFont;
				AppState.config.fontSize = level;
				
				break;
				
			case 1:
				if (FontUtil.hasSameSize(font, FontUtil.mediumFont))
					return;
				
				font = FontUtil.mediumFont;
				
				break; 
			case 2:
				if (FontUtil.hasSameSize(font, FontUtil.largeFont))
					return;
				
				font = FontUtil.largeFont;
				
				break;
				
			default:
				font = FontUtil.smallFont;
		}	
		
		AppState.config.fontSize = level;
		
		try
		{
			RmsStorage.saveSystemConfig(AppState.config);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}	
 
		
		TxtReadPosition pos = new TxtReadPosition();
		
		if (m_pagedText == null)
			return;
		
		// Set current top index as break point
		pos.path = title;
		// Read from the old layout, before loadLines replaces it, so the same text stays at the
		// top after the font changes.
		pos.offset = m_pagedText.indexAt(width / 2, m_scrollY);
		
		try
		{
			loadLines();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Restore text-shift start index
		try
		{
			// seekTo finds the line that holds the old offset in the new layout.
			seekTo(pos);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}			
	}	
	
	/**
	 * While a popup is shown, footer taps split at half the width and every other tap is ignored.
	 * Otherwise the footer splits at thirds: with width 240, x from 1 to 79 is the left key and 81
	 * to 239 the right key, and x = 80 does nothing.
	 */
	public void pointerPressed(int x, int y) 
	{
		if (popup != null)
		{
			if((height - footerHeight < y) && (y < height))
			{
				if(0 < x && x < width / 2) // Left soft key
				{
					popup.onKey(keySoftLeft);
					repaint();
				}
				else // Right soft key
				{
					popup.onKey(keySoftRight);
					repaint();
				}
			}
			
			return;
		}
		
		if((height - footerHeight < y) && (y < height))
		{		
			if(0 < x && x < width / 3) // Left soft key
			{
				BookScreen.this.keyPressed(keySoftLeft);
				return;
			}
			else if (width / 3 < x && x < width) // Right soft key
			{
				BookScreen.this.keyPressed(keySoftRight);
				return;
			}
		}		 
		else
		{ 
			// Check if proper menu state
			if(listPanel != null && listPanel.expanded)
			{
				if (listPanel.hitTest(x, y))
				{
					listPanel.pressAt(x, y);
				}			
				repaint();
				
				return;
			}
		} 

		// Text area click: upper half pages up, lower half pages down
		try
		{
			// With headerHeight 20 and contentHeight 200, y from 21 to 119 pages up, and y from
			// 120 to just above the footer pages down.
			if(headerHeight < y && y < headerHeight + contentHeight / 2)
			{
				moveUp();
				return;
			}
			else if(headerHeight + contentHeight / 2 <= y && y < height - footerHeight)
			{
				moveDown();
				return;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		} 
	}
	
	private void loadLines() throws Exception
	{
		if (font != null)
		{
			m_lineSpace = font.getHeight() / 5 - 3;
			int lineHeight = font.getHeight() + m_lineSpace;
			// With contentHeight 200 and line height 18: 200 / 18 = 11, and 11 * 18 = 198, so the
			// paintBody clip never shows part of a line.
			m_pageLength = contentHeight / lineHeight * lineHeight;
		}

		m_pagedText = new PagedText(contentWidth, contentHeight * 10, font, title, m_filePath, m_lineSpace);
	} 
 
	/**
	 * Saves the position under the middle of the top line, then closes the source. After that
	 * m_pagedText is null and paging does nothing; if closeSource throws, the index is kept.
	 */
	public void initialize()
	{		
		TxtReadPosition pos = new TxtReadPosition();		 
		
		// Check if valid text read page index
		if (m_pagedText == null)
			return;
		
		// Set current top index as break point
		pos.path = title;
		// x = width / 2 takes the offset under the middle of the top visible line.
		pos.offset = m_pagedText.indexAt(width / 2, m_scrollY);
		
		// Save read break point
		try
		{
			RmsStorage.saveTxtPosition(pos);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Close text file reading stream
		try
		{
			m_pagedText.closeSource();	
			m_pagedText = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		  
	}
		
	public void paintHeader(Graphics g)
	{
		// Draw file icon
		if (ImageResources.getInstance().txtFileIcon != null)
		{
			if (ImageResources.getInstance().titleHeadBar != null)
				g.drawImage(ImageResources.getInstance().txtFileIcon, marginX, (ImageResources.getInstance().titleHeadBar.getHeight() - ImageResources.getInstance().txtFileIcon.getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
		}		
	}
	
	public void paintFooter(Graphics g)
	{
		// Draw book title according current font and system settings
		if (ImageResources.getInstance().txtFileIcon != null)
		{ 
			if (ImageResources.getInstance().titleHeadBar != null)
			{
				int oriColor = g.getColor();
				
				// The title starts after the icon, with a marginX margin on each side of it.
				int sysTxtLeft = (2 * marginX) + ImageResources.getInstance().txtFileIcon.getWidth();
				int sysTxtRight = width;
				
				// Uses the graphics' current font, not the reading font, so the title size does
				// not follow setFontSize.
				int fontHeight = g.getFont().getHeight(); 
				
				int sysTxtWidth = sysTxtRight - sysTxtLeft;
						
			    g.setColor(labelColor);		 
			    
			    // Truncate book title text according to display width and current font size
			    String bookTitle = truncateText(m_curTitle, sysTxtWidth, g.getFont());
			    
			    // Output formatted book title
			    g.drawString(bookTitle, sysTxtLeft, (ImageResources.getInstance().titleHeadBar.getHeight() - fontHeight) / 2, Graphics.TOP|Graphics.LEFT);
			    
				g.setColor(oriColor);
			}
		}
	}
 
	/**
	 * moveUp catches its own exceptions, so nothing is thrown from here in practice.
	 */
	public void saveData() throws Exception
	{
		moveUp();
	}

	public void loadData() throws Exception
	{
		moveDown();
	}
 
	public void paintOverlay(Graphics g)
	{  
		if (m_pagedText != null)
		{
			int curIndex = m_pagedText.getProgress();
			int totalNum = (int) m_dataSize;
			// Checked before the division below, so a zero size cannot divide by zero.
			if (m_dataSize == 0)
				return; 
			if (curIndex > totalNum)
			{
				curIndex = totalNum;
			}  
			
			// With a 280-pixel area, curIndex 500 and a total of 1000, the bar is 280 * 500 / 1000
			// = 140 pixels; the cap above keeps it within the area.
			final int scroll_length = (height - headerHeight - footerHeight) * curIndex / totalNum;

			int oldColor = g.getColor();
			
			g.setColor(0x00CFCECF);
			
			g.fillRect(width - 2, headerHeight, 2, scroll_length);
			
			g.setColor(oldColor);
		}		
	}
	
	public void paintBody(Graphics g)
	{		 
		Font saveFont = g.getFont();
		g.setFont(font);
		// Repaint line text of draw body
		g.setClip(0, headerHeight, width, m_pageLength);		
		// Shifts the origin so that layout y = m_scrollY lands at headerHeight; the opposite
		// translate below restores it exactly.
		g.translate(0, -m_scrollY + headerHeight);
		// A book that failed to load has no page index and paints an empty body.
		if (m_pagedText != null)
			m_pagedText.paintLines(g, marginX);
		g.translate(0, m_scrollY - headerHeight);
		// Set clip to normal status
		g.setClip(0, 0, width, height);
		
		g.setFont(saveFont);
	}
 
	public void goToFirstPage() throws Exception
	{
		// Reset even when m_pagedText is null.
		m_scrollY = 0;
		if (m_pagedText != null)
		{	 
			try
			{
				m_pagedText.ensureProgress(0);
				m_pagedText.ensureRange(m_scrollY, m_pageLength);
				
				repaint();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}			 
		}
	}	
	
	public void goToLastRead() throws Exception
	{	
		// Display from the last read position
		if (m_pagedText != null)
		{
			try
			{  
				// ensureVisible loads up to the offset, and findAt is given at most lastLineEnd,
				// so an offset past the loaded text maps to the last line. A null result leaves
				// the view as it was.
				m_pagedText.ensureVisible(m_startOffset);
				ValueHolder v = m_pagedText.findAt(Math.min(m_startOffset, m_pagedText.lastLineEnd()), null);
				if (v == null)
					return; 
				m_pagedText.ensureRange(v.value, m_pagedText.viewHeight);
				m_scrollY = v.value;
				
				repaint();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}			 
		}
	}

	public void moveUp()
	{
		if (m_pagedText != null)
		{
			// With m_scrollY 100 and m_pageLength 198, this gives -98, which is clamped to 0.
			m_scrollY -= m_pageLength;
			if (m_scrollY < 0)
				m_scrollY = 0;
			try
			{
				m_pagedText.ensureRange(m_scrollY, m_pageLength);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}	
			
			repaint();
		}
	}
	
	public void moveDown()
	{				
		if (m_pagedText != null)
		{
			m_scrollY += m_pageLength;
			// Clamped to the second value, read through an IntPair cast of m_pagedText.
			if (m_scrollY > ((IntPair) m_pagedText).second)
				m_scrollY = ((IntPair) m_pagedText).second;			
			try
			{
				m_pagedText.ensureRange(m_scrollY, m_pageLength);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}	
			
			repaint();
		}
	}
	
	public void goBack()
	{
		// Nothing to do for this screen
	}
	
	private void saveBookmark()
	{
		// Check if valid text read page index
		if (m_pagedText == null)
			return;  
		 
		TxtReadPosition pos = new TxtReadPosition();  
		
		int curSize = 0;
		int startPos = 0;
		int endPos = 0;		
		
		pos.path = title;
		// x = 0 and x = width give the offsets at the left and right ends of the top line. The
		// label is the text between them, since textBetween takes a start and a length.
		startPos = m_pagedText.indexAt(curSize, m_scrollY);
		endPos = m_pagedText.indexAt(width, m_scrollY); 
		pos.offset = startPos;		
		
		pos.label = m_pagedText.textBetween(startPos, endPos - startPos);
		
		boolean iSave = false;
		// Save mark
		try
		{
			 iSave = RmsStorage.addTxtBookmark(pos);
		}
		catch (Exception ex)
		{ 
			showDialog(Labels.prompt, Labels.bookmarkSaveFailed);
			
			return;
		}	
		
		// Failure has two dialogs: an exception shows the failed message, and a false return shows
		// the not-saved one.
		if (iSave)
			showDialog(Labels.prompt, Labels.bookmarkSaved);
		else
			showDialog(Labels.prompt, Labels.bookmarkNotSaved);
	}

	/**
	 * Same lookup as goToLastRead, but for a stored position.
	 */
	public void seekTo(TxtReadPosition pos)
	{
		// Used by setFontSize after the layout is rebuilt; pos.path is not checked against title.
		if(m_pagedText != null)
		{
			try
			{
				int startPos = pos.offset;
				m_pagedText.ensureVisible(startPos); 				
				
				// Locate content line offset according to current offset
				ValueHolder v = m_pagedText.findAt(Math.min(startPos, m_pagedText
						.lastLineEnd()), null);

				if (v == null)
					return;
								
				m_pagedText.ensureRange(v.value, m_pagedText.viewHeight);				
				
				m_scrollY = v.value; 
				
				// Repaint body after locating the position
				repaint();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			} 			
		}
	}
}

/*
 * Shows a scrollable, numbered list of the bookmarks stored for one path, loaded through
 * RmsStorage as TXT bookmarks when sourceType is 0 or XEB bookmarks when it is 1. load() must run
 * first, because it fetches the items, computes the row layout and builds the drop-down command
 * bar. Arrow keys and taps move selectedIndex while scrollOffset keeps it inside the visibleRows
 * window, and fire opens the selection on the owning screen. The left soft key expands the command
 * bar, whose listener collapses it and then calls the private actions through the static handle
 * helpers.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ItemListScreen extends KeyCanvas
{
	// 对应的屏幕
	private Displayable screen;
	private Display display;

	private String path;
	private ObjectList items;
	/**
	 * Absolute index into items, while scrollOffset is the index of the first visible row; moveUp
	 * and moveDown keep scrollOffset <= selectedIndex < scrollOffset + visibleRows.
	 */
	private int selectedIndex = 0;
	private int scrollOffset = 0;
	private int visibleRows = 0;
	/**
	 * Zero until computeLayout sets it, and selectAtPoint divides by it, so load() must run before
	 * pointer input.
	 */
	private int rowHeight = 0;
	
	private DropMenuItem commandBar = null;
	
	// 0: TXT bookmarks, 1: XEB bookmarks
	private int sourceType;

	private int footerHeight;
	private int headerHeight;
	
	//颜色
	public int titleColor = 0xFFFFFF;
	private int selectedTextColor=0xFFFFFF;
	private int textColor=0x000000;
	
	private int padding = 3;
	private int headerGap = 3;
	
	public ItemListScreen(Displayable screen, Display display, String path, int sourceType)
	{
		this.screen = screen;
		this. display = display;
		this.path = path;
		this.sourceType = sourceType;
	}

	public final void load()
	{
		try
		{
			if (this.sourceType == 0)
			{
				// A failed load is only printed: items keeps its previous value (null on the first
				// load), and the layout and command bar are still built.
				this.items = RmsStorage.loadTxtBookmarks(path);
			}
			else if (this.sourceType == 1)
			{
				this.items = RmsStorage.loadXebBookmarks(path);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		computeLayout();//重新计算高度
		
		buildCommandBar();
		
		updateCommands();
	}

	private void computeLayout()
	{
		int h = height;
 
		// Fixed row height. With a 320-pixel screen, a 30-pixel header and a 30-pixel footer, (320
		// - 30 - 30) / 50 gives 5 visible rows; without the bar images the header and footer
		// heights stay 0.
		this.rowHeight = 50;
		
		if(ImageResources.getInstance(). titleHeadBar !=null)
			 headerHeight = ImageResources.getInstance().titleHeadBar.getHeight();
		if(ImageResources.getInstance(). bottomMenuBar !=null)
			footerHeight = ImageResources.getInstance().bottomMenuBar.getHeight();
		
		visibleRows =( 	h - footerHeight - headerHeight  ) / rowHeight  ;
	}
 

	private void buildCommandBar()
	{
		// Build command bar
		this.commandBar = new DropMenuItem("", 4);
        commandBar.setPosition(0, height-1-footerHeight );
        
		final MenuCommand openItem = new MenuCommand(Labels.open);
		final MenuCommand deleteItem = new MenuCommand(Labels.delete);
		final MenuCommand deleteAllItem = new MenuCommand(Labels.deleteAll);
		final MenuCommand refreshItem = new MenuCommand(Labels.refresh);
		final MenuCommand backItem = new MenuCommand(Labels.back);

		commandBar.addChild(openItem);
		commandBar.addChild(deleteItem);
		commandBar.addChild(deleteAllItem);
		commandBar.addChild(backItem);
		// Each branch collapses the bar and repaints before running its action, so the menu is
		// already closed when the action repaints or switches screens.
		commandBar.handler = new Listener()
		{
			public final void handle(MenuCommand item)
			{
				if (item == openItem)
				{
					 commandBarOf(ItemListScreen.this).setExpanded (false);
					 repaint();
				
					handleOpen( ItemListScreen.this ); 
					
				}
				else if (item == deleteItem)
				{
					 commandBarOf(ItemListScreen.this).setExpanded (false);
					 repaint();
					 
					handleDelete(ItemListScreen.this);
				}
				else if (item == deleteAllItem)
				{
					 commandBarOf(ItemListScreen.this).setExpanded (false);
					 repaint();
					 
					handleRemove(ItemListScreen.this);
				}
				else if (item == backItem)
				{
					 commandBarOf(ItemListScreen.this).setExpanded (false);
					 repaint();
					 
					handleBack(ItemListScreen.this);
				}
				else if (item == refreshItem)
				{
					 commandBarOf(ItemListScreen.this).setExpanded (false);
					 repaint();
					 
					handleReload(ItemListScreen.this);
				}
				
			}
		};
	}

	private void updateCommands()
	{
		if (this.commandBar == null)
		{
			return;
		}

		// The same three entries are enabled only while there is at least one item, and disabled
		// for a null or empty list.
		if (this.items != null && items.isEmpty() != true)
		{
			this.commandBar.setEnabledAt(1, 0,true );
			this.commandBar.setEnabledAt(1, 1,true );
			this.commandBar.setEnabledAt(1, 2,true );
			
		}
		else
		{
			this.commandBar.setEnabledAt(1, 0,false );
			this.commandBar.setEnabledAt(1, 1,false );
			this.commandBar.setEnabledAt(1, 2,false );
		}
	}

	private void deleteSelected()
	{
		if (this.items == null || (0 > this.selectedIndex || this.selectedIndex >= this.items.size))
		{
			return;
		}

		if (this.sourceType == 0)
		{
			TxtReadPosition readingPosition = (TxtReadPosition) this.items.get(this.selectedIndex);
 
			try
			{
				// The stored bookmark is removed first. If that throws, the in-memory item stays,
				// so the list and the store keep matching.
				RmsStorage.removeTxtBookmark(readingPosition);
				this.items.removeAt(this.selectedIndex);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else if (this.sourceType == 1)
		{
			TxtRecord xebRecord = (TxtRecord) this.items.get(this.selectedIndex);
	 
			try
			{
				RmsStorage.removeXebBookmark(xebRecord);
				this.items.removeAt(this.selectedIndex);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		updateCommands();
	}

	private void openSelected()
	{
		if (this.items == null || (0 > this.selectedIndex || this.selectedIndex >= this.items.size))
		{
			return;
		}

		if (this.sourceType == 0)
		{
			TxtReadPosition readingPosition = (TxtReadPosition) this.items.get(this.selectedIndex);

			// The owning screen must be a BookScreen here. Any other type throws
			// ClassCastException, which the catch prints, and the list stays shown.
			try
			{
				((BookScreen) screen).seekTo(readingPosition);
				returnToScreen();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else if (this.sourceType == 1)
		{
			TxtRecord xebRecord = (TxtRecord) this.items.get(this.selectedIndex);
			 
			// For XEB bookmarks the owning screen must be a BookReader, which is restored to the
			// saved state before the list closes.
			try
			{
				((BookReader) screen).loadState(xebRecord);
				returnToScreen();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
		}
	}

	private void deleteFile()
	{
		if (this.sourceType == 0)
		{
			try
			{
				// Deletes every bookmark for the path. items is then set to null, so drawItems
				// shows nothing and updateCommands disables the entries.
				RmsStorage.deleteTxtBookmarks(path);
				
				this.items.clear();
				this.items = null;
				
				repaint();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else if (this.sourceType == 1)
		{
			try
			{
				RmsStorage.deleteXebBookmarks(path);
				
				this.items.clear();
				this.items = null;
				
				repaint();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		updateCommands();
	}

	private void reload()
	{
		try
		{
			if (this.sourceType == 0)
			{
				// On failure the previous items stay and no repaint happens.
				this.items = RmsStorage.loadTxtBookmarks(path);
			}
			else if (this.sourceType == 1)
			{
				this.items = RmsStorage.loadXebBookmarks(path);
			}
			
			repaint();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void returnToScreen()
	{
		this.display.setCurrent(screen);
	}

	public final void keyPressed(int keyCode)
	{
		// While the bar is expanded it takes every key: keys accepted by isKeyCodeValid go to
		// activateById, the rest go to handleKey, and list navigation is skipped.
		if (commandBar != null && commandBar.expanded)
		{
			  
			if (isKeyCodeValid(keyCode))
			{ 
				commandBar.activateById(keyCode);
				repaint();
			}
			else
			{
				// Navigate inside items
				commandBar.handleKey(keyCode);
				repaint();
			}
			
			return;
		}
		
		
		if (keyCode == keySoftLeft)
		{
			// Open menu if it exists and is not already open
			if (commandBar != null && !commandBar.expanded)
			{
				commandBar.setExpanded(true);
				repaint();
			}
		}
		else if (keyCode == keySoftRight)
		{
			returnToScreen();
		}
		else if (keyCode == keyUp)
		{
			moveUp();
		}
		else if (keyCode == keyDown)
		{
			moveDown();
		}
		else if (keyCode == keyFire)
		{
			openSelected();
		}
		 
	}

	private void moveUp()
	{
		if (this.selectedIndex == 0)
		{
			return;
		}

		// A selection on the top visible row shifts the window: scrollOffset 3 with selectedIndex
		// 3 becomes 2 and 2.
		if (this.selectedIndex == this.scrollOffset)
		{
			this.scrollOffset--;
		}

		this.selectedIndex--;

		repaint();
	}

	private void moveDown()
	{
		if (items == null || selectedIndex >= items.size - 1)
		{
			return;
		}

		// A selection on the bottom visible row shifts the window: with 5 visible rows,
		// scrollOffset 0 and selectedIndex 4 become 1 and 5.
		if (selectedIndex == (scrollOffset + visibleRows) - 1)
		{ 
			scrollOffset++;
		}

		selectedIndex++;
		repaint();
	}

	public final void pointerPressed(int x, int y)
	{
		// While the bar is expanded only taps in the footer band count; the band is the open
		// interval from height - footerHeight to height.
		if (commandBar != null && commandBar.expanded)
		{
    		//点击底部软键
    		if(this.height-this.footerHeight < y  && y < this.height){
    			this.handleSoftKey(x);
    		}
    		
		}
		else
		{
			//点击底部软键
			if(this.height-this.footerHeight < y  && y < this.height){
    			this.handleSoftKey(x);
    		}
			else if( this.headerHeight < y  && y < this.height-this.footerHeight  ) //中间的区域
			{
				selectAtPoint (x,  y );
			}
		} 
	}
	
	//在指定位置选中项
	private void selectAtPoint(int x,int y)
	{
		// Ignores taps in the left padding, in the header plus gap, and in the footer.
		if (x <= padding || y <= headerHeight + headerGap || y >= height - footerHeight)
		{
			return;
		}

		//初步计算在第几行
		int relativeY = y - (headerHeight + headerGap);
		// With a 30-pixel header, a 3-pixel gap and 50-pixel rows, y = 100 gives relativeY 67 and
		// row 1, which selects scrollOffset + 1 if that index exists.
		int clickedRow = relativeY / rowHeight;

		if (clickedRow >= visibleRows)
		{
			return;
		}

		int targetIndex = scrollOffset + clickedRow;

		if (targetIndex >= 0 && items != null && targetIndex < items.size)
		{
			selectedIndex = targetIndex;
			repaint();
		}
	}
	

	private void handleSoftKey(int x)
	{
		// Screen thirds: the left third acts as keySoftLeft, the right third as keySoftRight, and the
		// middle is ignored. A width of 240 splits at 80 and 160.
		int leftB = width/3;
		int rightB = (2* width)/3;
		
		//点击左侧软键
		if(0 < x  && x < leftB  ){
			keyPressed(keySoftLeft );
		}
		//点击右侧软键
		else if(rightB < x  && x <  this.width  ){
			keyPressed(keySoftRight );
		}
		
	}

	private void drawItems(Graphics g)
	{
		int itemCount = 0;

		if (items != null)
		{
			itemCount = items.size;
		}

		if (itemCount <= 0)
		{
			return;
		}

		// Rows begin under the header and gap and step by rowHeight. Text is centred in each row,
		// so a 16-pixel font sits 17 pixels down.
		int startY = headerHeight + headerGap;
 
        //进行一次遍历
		for (int i = scrollOffset; i < (scrollOffset + visibleRows) && i < itemCount; i++)
		{
			Object item = items.get(i);
			String label = "";

			if (item instanceof TxtReadPosition)
			{
				TxtReadPosition pos = (TxtReadPosition) item;
				label = pos.label;
 
			}
			else if (item instanceof TxtRecord)
			{
				TxtRecord record = (TxtRecord) item;
				label = record.label;
			}
 
			StringBuffer display = new StringBuffer();
			display.append(i + 1);
			display.append(". ");
 
			g.setColor( this.textColor );
			g.drawString(display.toString(), padding, startY + (rowHeight - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT  );
			
			if (i == selectedIndex) //选中
			{
				// The selected row gets a bar in textColor that starts 2 pixels before the label's
				// left edge and runs across the rest of the width; the label is then drawn in
				// selectedTextColor on top of it.
				g.setColor( this.textColor  );
				
				//填充文本背景
				g.fillRect(padding + g.getFont().stringWidth(display.toString()) - 2, startY, width - 2*padding - g.getFont().stringWidth(display.toString()), rowHeight);//矩形
				
				//文本颜色
				g.setColor(  selectedTextColor );//白色
				 
			}else{
				
				g.setColor( this.textColor   );
			}
			
			
			// Labels longer than 10 characters are cut to their first 10.
			g.drawString(label.length() > 10 ? label.substring(0,10) : label, padding + g.getFont().stringWidth(display.toString()), startY + (rowHeight - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT );
			
			 
			startY += rowHeight;
		}
	}
 

	private void drawHeader(Graphics g,String title)
	{
		int oldColor = g.getColor();
		
		if(ImageResources.getInstance(). titleHeadBar !=null){
			g.drawImage(ImageResources.getInstance(). titleHeadBar, 0, 0,Graphics.TOP | Graphics.LEFT);
		}
		
		g.setColor(this.titleColor );
		// Centres the title vertically when the header is taller than the font; otherwise the
		// title is drawn at the top.
		g.drawString(title, padding, headerHeight > g.getFont().getHeight() ? (headerHeight-g.getFont().getHeight())/2 : 0, Graphics.TOP | Graphics.LEFT);
     
		g.setColor(oldColor);
	}

	private void drawFooter(Graphics g,String left,String right)
	{
		if(ImageResources.getInstance(). bottomMenuBar !=null){
			// Falls back to the image's own height when footerHeight is still 0.
			g.drawImage(ImageResources.getInstance(). bottomMenuBar, 0, footerHeight > 0 ? height-footerHeight : height-ImageResources.getInstance().bottomMenuBar.getHeight() ,Graphics.TOP | Graphics.LEFT);
		}
		
		
		g.setColor(this.titleColor );
		g.drawString(left, padding, height - footerHeight + (footerHeight - g.getFont().getHeight())/2 + 1, Graphics.TOP | Graphics.LEFT  );
		 
 	
		g.drawString(right, width - g.getFont().stringWidth(right) - padding, height - footerHeight +  (footerHeight - g.getFont().getHeight())/2 + 1, Graphics.TOP | Graphics.LEFT );
		
	}

	public final void paint(Graphics g)
	{
		super.paint(g);

		g.setFont(AppState.defaultFont);

		// Items are drawn before the header and footer so those bars cover any row overflow. The
		// command bar is drawn last so its expanded menu sits above everything.
		drawItems(g);

		drawHeader(g,Labels.listTitle);
		
		
		if (commandBar != null && commandBar.expanded)
		{
			// The right soft label reads cancel while the menu is open, when keys go to the bar.
			// Otherwise it reads back, when keySoftRight returns to the owning screen.
			drawFooter(g,Labels.menu,Labels.cancel);
		}else{
			
			drawFooter(g, Labels.menu, Labels.back);
		}
		
		//绘制commandBar
		if (commandBar != null)
		{
			commandBar.paint(g); 
		}
		
	}

	/**
	 * These static accessors let the anonymous listener reach this instance's private bar and
	 * actions.
	 */
	public static DropMenuItem commandBarOf(ItemListScreen champ)
	{
		return champ.commandBar;
	}

	public static void handleOpen(ItemListScreen champ)
	{
		champ.openSelected();
	}

	public static void handleDelete(ItemListScreen champ)
	{
		champ.deleteSelected();
	}

	public static void handleRemove(ItemListScreen champ)
	{
		champ.deleteFile();
	}

	public static void handleBack(ItemListScreen champ)
	{
		champ.returnToScreen();
	}

	public static void handleReload(ItemListScreen champ)
	{
		champ.reload();
	}

}

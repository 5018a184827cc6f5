/*
 * Shows a browser over the device file system that adds .xeb and .txt books to the bookshelf, or,
 * in pick mode, lets the user choose a folder as the download directory. The current folder is
 * listed on a background thread into two lists: folders, with a ".." entry below the root, and
 * files filtered by extension. Both share one selection index, with folders first. Keys and taps
 * move that selection, change folder or start adding a file. Adding asks for confirmation in an
 * OptionDialog on a worker thread, reads the file's metadata, saves a BookRecord through
 * RmsStorage and refreshes the parent bookshelf. While a dialog is set, keys go to it and it is
 * painted over the list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class FileBrowser extends KeyCanvas{
	private Display display;
	/**
	 * Screen shown again by the right soft key; it is also the parent of the confirmation dialogs
	 * and is cast to BookshelfCanvas after a book is saved.
	 */
	private Displayable parent;
	private StringBuffer currentPath= new StringBuffer();
	/**
	 * Index into the combined list, folders (entries[1]) first and files (entries[0]) after them;
	 * below the root, index 0 is "..".
	 */
	private int selectedIndex= 0;
	/**
	 * Slot 0 holds file names and slot 1 folder names; loadDirectory replaces or refills them from
	 * its own thread.
	 */
	private ObjectList[] entries= new ObjectList[2];
	/**
	 * Number of whole rows that fit between header and footer, set once in initLayout.
	 */
	private int visibleRows= 0;
	/**
	 * Combined index of the first visible row; drawList, handleListTap and the up and down keys
	 * all measure from it.
	 */
	private int topIndex= 0;
	/**
	 * When non-null, keyPressed hands every key to this dialog, and paint draws it last.
	 */
	private OptionDialog dialog= null;
	/**
	 * leftPadding sets the icon's x position and the label margin, and taps at or left of it are
	 * ignored; topGap is the space between the header and the first row.
	 */
	private int leftPadding= 6;
	private int topGap= 5;
	/**
	 * Both heights come from the bar images and stay 0 when an image is missing.
	 */
	private int headerHeight= 0;
	private int footerHeight= 0;
	/**
	 * barColor is used for header and footer text, textColor for normal rows and the highlight
	 * bar, and highlightColor for text on that bar.
	 */
	private int barColor= 0xFFFFFF;
	private int highlightColor= 0xFFFFFF;
	private int textColor= 0x000000;
	private int rowHeight= AppState.defaultFont.getHeight()+4;
	/**
	 * Kept in lowercase because isSupportedFile and openFile compare them with lowercased names.
	 */
	public static final String[] supportedExtensions= {".xeb", ".txt"};
	/**
	 * In pick mode files cannot be added; the left soft key on a folder stores it as the download
	 * directory instead.
	 */
	private boolean pickMode;
	
	public FileBrowser(Displayable parent, Display display, boolean pickMode){
		this.display= display;
		this.parent= parent;
		this.pickMode= pickMode;
		this.initLayout();
		this.loadDirectory();
	}
	
	private void initLayout(){
		// 设置头部和脚部高度
		if(ImageResources.getInstance().titleHeadBar!=null)
			this.headerHeight= ImageResources.getInstance().titleHeadBar.getHeight();
		
		if(ImageResources.getInstance().bottomMenuBar!=null)
			this.footerHeight= ImageResources.getInstance().bottomMenuBar.getHeight();

		currentPath.append("file:///");
		entries[0]= new ObjectList();
		entries[1]= new ObjectList();
		
		// 计算可显示的行数
		int availableHeight= this.height
			- 2 * 2
			- this.footerHeight
			- this.headerHeight
			- this.topGap;
		if(ImageResources.getInstance().folderFileIcon!=null){
			int iconHeight= ImageResources.getInstance().folderFileIcon.getHeight();
			int textHeight= AppState.defaultFont.getHeight();
			// A row is as tall as the larger of the folder icon and the text, plus 4. A 20-pixel
			// icon with a 16-pixel font gives 24. Without the icon it is the font height plus 4.
			rowHeight= (iconHeight>textHeight?iconHeight:textHeight)+4;
		}
		// Visible rows are whole rows of rowHeight, as drawn. With height 320, header and footer
		// of 30 each and gap 5, 251 pixels remain, and rows of 24 give 251 / 24 = 10 rows.
		this.visibleRows= availableHeight / rowHeight;
	}

	/**
	 * Lists the folder on a new thread and then repaints. At the root, the file list is emptied
	 * and the folder list becomes the device roots, with no ".." entry. Elsewhere, both lists are
	 * swapped for a fresh listDirectory result. An exception is printed and skips the repaint.
	 */
	private void loadDirectory(){
		try {
			new Thread(
				new Runnable() {
					public final void run(){
						try{
							if(getCurrentPath().toString().equals("file:///")) {
								getEntries()[0].clear();
								getEntries()[1]= FileBrowser.this.getRootEntries();
							}else{
								setEntries(listDirectory(getCurrentPath().toString()));
							}
							
							repaint();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			).start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static ObjectList getRootEntries(){
		ObjectList roots= new ObjectList();
		Enumeration enumeration= FileSystemRegistry.listRoots();
		while(enumeration.hasMoreElements()){
			roots.add((String)enumeration.nextElement());
		}
 		return roots;
 	}

	/**
	 * Builds a new pair of lists, files at index 0 and folders at index 1, and puts ".." first
	 * among the folders, so combined index 0 means up one level. If opening or listing fails, the
	 * error is printed and whatever was gathered is returned, at least the ".." entry.
	 */
	public final ObjectList[] listDirectory(String path) {
		ObjectList[] result= new ObjectList[2];
		result[0]= new ObjectList();
		result[1]= new ObjectList();
		
		result[1].add("..");
		
		FileConnection folder= null;
		try {
			folder= (FileConnection)Connector.open(path, Connector.READ);
			String name;
	        Enumeration entries= folder.list();
	        while(entries.hasMoreElements()) {
	        	name= (String)entries.nextElement();
	        	// Folders are listed with a trailing '/'; any other name is a file.
	        	if(!name.endsWith("/")) {
		            // 文件：只保留支持的扩展名
	        		if(isSupportedFile(name)) 
	        			result[0].add(name);
	            } else {
	                // 文件夹
	        		result[1].add(name);
	            }
	        }
	        
	        folder.close();
		} catch(Exception e) {
			e.printStackTrace();
			try {
				if(folder!=null) folder.close();
			} catch(Exception e2) {
				e2.printStackTrace();
			}
		}
		
		return result;
 	}
	
	/**
	 * Matches on the lowercased name, so "Book.TXT" passes; a name without one of
	 * supportedExtensions as its suffix is left out of the listing.
	 */
	private static boolean isSupportedFile(String name) {
		for(int i= 0; i<FileBrowser.supportedExtensions.length; i++) {
    		if(name.toLowerCase().endsWith(FileBrowser.supportedExtensions[i])) {
    			return true;
    		}
    	}
    	return false;
	}

	/**
	 * While a dialog is showing, only footer taps reach it: the left half acts as the left soft
	 * key and the right half as the right soft key, and any other tap is dropped. Without a
	 * dialog, footer taps map to soft keys and taps between header and footer select a row.
	 */
	public final void pointerPressed(int x, int y) {
		if(this.dialog!=null){
			if(this.height-this.footerHeight<y && y<this.height){
				if(0<x && x<this.width/2){
					this.dialog.onKey(this.keySoftLeft);
					this.repaint();
				}else{
					this.dialog.onKey(this.keySoftRight);
					this.repaint();
				}
			}
			return;
		}
		// 底栏触摸（对应左右软键）
		if(this.height-this.footerHeight<y && y<this.height) {
			this.handleSoftKeyTap(x);
		}
		// 列表区域触摸
		else if(this.headerHeight<y && y<this.height-this.footerHeight) {
			this.handleListTap(x, y);
		}
	}

	/**
	 * Maps a tap to a row the same way drawList lays rows out, from headerHeight plus topGap in
	 * steps of rowHeight. With a header of 30, a gap of 5 and rows of 24, y = 100 gives local 65
	 * and row 2, so with topIndex 4 it selects index 6. A hit selects the row and acts as the fire
	 * key, so one tap opens a folder or starts adding a file.
	 */
	private void handleListTap(int x, int y) {
		if(x<=this.leftPadding || y<=this.headerHeight+this.topGap || y>=this.height-this.footerHeight){
			return;
		}
		
		// 命中行索引 = topIndex + 行号
		int local= y - (this.headerHeight + this.topGap);
		int row= local / this.rowHeight;
		if(row >= this.visibleRows) {
			return;
		}
		int index= this.topIndex + row;
		if(index<0 || index>=this.entries[0].size + this.entries[1].size){
			return;
		}
		this.selectedIndex= index;
		this.keyPressed(this.keyFire);
	}

	/**
	 * Only the outer thirds of the footer count: the left third is the left soft key, the right
	 * third the right soft key, and a tap in the middle third does nothing.
	 */
	private void handleSoftKeyTap(int x) {
		// 左软键
		if(0<x && x<this.width/3) {
			this.keyPressed(this.keySoftLeft);
			return;
		}
		// 右软键
		else if(2*this.width/3<x && x<this.width) {
			this.keyPressed(this.keySoftRight);
			return;
		}
	}

	/**
	 * The fire key, the left soft key and the right key test the same three cases in the same
	 * order: ".." below the root, then a folder, then a file.
	 */
	public final void keyPressed(int keyCode) {
		// 如果有对话框，让对话框处理按键
		if(this.dialog != null) {
			this.dialog.onKey(keyCode);
			this.repaint();
			return;
		}
		
		if(keyCode==this.keyUp){
			if(this.selectedIndex>0) {
				this.selectedIndex--;
				
				// 检查是否需要向上滚动
                if(this.selectedIndex<this.topIndex) {
                    // When the selection moves above topIndex, the window scrolls up by one so the
                    // selection is the first visible row.
                    if(this.topIndex>0) {
                        this.topIndex--;
                    }
                }
			}
			this.repaint();
			return;
		}
		if(keyCode==this.keyDown){
			// The selection stops at the last entry, the folder count plus the file count minus 1,
			// and does not wrap.
			if(this.selectedIndex<this.entries[0].size + this.entries[1].size - 1) {
				this.selectedIndex++;
                
                // 检查是否需要向下滚动
                if((this.selectedIndex-this.topIndex)>=this.visibleRows) {
                	// Once the selection passes the last visible row, the window scrolls by one.
                	// With 10 visible rows and topIndex 0, moving from 9 to 10 gives 10 - 0 >= 10,
                	// so topIndex becomes 1.
                	this.topIndex++;
                }
			}
			this.repaint();
			return;
		}

		if(keyCode==this.keyFire){
			if(!this.currentPath.toString().toLowerCase().equals("file:///") && this.selectedIndex==0) {
                this.goUpDirectory();
            }else if(this.selectedIndex>=0 && this.selectedIndex<this.entries[1].size) {
                this.enterDirectory();
            }else if(this.selectedIndex < this.entries[1].size + this.entries[0].size) {
            	// In pick mode the fire key does nothing on a file.
            	if(this.pickMode) return;
            	this.openFile();
            }
			return;
		}else if(keyCode==this.keySoftLeft){
			if(!this.currentPath.toString().toLowerCase().equals("file:///") && this.selectedIndex==0) {
                this.goUpDirectory();
            }else if(this.selectedIndex>=0 && this.selectedIndex<this.entries[1].size) {
                if(!this.pickMode) this.enterDirectory();
                else{
                	// In pick mode, the full URI of the selected folder becomes the download
                	// directory in the system config, which is saved through RmsStorage; a failure
                	// is only printed.
                	String uri= this.currentPath.toString()+(String)this.entries[1].get(this.selectedIndex);
                	try{
                		AppState.config.cacheDir= uri;
                		RmsStorage.saveSystemConfig(AppState.config);
                		this.showMessage("提示", "已经设置系统下载路径："+uri);
                	}catch(Exception e){
                		 e.printStackTrace();
                	}
                }
            }else if(this.selectedIndex < this.entries[1].size + this.entries[0].size) {
            	if(this.pickMode) return;
            	this.openFile();
            }
			return;
		}else if(keyCode==this.keyLeft){
			this.goUpDirectory();
			return;
		}else if(keyCode==this.keyRight){
			if(!this.currentPath.toString().toLowerCase().equals("file:///") && this.selectedIndex==0) {
                this.goUpDirectory();
            }else if(this.selectedIndex>=0 && this.selectedIndex<this.entries[1].size) {
                this.enterDirectory();
            }else if(this.selectedIndex < this.entries[1].size + this.entries[0].size) {
            	// On a file the right key does nothing.
            	return;
            }
		}else if(keyCode==this.keySoftRight){
			// Returns to the parent screen; the browser keeps its path and selection.
			this.display.setCurrent(this.parent);
		}
	}
	
	/**
	 * Appends the selected folder name and then resets the selection and scroll to the top before
	 * reloading. Names from listDirectory end in '/', which keeps the path in the form
	 * goUpDirectory expects; at the root, the appended name is a device root.
	 */
	private void enterDirectory() {
        if(this.selectedIndex >= 0) {
        	this.currentPath.append((String)this.entries[1].get(this.selectedIndex));
            
            // 重置选择
            this.selectedIndex = 0;
            this.topIndex = 0;
            
            this.loadDirectory();
        }
    }
	
	private void goUpDirectory() {
        String path= this.currentPath.toString();
        String lowerPath = path.toLowerCase();
        
        if (!lowerPath.equals("file:///")) {
            // 去掉最后一级目录
            int slashIndex = path.lastIndexOf('/');
            slashIndex = path.substring(0, slashIndex).lastIndexOf('/');
            this.currentPath.delete(slashIndex+1, path.length());
            
            this.loadDirectory();
            this.topIndex=0;
            this.selectedIndex = 0;
        }
    }
	
	/**
	 * The file index is the combined selection minus the folder count: with 3 folder entries,
	 * including "..", and selection 5, file 2 is used. The full URI is the current path plus that
	 * name, and its extension picks the import method.
	 */
	private void openFile() {
		String fullPath= this.currentPath.toString()+this.entries[0].get(this.selectedIndex-this.entries[1].size);
		if(fullPath.toLowerCase().endsWith(".txt")) {
			this.openTextBook(fullPath);
		}else if(fullPath.toLowerCase().endsWith(".xeb")) {
			this.openXebBook(fullPath);
		}
	}

	/**
	 * Refuses a path that is already on the shelf before asking. A worker thread then shows a
	 * confirmation and blocks in waitForResult until the dialog closes. On "yes", it saves a
	 * BookRecord of type 3 and class 1 holding the file's size, its name and its character count,
	 * then refreshes the parent bookshelf. Any other answer just clears the dialog.
	 */
	private void openTextBook(final String path) {
		if(hasBookAt(path)){
			this.showMessage(Labels.prompt, Labels.alreadyAdded);
			return;
		}
		
		// 异步操作
		new Thread(
			new Runnable() {
				public final void run() {
					dialog= new OptionDialog(Labels.prompt, Labels.addConfirmPrefix+path, display, parent, "11", width, height, footerHeight);
					dialog.show();
					repaint();
					String result= dialog.waitForResult();
					if(result.equals("yes")){
						// Clearing the dialog gives keys and painting back to the browser while
						// the file is read.
						dialog= null;
						FileConnection connection= null;
						try{
							connection= (FileConnection)Connector.open(path, Connector.READ);
						}catch (IllegalArgumentException e) {
							showMessage(Labels.prompt, Labels.openFailed);
			            	e.printStackTrace(); 
			            	return;
						}catch (Exception e) {
			            	showMessage(Labels.prompt, Labels.readFailed);
			            	e.printStackTrace(); 
			            	return;
			            }
						try{
							// 提取标题和文件大小
							if(connection.exists()){
								BookRecord storedBook= new BookRecord();
								storedBook.filePath= path;
								storedBook.type= 3;
								storedBook.fileSize= connection.fileSize();
								storedBook.addTime= System.currentTimeMillis();
								storedBook.classId= 1;
								int fromIndex= path.lastIndexOf('/');
								int endIndex= path.toLowerCase().indexOf(".txt");
								storedBook.title= path.substring(fromIndex+1, endIndex);
								// 提取总字数
								String encoding= EncodingDetector.detectEncoding(IoUtils.openStream(path));
								ConvertingReader bookContent= new ConvertingReader(IoUtils.openStream(path), encoding, null);
								// Skipping in 10240-character chunks until skip returns 0 reads
								// the whole file. Afterwards charCount holds the total number of
								// characters, which is stored as the book's charCount.
								while(bookContent.skip(10240)>0){
									// 跳过全部内容以统计字数
								}
								int charCount= bookContent.charCount;
								bookContent.close();
								storedBook.charCount= charCount;
								try{
									// A failed save shows the save error and ends without
									// refreshing the shelf; the finally block below still closes
									// the connection.
									RmsStorage.addFavor(storedBook);
								}catch(Exception e){
									showMessage(Labels.prompt, Labels.saveFailed);
									return;
								}
								((BookshelfCanvas)parent).reloadEntries();
								((BookshelfCanvas)parent).repaint();
								showMessage(Labels.prompt, Labels.addSucceeded);
							}
						}catch (Exception e) {
			            	showMessage(Labels.prompt, Labels.readFailed);
			            	e.printStackTrace(); 
			            	return;
			            }finally{
			            	// The connection is closed on each path through the try, including the
			            	// early returns inside it.
			            	if(connection!=null && connection.isOpen() ){
			    				try {connection.close();} catch (Exception e) {e.printStackTrace();}
			    			}
			            }
					}else{
						dialog= null;
						return;
					}
				}
			}
		).start();
	}

	/**
	 * Asks for confirmation first. On "yes", it checks for a duplicate, reads the XEB header and
	 * then the opf metadata, and saves a type 2 BookRecord before refreshing the parent bookshelf.
	 * Each failure after the XebFile is obtained closes it and shows a message before returning.
	 */
	private void openXebBook(final String path) {
		// 异步操作
		new Thread(
			new Runnable() {
				public final void run() {
					dialog= new OptionDialog(Labels.prompt, Labels.addConfirmPrefix+path, display, parent, "11", width, height, footerHeight);
					dialog.show();
					repaint();
					String result= dialog.waitForResult();
					if(result.equals("yes")){
						dialog= null;
						BookRecord storedBook= new BookRecord();
						storedBook.filePath= path;
						// At this point the record holds only the path, and hasBook compares it
						// with each stored book through BookRecord.equals.
						if(isBookStored(storedBook)){
							showMessage(Labels.prompt, Labels.alreadyAdded);
							return;
						}
						XebFile bookFile= XebFile.getInstance(path);
						KXmlParser parser= null;
						XebHeader header= null;
						try{
							header= bookFile.getHeader();
						}catch(Exception e){
							bookFile.close();
							e.printStackTrace();
							showMessage(Labels.prompt, Labels.openFailed);
							return;
						}
						// 判断类型
						if(header!=null){
							// 保存书籍基本信息
							storedBook.fileSize= header.size;
							// Headers whose title starts with "XEBJ" are rejected, and the file
							// is closed before the message is shown.
							if(header.title.startsWith("XEBJ")){
								bookFile.close();
								System.gc();
								Thread.yield();
								showMessage(Labels.prompt, Labels.unsupportedBook);
								return;
							}else{
								storedBook.type= 2;
							}
						}
						// A null header leaves type and fileSize at the values a new BookRecord
						// starts with, and reading continues.
						byte[] opf= null;
						// 从内容书脊文件读取元数据
						try{
							// When AppState.ready is set, the raw opf bytes are kept and parsed as
							// GBK. Otherwise they are decoded as GB2312, re-encoded as UTF-8 and
							// parsed as utf-8. The charset passed to setInput below must stay
							// paired with this branch.
							if(AppState.ready){
								opf= bookFile.loadOpfData();
							}else{
								String gbOpf= IoUtils.decodeGb2312(opf= bookFile.loadOpfData(), 0, opf.length);
								opf= gbOpf.getBytes("utf-8");
							}
						}catch(Exception e){
							bookFile.close();
							showMessage(Labels.prompt, Labels.readFailed);
							return;
						}
						// 打开内容书脊
				        if(opf!=null && opf.length>0){
				        	try{
				        		parser= new KXmlParser();
				        		ByteArrayInputStream stream= new ByteArrayInputStream(opf);
				        		if(AppState.ready){
				        			parser.setInput(stream, "GBK");
				        		}else{
				        			parser.setInput(stream, "utf-8");
				        		}
				        		
				        		String currentTag= "";
				        		// 逐个读取 XML 事件，直到文档结束
			                    int event= parser.getEventType();
			                    // The loop ends with the document. A start tag stores the element name,
			                    // and the text that follows goes to the matching field.
			                    while (event != XmlPullParser.END_DOCUMENT) {
			                    	switch (event) {
				                    	// A comment such as XebType type="book" sets classId,
				                    	// case-insensitively: "newspaper" gives 2 and "book" gives
				                    	// 1. Both the "type" and "Type" keys are read, and when
				                    	// both are present, "Type" is applied last.
				                    	case XmlPullParser.COMMENT: {
				                    		String xebText= parser.getText();
				                    		if(xebText.startsWith("XebType")){
				                    			Hashtable attributes= parseAttributes(xebText);
				                    			if(attributes!=null){
					                    			/* 解析 XebType 属性 */
					                    			if(attributes.containsKey("type")){
					                    				// newspaper/book
					                    				String xebType= (String)attributes.get("type");
					                    				if(xebType.toLowerCase().equals("newspaper")){
					                    					storedBook.classId= 2;
					                    				}else if(xebType.toLowerCase().equals("book")){
					                    					storedBook.classId= 1;
					                    				}
					                    			}
					                    			if(attributes.containsKey("Type")){
					                    				// newspaper/book
					                    				String oldXebType= (String)attributes.get("Type");
					                    				if(oldXebType.toLowerCase().equals("newspaper")){
					                    					storedBook.classId= 2;
					                    				}else if(oldXebType.toLowerCase().equals("book")){
					                    					storedBook.classId= 1;
					                    				}
					                    			}
				                    			}
				                    		}
				                    		break;
				                    	}
					                    case XmlPullParser.START_TAG:
					                    	// 记录当前元素名
					                    	currentTag= parser.getName();
					                    	break;
					                    case XmlPullParser.TEXT:
					                    	// Only the first text event after a matched dc: tag is
					                    	// used, because currentTag is reset after each match.
					                    	// Text that is exactly one newline is stored as an
					                    	// empty string. Each tag fills the field named in its
					                    	// branch as written; for example, dc:Date fills format
					                    	// and dc:Identifier fills source.
					                    	if(currentTag.equals("dc:Title")){
					                    		if(!parser.getText().equals("\n")){
					                    			storedBook.title= parser.getText();
					                    		}else{
					                    			storedBook.title= "";
					                    		}
					                    		currentTag= "";
					                        }else if(currentTag.equals("dc:Creator")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.creator= parser.getText();
					                    		}else{
					                    			storedBook.creator= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Subject")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.subject= parser.getText();
					                    		}else{
					                    			storedBook.subject= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Description")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.description= parser.getText();
					                    		}else{
					                    			storedBook.description= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Publisher")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.publisher= parser.getText();
					                    		}else{
					                    			storedBook.publisher= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Contributor")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.contributor= parser.getText();
					                    		}else{
					                    			storedBook.contributor= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Date")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.format= parser.getText();
					                    		}else{
					                    			storedBook.format= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Type")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.language= parser.getText();
					                    		}else{
					                    			storedBook.language= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Format")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.rights= parser.getText();
					                    		}else{
					                    			storedBook.rights= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Identifier")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.source= parser.getText();
					                    		}else{
					                    			storedBook.source= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Source")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.relation= parser.getText();
					                    		}else{
					                    			storedBook.relation= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Language")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.coverage= parser.getText();
					                    		}else{
					                    			storedBook.coverage= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Relation")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.dateText= parser.getText();
					                    		}else{
					                    			storedBook.dateText= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Coverage")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.notes= parser.getText();
					                    		}else{
					                    			storedBook.notes= "";
					                    		}
					                        	currentTag= "";
					                        }else if(currentTag.equals("dc:Rights")){
					                        	if(!parser.getText().equals("\n")){
					                        		storedBook.keywords= parser.getText();
					                    		}else{
					                    			storedBook.keywords= "";
					                    		}
					                        	currentTag= "";
					                        }
				                    		break;
				                    }
			                        // Unlike next, nextToken also returns COMMENT events, and the
			                        // XebType branch above depends on them.
			                        event= parser.nextToken();
			                    }
			                    // System.gc and Thread.yield only hint the VM to reclaim the opf
			                    // buffers before the save goes on.
			                    stream.close();
			        			System.gc();
			        			Thread.yield();
			        		} catch (Exception e) {
			        			bookFile.close();
			        			showMessage(Labels.prompt, Labels.readFailed);
			        			return;
			        		}
				        }
						
						// 添加元数据
						storedBook.addTime= System.currentTimeMillis();
						bookFile.close();
						System.gc();
						Thread.yield();
						
						try{
							// A failed save shows the save error and skips the shelf refresh; the
							// XebFile is already closed at this point.
							RmsStorage.addFavor(storedBook);
						}catch(Exception e){
							showMessage(Labels.prompt, Labels.saveFailed);
							return;
						}
						((BookshelfCanvas)parent).reloadEntries();
						((BookshelfCanvas)parent).repaint();
						showMessage(Labels.prompt, Labels.addSucceeded);
						return;
					}else{
						dialog= null;
						return;
					}
				}
			}
		).start();
	}
	
	/**
	 * 解析 XML 元素属性
	 */
	private static Hashtable parseAttributes(String content) {
		// Reads name="value" pairs by scanning characters. Ordinary characters collect in a
		// buffer, '=' turns the buffer into the pending name, a space empties the buffer even
		// between quotes, and each closing quote stores the buffer as the value. For XebType
		// type="book", "XebType" is dropped at the space, "type" becomes the name and "book" its
		// value. The table returned is never null, and a repeated name replaces the earlier value.
		Hashtable stackAttributes= new Hashtable();
		StringBuffer strBuffer= new StringBuffer();
		String attrName= "";
		boolean quoteStart= false;
		char ch;
		for(int i=0; i<content.length(); i++){
			ch= content.charAt(i);
			switch(ch){
				case '=':
					attrName= strBuffer.toString();
					strBuffer.delete(0, strBuffer.length());
					break;
				case '"':
					if(quoteStart){
						stackAttributes.put(attrName, strBuffer.toString());
						strBuffer.delete(0, strBuffer.length());
						quoteStart= false;
					}else{
						quoteStart= true;
					}
					break;
				case ' ':
					strBuffer.delete(0, strBuffer.length());
					break;
				default:
					strBuffer.append(content.charAt(i));	
			}
		}
		return stackAttributes;
	}

	/**
	 * 判断收藏中是否已有与之相等的书
	 */
	private static boolean hasBook(BookRecord storedBook){
		// A failed load is printed and treated as an empty shelf, so the result is false;
		// otherwise stored records are compared with BookRecord.equals until the first match.
		ObjectList books= null;
		try{
			books= RmsStorage.loadFavors();
		}catch(Exception e){
			e.printStackTrace();
		}
		if(books!=null){
			boolean contained= false;
			for(int i=0; i<books.size; i++){
				if(((BookRecord)books.get(i)).equals(storedBook)){
					contained= true;
					break;
				}
			}
			if(contained==true) return true;
		}
		return false;
	}
	
	/**
	 * 按路径判断是否有该书了
	 */
	private static boolean hasBookAt(String path){
		// Same scan as hasBook, but it matches on filePath alone, compared exactly with
		// String.equals.
		ObjectList books= null;
		try{
			books= RmsStorage.loadFavors();
		}catch(Exception e){
			e.printStackTrace();
		}
		if(books!=null){
			boolean contained= false;
			for(int i=0; i<books.size; i++){
				if(((BookRecord)books.get(i)).filePath.equals(path)){
					contained= true;
					break;
				}
			}
			if(contained==true) return true;
		}
		return false;
	}
	
	/**
	 * Shows a notice on its own thread, so the caller returns at once. The browser itself is the
	 * notice's parent, whereas the confirmation dialogs take the bookshelf screen. The thread
	 * blocks in waitForResult, ignores the answer, then repaints and clears the dialog.
	 */
	private void showMessage(final String title, final String message) {
		// 异步操作
		new Thread(
			new Runnable() {
				public final void run() {
					dialog= new OptionDialog(title, message, display, FileBrowser.this, "11", FileBrowser.this.width, FileBrowser.this.height, footerHeight);
					dialog.show();
					FileBrowser.this.repaint();
					// 等待用户选择
					dialog.waitForResult();
					FileBrowser.this.repaint();
					dialog= null;
				}
			}
		).start();
	}

	/**
	 * Draws up to visibleRows rows starting at topIndex, folders first and then files. rowIndex
	 * carries the combined index across both loops, so the row equal to selectedIndex is
	 * highlighted. Text starts 18 pixels right of leftPadding to leave room for the icon, and is
	 * centred vertically in rowHeight.
	 */
	private void drawList(Graphics g, int startY) {
		int y= startY+this.topGap;
        int filesCount= this.entries[0].size;
        int dirsCount= this.entries[1].size;
        int rowIndex= this.topIndex;  // 起始索引
        g.setFont(AppState.defaultFont);
        
        // 显示目录
        if(this.topIndex< dirsCount){
	        for(int i=this.topIndex; 
	            i< dirsCount && (i-this.topIndex)<this.visibleRows; 
	            i++, rowIndex++) {
	        	if(this.selectedIndex==rowIndex) {
	                // 高亮显示
	        		g.setColor(this.textColor);
	            	// The highlight is a textColor bar that starts 2 pixels left of the text and
	            	// is as tall as the font; the text is then drawn over it in highlightColor.
	            	g.fillRect(this.leftPadding+18-2, y+(this.rowHeight-AppState.defaultFont.getHeight())/2, this.width-2*this.leftPadding, g.getFont().getHeight());
	            	g.setColor(this.highlightColor);
	            }else{
	            	g.setColor(this.textColor);
	            }
	            
	            // 绘制文件夹图标
	        	if(ImageResources.getInstance().folderFileIcon!=null){
	            	g.drawImage(ImageResources.getInstance().folderFileIcon, this.leftPadding, y+(this.rowHeight-ImageResources.getInstance().folderFileIcon.getHeight())/2, Graphics.LEFT | Graphics.TOP);
	        	}
	        	// 绘制文件名
	            g.drawString(this.entries[1].get(i).toString(), this.leftPadding+18, y+(this.rowHeight-AppState.defaultFont.getHeight())/2, Graphics.LEFT | Graphics.TOP);
	            
	            y += this.rowHeight;
	        }
        }
        
        // 显示文件
        int fileDrawnIndex;
        // Files start where the folders run out: with 3 folder entries and topIndex 5, the first
        // file drawn is file 2. When topIndex is at or before the last folder, files start at 0
        // and fill only the rows the folders left.
        if(this.topIndex > dirsCount) {
            fileDrawnIndex= this.topIndex - dirsCount;
        } else {
            fileDrawnIndex= 0;
        }
        
        // The row limit counts the folder rows already drawn, because rowIndex carries on from the
        // folder loop.
        for(int i= fileDrawnIndex; 
            i< filesCount && (rowIndex-this.topIndex)<this.visibleRows; 
            i++, rowIndex++) {
        	if(this.selectedIndex==rowIndex) {
        		g.setColor(this.textColor);
        		g.fillRect(this.leftPadding+18-2, y+(this.rowHeight-AppState.defaultFont.getHeight())/2, this.width-2*this.leftPadding, g.getFont().getHeight());
                g.setColor(this.highlightColor);
            }else{
            	g.setColor(this.textColor);
            }
            
            // 根据文件类型选择图标
            if(this.entries[0].get(i).toString().toLowerCase().endsWith(".xeb")){
	            if(ImageResources.getInstance().xebFileIcon!=null){
	        		g.drawImage(ImageResources.getInstance().xebFileIcon, this.leftPadding, y+(this.rowHeight-ImageResources.getInstance().xebFileIcon.getHeight())/2, Graphics.LEFT | Graphics.TOP);
	            }
            }else if(this.entries[0].get(i).toString().toLowerCase().endsWith(".txt")){
               	if(ImageResources.getInstance().txtFileIcon!=null){
           			g.drawImage(ImageResources.getInstance().txtFileIcon, this.leftPadding, y+(this.rowHeight-ImageResources.getInstance().txtFileIcon.getHeight())/2, Graphics.LEFT | Graphics.TOP);
            	}
            }
            g.drawString(this.entries[0].get(i).toString(), this.leftPadding+18, y+(this.rowHeight-AppState.defaultFont.getHeight())/2, Graphics.LEFT | Graphics.TOP);
            
            y += this.rowHeight;
        }
    }

	/**
	 * Draws the header, then the list, then the footer labels, and any dialog last so it covers
	 * them. The left label mirrors what the left soft key would do in keyPressed: up a level on
	 * "..", choose or open a folder, add a book on a file, or blank for a file in pick mode.
	 */
	public final void paint(Graphics g){
		super.paint(g);
		g.setFont(AppState.defaultFont);
		AppState.defaultFont.getHeight();
		this.drawHeader(g);
		this.drawList(g, this.headerHeight);
		// 绘制底部软键
		if(!this.currentPath.toString().toLowerCase().equals("file:///") && this.selectedIndex==0) {
			this.drawSoftKeys(g, Labels.upLevel, Labels.back);
        }else if(this.selectedIndex>=0 && this.selectedIndex<this.entries[1].size) {
        	if(this.pickMode) this.drawSoftKeys(g, Labels.choose, Labels.back);
        	else this.drawSoftKeys(g, Labels.openFolder, Labels.back);
        }else if(this.selectedIndex < this.entries[1].size + this.entries[0].size) {
        	if(this.pickMode) this.drawSoftKeys(g, "", Labels.back);
        	else this.drawSoftKeys(g, Labels.addBook, Labels.back);
        }else{
        	if(this.pickMode) this.drawSoftKeys(g, "", Labels.back);
        	else this.drawSoftKeys(g, Labels.addBook, Labels.back);
        }
		
		if(this.dialog!=null){
			this.dialog.drawScreen(g);
		}
	}
	
	private void drawSoftKeys(Graphics g, String leftKey, String rightKey){
		// 底部软键
		if(ImageResources.getInstance().bottomMenuBar!=null){
			// The footer image is placed at height minus footerHeight, which initLayout took from
			// this same image.
			g.drawImage(ImageResources.getInstance().bottomMenuBar, 0, this.footerHeight>0?this.height-this.footerHeight:this.height-ImageResources.getInstance().bottomMenuBar.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		
		g.setColor(this.barColor);
    	// The left label sits at leftPadding and the right label is right-aligned by its string
    	// width; both are centred vertically in the footer.
    	g.drawString(leftKey, this.leftPadding, this.height-this.footerHeight+(this.footerHeight-g.getFont().getHeight())/2, Graphics.LEFT | Graphics.TOP);
    	g.drawString(rightKey, this.width-g.getFont().stringWidth(rightKey)-this.leftPadding, this.height-this.footerHeight+(this.footerHeight-g.getFont().getHeight())/2, Graphics.LEFT | Graphics.TOP);
	}

	private void drawHeader(Graphics g){
		int oldColor= g.getColor();
		// 绘制顶部状态栏背景
		if(ImageResources.getInstance().titleHeadBar!=null){
			g.drawImage(ImageResources.getInstance().titleHeadBar, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		// 绘制标题
		g.setColor(this.barColor);
		if(this.currentPath.length()<=8){
			g.drawString(Labels.fileBrowserTitle, this.leftPadding, this.headerHeight>g.getFont().getHeight()?(this.headerHeight-g.getFont().getHeight())/2:0, Graphics.LEFT | Graphics.TOP);
		}else{
			g.drawString(this.currentPath.toString().substring(8, this.currentPath.length()), this.leftPadding, this.headerHeight>g.getFont().getHeight()?(this.headerHeight-g.getFont().getHeight())/2:0, Graphics.LEFT | Graphics.TOP);
		}
		
		g.setColor(oldColor);
	}

	/**
	 * These accessors let the anonymous loader thread in loadDirectory read the path and clear or
	 * replace the lists.
	 */
	private StringBuffer getCurrentPath(){
		return this.currentPath;
	}

	private ObjectList[] getEntries(){
		return this.entries;
	}

	private ObjectList[] setEntries(ObjectList[] objArray){
		return this.entries= objArray;
	}

	/**
	 * Delegates to the static hasBook; the XEB import thread calls it before reading the file.
	 */
	private boolean isBookStored(BookRecord b1){
		return FileBrowser.hasBook(b1);
	}
}

/*
 * Holds the program's user-visible strings in public static fields that screens and dialogs read
 * directly, and fills them through loadLanguage from one of two private loaders chosen by a
 * UserConfig's language value. The fields are null until loadLanguage has run, so it has to be
 * called before any screen builds a Command or label from them; DetailScreen, for example, reads
 * okLabel and back when it is constructed. Calling loadLanguage again overwrites the fields, but
 * objects that already took a string keep the one they were given, so screens built earlier do not
 * change language until they are rebuilt.
 */
package unnamed;

/**
 * UI strings of the current language. loadLanguage assigns every field: language 2 is English,
 * 1 and any other value Chinese.
 */
public final class Labels {
	/**
	 * Shared command labels and general prompts and messages, used across dialogs; okLabel and
	 * back become the OK and Back commands of DetailScreen.
	 */
	public static String menu;
	public static String cancel;
	public static String back;
	public static String exit;
	public static String prompt;
	public static String okLabel;
	public static String acceptLabel;
	public static String exitConfirm;
	public static String retryMessage;
	public static String deleteMessage;
	public static String errorMessage;

	/**
	 * Bookshelf menu entries: file operations, category filter, search, sort order and the
	 * language submenu with its three choices.
	 */
	public static String menuFile;
	public static String menuList;
	public static String menuSearch;
	public static String menuSort;
	public static String menuLanguage;
	public static String intro;
	public static String help;
	public static String delete;
	public static String noneItem;
	public static String openLocal;
	public static String deleteEntry;
	public static String sortByTime;
	public static String sortBySize;
	public static String closeItem;
	public static String detailItem;
	public static String fileBrowserItem;
	public static String languageEnglish;
	public static String languageChinese;
	public static String languageOther;
	public static String allItem;

	/**
	 * Reading-screen options: jumps, bookmark commands and their result messages, three font
	 * sizes, four background skins and the status bar toggle.
	 */
	public static String menuTitle;
	public static String jump;
	public static String firstPage;
	public static String lastRead;
	public static String bookmarkMenu;
	public static String addBookmark;
	public static String bookmarkList;
	public static String fontSize;
	public static String smallFont;
	public static String mediumFont;
	public static String largeFont;
	public static String skin;
	public static String skin1;
	public static String skin2;
	public static String skin3;
	public static String skin4;
	public static String toggleStatusBar;
	public static String bookmarkSaved;
	public static String bookmarkNotSaved;
	public static String bookmarkSaveFailed;
	/** XEB reader: start, previous and next chapter, end, guide and contents entries. */
	public static String startPosition;
	public static String previousChapter;
	public static String nextChapter;
	public static String endPosition;
	public static String backToGuide;
	public static String catalog;
	/** XEB reader: "does not exist", "already the first chapter", "already the last chapter". */
	public static String notExist;
	public static String firstChapterReached;
	public static String lastChapterReached;

	/**
	 * Bookmark list screen; in the Chinese set open holds the same text as jump, while the English
	 * set gives them different wording.
	 */
	public static String open;
	public static String deleteAll;
	public static String refresh;
	public static String listTitle;

	/**
	 * Help screen text, in heading, item and detail pairs; the heading and item strings carry
	 * their own numbering, so the help screen can show them as given.
	 */
	public static String version;
	public static String helpFunctionsHeading;
	public static String helpFunctionsIntro;
	public static String helpReadingItem;
	public static String helpReadingDetail;
	public static String helpShelfItem;
	public static String helpShelfDetail;
	public static String helpFormatsItem;
	public static String helpFormatsDetail;
	public static String helpGetItem;
	public static String helpGetDetail;

	/**
	 * File browser screen and the messages for adding a book to the shelf; addConfirmPrefix ends
	 * with a colon (full-width in the Chinese set) so that text placed after it reads as what is
	 * being added.
	 */
	public static String fileBrowserTitle;
	public static String upLevel;
	public static String openFolder;
	public static String choose;
	public static String addBook;
	public static String addConfirmPrefix;
	public static String addSucceeded;
	public static String alreadyAdded;
	public static String openFailed;
	public static String readFailed;
	public static String saveFailed;
	public static String unsupportedBook;

	/**
	 * Only the exact value 2 selects English; 0, 1, negative numbers and any other value fall to
	 * the Chinese set. Both loaders assign the same fields, so switching language replaces every
	 * string and none of the other language is left behind.
	 */
	public static void loadLanguage(UserConfig config) {
		if (config.language == 2) {
			loadEnglish();
		} else {
			loadChinese();
		}
	}

	/**
	 * The Chinese set, which is also the fallback for every language value other than 2.
	 */
	private static void loadChinese() {
		menu = "菜单";
		cancel = "取消";
		back = "返回";
		exit = "退出";
		prompt = "提示";
		okLabel = "确定";
		acceptLabel = "接受";
		exitConfirm = "确定退出吗？";
		retryMessage = "保存设置失败！";
		deleteMessage = "确定删除该文件吗？";
		errorMessage = "打开文件失败！";

		menuFile = "操作";
		menuList = "分类";
		menuSearch = "搜索";
		menuSort = "排序";
		menuLanguage = "语言";
		intro = "简介";
		help = "帮助";
		delete = "删除";
		noneItem = "无";
		openLocal = "上架";
		deleteEntry = "下架";
		sortByTime = "最近阅读";
		sortBySize = "文件大小";
		closeItem = "关闭";
		detailItem = "日志";
		fileBrowserItem = "下载目录";
		languageEnglish = "英文";
		languageChinese = "中文";
		languageOther = "繁體中文";
		allItem = "全部";

		menuTitle = "选项";
		jump = "跳转";
		// firstPage and startPosition hold identical Chinese text, one used on the reading menu
		// and the other in the XEB chapter navigation.
		firstPage = "开始位置";
		lastRead = "上次阅读";
		bookmarkMenu = "书签";
		addBookmark = "添加书签";
		bookmarkList = "书签管理";
		fontSize = "字体";
		smallFont = "小";
		mediumFont = "中";
		largeFont = "大";
		skin = "背景";
		skin1 = "默认";
		skin2 = "羊皮纸";
		skin3 = "磨砂灰";
		skin4 = "象牙白";
		toggleStatusBar = "状态栏";
		bookmarkSaved = "添加书签成功！";
		bookmarkNotSaved = "书签已经存在！";
		bookmarkSaveFailed = "添加书签失败！";
		startPosition = "开始位置";
		previousChapter = "上一章";
		nextChapter = "下一章";
		endPosition = "结尾";
		backToGuide = "返回导读";
		catalog = "目录";
		notExist = "不存在！";
		firstChapterReached = "已经是第一章！";
		lastChapterReached = "已经是最后一章！";

		open = "跳转";
		deleteAll = "全部删除";
		refresh = "刷新";
		listTitle = "书签列表";

		version = "版本";
		helpFunctionsHeading = "一、功能概述";
		helpFunctionsIntro = "示例阅读器阅读软件是XEB格式电子书籍阅读软件，实现了便携移动终端上XEB电子书的阅读。";
		helpReadingItem = "1． 阅读XEB电子图书";
		helpReadingDetail = "页面跳转、目录跳转、字体设置、背景图片设置";
		helpShelfItem = "2． 管理手机中的XEB电子图书";
		helpShelfDetail = "书库形式的书籍列表、便捷的图书排序";
		helpFormatsItem = "3． 支持文件格式";
		helpFormatsDetail = "XEB及TXT";
		helpGetItem = "二、如何获得XEB电子图书";
		helpGetDetail = "可通过手机访问我们的wap网站http://wap.reader.example来获得充足的图书资源。";

		fileBrowserTitle = "文件浏览";
		upLevel = "上一级";
		openFolder = "打开";
		choose = "选择";
		addBook = "添加";
		addConfirmPrefix = "添加到书架：";
		addSucceeded = "添加成功！";
		alreadyAdded = "该书已在书架中！";
		openFailed = "打开文件失败！";
		readFailed = "读取文件失败！";
		saveFailed = "保存失败！";
		unsupportedBook = "不支持该图书！";
	}

	/**
	 * The English set, assigned in the same order and grouping as the Chinese loader so that a
	 * string missing from one list is easy to spot against the other.
	 */
	private static void loadEnglish() {
		menu = "Menu";
		cancel = "Cancel";
		back = "Back";
		exit = "Exit";
		prompt = "Prompt";
		okLabel = "Ok";
		acceptLabel = "Accept";
		exitConfirm = "Exit the program?";
		retryMessage = "Could not save the settings!";
		deleteMessage = "Are you sure to delete this file?";
		errorMessage = "Cannot open the file!";

		menuFile = "Operate";
		menuList = "Category";
		menuSearch = "Search";
		menuSort = "Sort";
		menuLanguage = "Language";
		intro = "Intro";
		help = "Help";
		delete = "Delete";
		noneItem = "None";
		openLocal = "On-shelf";
		deleteEntry = "Off-shelf";
		sortByTime = "Latest Reading";
		sortBySize = "File Size";
		closeItem = "Close";
		detailItem = "Log";
		fileBrowserItem = "Download folder";
		languageEnglish = "English";
		languageChinese = "Chinese";
		languageOther = "Traditional Chinese";
		allItem = "All";

		menuTitle = "Options";
		jump = "Jump";
		firstPage = "First page";
		lastRead = "Last read";
		bookmarkMenu = "Bookmark";
		addBookmark = "Add bookmark";
		bookmarkList = "Bookmark Management";
		fontSize = "Font";
		smallFont = "Small";
		mediumFont = "Medium";
		largeFont = "Large";
		skin = "Background";
		skin1 = "Automatic";
		skin2 = "Parchment";
		skin3 = "Matte Grey";
		skin4 = "Ivory";
		toggleStatusBar = "Status bar";
		bookmarkSaved = "Successfully add a new bookmark!";
		bookmarkNotSaved = "The bookmark already exists!";
		bookmarkSaveFailed = "Could not add the bookmark!";
		startPosition = "Starting position";
		previousChapter = "Previous Chapter";
		nextChapter = "Next Chapter";
		endPosition = "Ending";
		backToGuide = "Back to Guide";
		catalog = "Catalog";
		notExist = "does not exist!";
		firstChapterReached = "This is the first chapter!";
		lastChapterReached = "This is the last chapter!";

		open = "Jump to";
		deleteAll = "Delete all";
		refresh = "Refresh";
		listTitle = "Bookmarks";

		version = "Version";
		helpFunctionsHeading = "1. Features";
		helpFunctionsIntro = "The reader shows XEB e-books on portable devices.";
		helpReadingItem = "1. Reading XEB books";
		helpReadingDetail = "Page and chapter jumps, font size, background";
		helpShelfItem = "2. Managing the books on the phone";
		helpShelfDetail = "A bookshelf list, sorted as you like";
		helpFormatsItem = "3. File formats";
		helpFormatsDetail = "XEB and TXT";
		helpGetItem = "2. Getting XEB books";
		helpGetDetail = "Visit http://wap.reader.example from your phone for books.";

		fileBrowserTitle = "File browser";
		upLevel = "Up";
		openFolder = "Open";
		choose = "Choose";
		addBook = "Add";
		addConfirmPrefix = "Add to the shelf: ";
		addSucceeded = "Added!";
		alreadyAdded = "This book is already on the shelf!";
		openFailed = "Cannot open the file!";
		readFailed = "Cannot read the file!";
		saveFailed = "Could not save!";
		unsupportedBook = "This book is not supported!";
	}
}

/*
 * Shows a scrollable full-screen text page: either a short introduction assembled from localized
 * labels, or a long built-in help text in Chinese or English. The constructor measures the header
 * and footer bars, then splits every paragraph into rows that fit the display width and stores
 * them in a list. Painting draws only the window of that list that starts at scrollOffset. Key
 * presses move the window one row at a time and repaint; the right soft key drops the list and
 * returns to the screen that opened this one.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <p>Description:帮助界面
 */
public final class HelpScreen extends KeyCanvas
{
    /**
     * The screen that the right soft key restores, and the Display used to switch back to it.
     */
    private Displayable previous;
    private Display display;

    /**
     * margin is the inset in pixels left and right of the text, so the wrap width is width - 2 *
     * margin; it also sets the gap below the header and the inset of the footer labels.
     * lineSpacing is the extra pixels added between text rows.
     */
    private int margin = 3;
    private int lineSpacing = 2;
    /**
     * Heights of the title and bottom bar images. Each stays 0 when its image is absent, and the
     * text area then extends over that space.
     */
    private int headerHeight;
    private int footerHeight;

    /**
     * Font used both to measure characters while wrapping and to draw, so wrapped rows match what
     * is painted.
     */
    private Font font;

    /**
     * Help paragraphs, one row per language: row 0 is read for Chinese and for any unrecognized
     * language setting, row 1 for English. Each string is one paragraph that wrapText splits into
     * screen rows. Strings made only of spaces become blank separator rows, because their measured
     * width is not zero.
     */
    private String[][] helpText = {
        {
            "示例阅读器帮助",
            "一、功能概述",
            "示例阅读器阅读软件是由示例软件公司开发的XEB格式电子书籍阅读软件。该产品将XEB格式延伸到小型阅读终端设备上，实现了便携移动终端上XEB电子书的阅读。",
            "产品的主要功能概括如下：",
            "1． 阅读XEB电子图书",
            "    页面跳转、目录跳转",
            "    字体设置",
            "    背景图片设置",
            "2． 管理手机中的XEB电子图书",
            "    书库形式的书籍列表",
            "    便捷的图书排序",
            "3． 支持文件格式",
            "    XEB及TXT",
            "    ",
            "二、如何获得XEB电子图书",
            "可通过手机访问我们的wap网站http://wap.reader.example来获得充足的图书资源。也可以通过访问我们的互联网网站：http://www.reader.example，了解相关信息",
            "    ",
            "三、如何阅读",
            "[返回列表]",
            "选择菜单“关闭”，即可返回书架界面",
            "[内容跳转]",
            "1.开始位置:",
            "跳转到文件的开始位置",
            "2.上一章:",
            "该功能只在阅读XEB文件时出现。如果阅读的是XEB电子报跳转XEB文件的上一新闻位置；如果阅读的是XEB电子书跳转XEB文件的上一章内容",
            "3.下一章:",
            "该功能只在阅读XEB文件时出现。如果阅读的是XEB电子报跳转XEB文件的下一新闻位置；如果阅读的是XEB电子书跳转XEB文件的下一章内容",
            "4.结尾:",
            "跳转到文件的结束位置",
            "[书签操作]",
            "1.添加书签：",
            "选择添加书签时，会把当前页面抽取一句话作为书签标题，添加到书签管理。添加成功会提示“添加书签成功！”，如果书签已经添加，提示“书签已经存在！”",
            "2.删除书签：",
            "进入书签管理界面，可以对选中的书签进行删除操作，删除该选中的书签内容",
            "3.书签跳转：",
            "进入书签管理界面，可以对选中的书签进行跳转操作，跳转至该书签内容标示的位置",
            "[返回导读]",
            "该功能只在阅读XEB文件时出现。如果阅读的是XEB电子报，选择返回导读，跳转到导读界面；如果阅读的是XEB电子书，菜单内容变更为“目录”，选择返回目录，调整目录页面",
            "[设置]",
            "在图书阅读界面，打开“选项”主菜单，选择“字体”或者“背景”，可对当前阅读进行设置",
            "1.字号设置：在图书阅读界面，打开“选项”主菜单，选择“字体”，打开二级菜单可以对字号进行小、中、大设置",
            "2.背景设置：在图书阅读界面，打开“选项”主菜单，选择“背景”，打开二级菜单可以对字号进行设置，背景设置分为：默认（黑字白底）、羊皮纸、磨砂灰、象牙白",
            "书架操作",
            "书架提供给用户一个集中浏览和管理图书的窗口，使图书的管理和阅读更有序、更方便。在书架界面，可以通过方向键前后翻页和上下滚动选择，按确认键可阅读已上架图书",
            "[图书操作]",
            "1.图书上架：",
            "加入图书就是将下载并拷贝到手机中的XEB或TXT文件加入到书架的图书列表中",
            "使用导航键选择要上架的图书，然后打开“菜单”，选择“操作”菜单，展开二级菜单，选择“上架”，进入手机根目录，选择电子图书XEB或TXT文件存放的位置，将显示电子书文件列表。用导航键选择需要上架的图书文件，按确认键确定上架，或者选择界面左下方“选定”，即可完成图书的上架。选择“退出”菜单返回书架",
            "2.图书下架：",
            "使用导航键选择要下架的图书，然后打开“菜单”，选择“操作”菜单，展开二级菜单，选择“下架”，该书即从书架中消失",
            "3.删除图书：",
            "使用导航键选择要删除的图书，然后打开“菜单”，选择“操作”菜单，展开二级菜单，选择“删除”，确认提示“确定删除该文件吗？”，选择“确定”删除图书，选择“取消”放弃操作",
            "[分类设置]",
            "1.全部图书：",
            "收藏夹界面下方显示当前书籍列表所在页和总共页数，可使用导航键上下按键选择，左右键翻页选择",
            "2.XEB格式：",
            "分类选择XEB格式，在收藏夹界面列出所有XEB格式电子书",
            "3.TXT格式：",
            "分类选择TXT格式，在收藏夹界面列出所有TXT格式电子书",
            "[图书排序]",
            "打开书架界面功能菜单中“排序”，展开二级菜单，可以使用“最近阅读”、“文件大小”二种方式对当前书架图书列表进行升序排序。默认为“最近阅读”排序",
            "[语言设置]",
            "中英文语言切换，适应不同的用户需求",
            "1.中文",
            "选择中文应用，菜单以及界面切换为中文状态",
            "2.英文",
            "选择英文应用，菜单以及界面切换为英文状态",
            "更多详细的操作请参考《示例阅读器用户手册》相关说明",
            "   ",
            "FAQ",
            "◆ “删除图书”和“图书下架”有何不同?",
            "删除图书是将XEB或TXT电子书及相关文件从设备中删除掉，操作前应小心",
            "图书下架只是把XEB或TXT电子书从书架下架，文件依然在设备中，可以通过图书上架再次加入书架",
            "◆ 阅读电子书时如何进行翻页?",
            "在阅读xeb格式电子书时，你可以通过上下方向键来进行翻页阅读，对于电子报文件你也可以通过前后方向键进行章节切换",
            "◆ 如何获得电子书?",
            "可通过手机访问我们的wap网站http://wap.reader.example来获得充足的图书资源。也可以通过访问我们的互联网网站：http://www.reader.example，了解相关信息",
            "◆ 有问题或建议如何联系我们?",
            "可以通过我们的客服渠道与我们进行沟通：客服邮箱（support@reader.example）；短信通道（10650000000000）；客服电话：400-000-0000"
        },
        {
            "Help for SampleReader",
            "Functions",
            "SampleReader is an XEB-format e-book reading software, developed by Sample Software Co. SampleReader allows small reading terminals to use XEB-format files, which makes it possible to read XEB-format e-books on a portable terminal.",
            "The main functions of SampleReader software are as the following:",
            "1.\tXEB-format e-books reading",
            "   Page jump and content jump.",
            "   Font settings.",
            "   Background picture settings.",
            "2.\tIn-phone XEB-format e-books managing",
            "   Booklists in the form of that in a stack.",
            "   Easy sorting and searching.",
            "3.\tFile formats supported",
            "   XEB and TXT formats.",
            "   ",
            "How to get your XEB-format e-books",
            "Visit http://wap.reader.example with your cell phone for e-book resources. Or visit our website http://www.reader.example for more information",
            "   ",
            "How to use the software for reading",
            "[Catalog Jump]",
            "1.\tStarting position:",
            "   Jump to the starting position of a file.",
            "2.\tPrevious Chapter:",
            "   It only functions in reading an XEB file, to return to the previous chapter of the current file.",
            "3.\tNext Chapter:",
            "   It only functions in reading an XEB file, to go to the next chapter of the current file.",
            "4.\tEnding:",
            "   Go to the end of the current file.",
            "   ",
            "[Bookmark]",
            "1.\tAdd a new bookmark:",
            "   A sentence on the current page will be drawn as the bookmark title and added to the bookmark management when adding a new bookmark. ‘Successfully add a new bookmark!’ will be displayed when a bookmark is added with success. If the bookmark has been already existed in the list, ‘The bookmark already exists!’ will be displayed.",
            "2.\tDelete a bookmark:",
            "   Enter into ‘Bookmark Management’, and select a bookmark to be operated. Select ‘Delete’ and the selected bookmark will be deleted.",
            "3.\tBookmark jump:",
            "   Enter into ‘Bookmark Management’, and select a bookmark to be operated. Select ‘Jump to’ and you will go to the current bookmark.",
            "   ",
            "[Back to Guide]",
            "It only functions in reading an XEB file. The content of Menu changes to ‘Catalog’. Select to go back to Catalog and adjust the Catalog page.",
            "   ",
            "[Settings]",
            "On the e-book reading page, open ‘Options’ main menu, select ‘Font’ or ‘Background’, and then make desired settings to the current page.",
            "1.\tFont Size: On the reading page, open ‘Options’ main menu, select ‘Font’, then open the secondary menu and make settings to Font Size, choosing from ‘Small’, ‘Medium’ and ‘Large’.",
            "2.\tBackground: On the reading page, open ‘Options’ main menu, select ‘Background’, then open the secondary menu and make settings to Background, choosing from ‘Automatic (black characters on the white background)’, ‘Parchment’, ‘Matte Grey’ and ‘Ivory’.",
            "Operations on Shelf",
            "‘Shelf’ provides users with a window for browsing and managing their e-books, which makes it more orderly and easier to manage and read your e-books. On the ‘Shelf’ page, turn pages and browse in one page by using directional keys, and read an on-shelf e-book by pressing ‘Ok’ key.",
            "   ",
            "[Operations on e-books]",
            "1.\tPut e-books on shelf:",
            "   Adding e-books is the process of adding the XEB or TXT files downloaded and copied into your cell phone to the booklist of the ‘Shelf’.",
            "   Select an e-book(s) to be deleted by using directional keys, open ‘Menu’, then select ‘Operate’ to open the secondary menu, and then select ‘On-shelf’ to enter into the root menu of your cell phone. Select a saving position for the XEB- or TXT-format e-book files and a file list of e-books will be displayed. Select the desired e-books to be on shelf by using directional keys and press ‘Ok’ key to confirm. Or select ‘Select’ at the left lower corner of the page to finish the process. Select ‘Exit’ to go back to the ‘Shelf’ page.",
            "2.\tTake e-books off shelf:",
            "Select desired e-books to be taken off shelf, open ‘Menu’, then select ‘Operate’ to open the secondary menu, and then select ‘Off-shelf’. The selected book(s) will disappear from Shelf.",
            "3.\tDelete e-books:",
            "Select desired e-books to be deleted, open ‘Menu’, then select ‘Operate’ to open the secondary menu, and then select ‘Delete’. For Prompting message ‘Are you sure to delete this file?’, select ‘Ok’ to delete the book(s) and ‘Cancel’ to cancel the operation.",
            "   ",
            "[Category Settings]",
            "1.\tAll:",
            "   At the bottom of the Favorites page display the page number and the number of pages of the current booklist. Select your desired book(s) by using ‘Up’ and ‘Down’ keys on the current page, and turn pages by using ‘Left’ or ‘Right’ key.",
            "2.\tXEB format:",
            "   Selection of XEB-format category. All the XEB-format e-books are listed on the Favorites page.",
            "3.\tTXT format:",
            "   Selection of TXT-format category. All the TXT-format e-books are listed on the Favorites page.",
            "   ",
            "[Sort]",
            "Open ‘Sort’ in the Function Menu on the Shelf page to open the secondary menu and sort your e-book list of the current Shelf in ascending order according to ‘Latest Reading’ or ‘File Size’. The automatic way of sorting is ‘Latest Reading’.",
            "   ",
            "[Language Settings]",
            "Interface language can be switched between Chinese and English for users:",
            "1.\tChinese",
            "   Select Chinese applications. Menus and interface language is switched to Chinese.",
            "2.\tEnglish",
            "   Select English applications. Menus and interface language is switched to English.",
            "   ",
            "Please refer to related sections in ‘SampleReader Manual’ for more information on operations.",
            "   ",
            "FAQ",
            "\uf075\tWhat is the difference between ‘Delete’ and ‘Off-shelf’?",
            "‘Delete’ operation will remove XEB- or TXT-format e-books and the related files from your equipment. You have to be careful before make this operation.",
            "‘Off-shelf’ operation only takes your e-book(s) from Shelf, but the files are still in your equipment. You can put these books on shelf again through ‘On-shelf’ operation.",
            "\uf075  How to turn pages when reading the XEB-format e-books?",
            "When reading the XEB-format ebook, you can turn pages by using ‘Up’ or ‘Down’ key, sometimes you can skip to the previous/next chapter by using ‘Left’ or ‘Right’ key.",
            "\uf075\tHow to get your XEB-format e-books?",
            "Visit http://wap.reader.example with your cell phone for e-book resources. Or visit our website http://www.reader.example for more information.",
            "\uf075\tHow to contact us when you have any suggestions or questions?",
            "You can contact us by our Custom Service: write us an email (support@reader.example); send us an SMS (10650000000000); or call us (400-000-0000)."
        }
    };

    /**
     * lines holds the rows already wrapped; scrollOffset is the index of the first row shown;
     * linesPerPage is how many rows fit between header and footer, rounded up so that a partly
     * visible last row counts.
     */
    private ObjectList lines;
    private int lineHeight;
    private int scrollOffset;
    private int linesPerPage;

    /**
     * mode selects content and title: 1 is the introduction, 2 is the help text, and any other
     * value builds no rows, leaving lines null.
     */
    private int mode;

    /**
     * Order matters: initLayout must set the font and bar heights before buildContent wraps text
     * with that font and divides the free height by the row height.
     */
    public HelpScreen(Display display, Displayable previous, int mode)
    {
        this.display = display;
        this.previous = previous;
        this.mode = mode;
        initLayout();
        buildContent();
    }

    private void initLayout()
    {
        // Bar heights are taken only from images that exist; otherwise the fields keep their
        // default of 0.
        if (ImageResources.getInstance().titleHeadBar != null)
            headerHeight = ImageResources.getInstance().titleHeadBar.getHeight();
        if (ImageResources.getInstance().bottomMenuBar != null)
            footerHeight = ImageResources.getInstance().bottomMenuBar.getHeight();
        font = AppState.defaultFont;
    }

    private void buildContent()
    {
        // Fills lines according to mode, then derives the row height and linesPerPage from the
        // font and the space between the bars.
        switch (mode)
        {
            // Introduction: a version row followed by heading/detail label pairs separated by
            // space-only strings, which wrapLine keeps as blank rows. Labels are wrapped character
            // by character without hyphens.
            case 1: // 简介
                {
                    lines = new ObjectList();
                    StringBuffer sb = new StringBuffer();
                    sb.append(Labels.version).append(" SampleReader_").
                        append("1.0.10").append("_Java");
                    wrapLine(sb.toString());
                    wrapLine("          ");
                    wrapLine(Labels.helpFunctionsHeading);
                    wrapLine(Labels.helpFunctionsIntro);

                    wrapLine("            ");
                    wrapLine(Labels.helpReadingItem);
                    wrapLine(Labels.helpReadingDetail);

                    wrapLine("            ");
                    wrapLine(Labels.helpShelfItem);
                    wrapLine(Labels.helpShelfDetail);

                    wrapLine("            ");
                    wrapLine(Labels.helpFormatsItem);
                    wrapLine(Labels.helpFormatsDetail);

                    wrapLine("            ");
                    wrapLine(Labels.helpGetItem);
                    wrapLine(Labels.helpGetDetail);

                    break;
                }
            case 2: // 帮助
                {
                    lines = new ObjectList();
                    int fileOrderNo = 0;
                    int langIndex;
                    // Maps the configured language to a row of helpText: only value 2 picks the
                    // English row, while 1, 3 and any other value fall back to the Chinese row.
                    switch (AppState.config.language)
                    {
                        case 1: // 中文
                            langIndex = 0;
                            break;
                        case 2: // English
                            langIndex = 1;
                            break;
                        case 3:
                            langIndex = 0;
                            break;
                        default:
                            langIndex = 0;
                            break;
                    }
                    // Each paragraph goes through wrapText, which can hyphenate a split Latin
                    // word, unlike the wrapLine used for the introduction.
                    for (int i = 0; i < helpText[langIndex].length; i++)
                    {
                        wrapText(helpText[langIndex][i]);
                    }
                    break;
                }
            default:
                break;
        }

        // Falls back to the default font's height when no font was set, and adds lineSpacing to
        // get the pitch between rows.
        lineHeight = (font == null ? AppState.defaultFont.getHeight() :
                      font.getHeight()) + lineSpacing;
        // Example: height 320 with 30-pixel header and footer leaves 260; with a 14-pixel font the
        // pitch is 16, and 260 / 16 = 16 remainder 4, so linesPerPage becomes 17.
        if ( (height - footerHeight - headerHeight) % lineHeight == 0)
            linesPerPage = (height - footerHeight - headerHeight) / lineHeight;
        else
            linesPerPage = (height - footerHeight - headerHeight) / lineHeight + 1;
    }

    /**
     * Greedy wrapping by pixel width: characters are added until the next one would overflow, then
     * a row is emitted and the next row starts with that character. Every character, including
     * spaces, may start a row.
     */
    private void wrapLine(String line)
    {
        int width_;
        int start = 0;
        width_ = 0;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            // Example: width 176 and margin 3 leave 170 pixels; with 12-pixel characters, 14 fit
            // (168), and the 15th would reach 180, so it starts the next row.
            if (width_ + font.charWidth(c) > width - 2 * margin)
            {
                lines.add(line.substring(start, i));
                start = i;
                width_ = font.charWidth(c);
            }
            else
            {
                width_ += font.charWidth(c);
            }
        }
        // Appends the remainder as the last row. An empty input adds no row, because width_ stays
        // 0.
        if (width_ != 0 && start < line.length())
            lines.add(line.substring(start));
    }

    /**
     * Same greedy pixel wrapping as wrapLine, except that a row ending inside an ASCII word gets a
     * trailing hyphen.
     */
    private void wrapText(String line)
    {
        // Simple word wrap
        int width_;
        int start = 0;
        width_ = 0;
        boolean inWord = false;
        boolean isFirstLetter = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            // isFirstLetter is true only at the first letter of a run of ASCII letters: that
            // letter arrives with inWord false, and every later letter arrives with inWord true
            // and clears the flag. Any non-letter clears both flags.
            if (isLetter(c))
            {
                if (inWord)
                    isFirstLetter = false;
                else if (isFirstLetter)
                    isFirstLetter = false;
                else
                    isFirstLetter = true;
                inWord = true;
            }
            else
            {
                inWord = false;
                isFirstLetter = false;
            }

            if (width_ + font.charWidth(c) > width - 2 * margin)
            {
                // A hyphen is added only when the break character is a letter that continues a
                // word. For "book" broken at the 'o', the row ends "bo-" and the next row starts
                // with "ok"; broken at the 'b', the word is not split, so no hyphen is added.
                if (inWord && !isFirstLetter)
                    lines.add(line.substring(start, i) + "-"); // Insert a hyphen
                else
                    lines.add(line.substring(start, i));
                start = i;
                width_ = font.charWidth(c);
            }
            else
            {
                width_ += font.charWidth(c);
            }
        }
        if (width_ != 0 && start < line.length())
            lines.add(line.substring(start));
    }

    /**
     * Right soft key leaves; left/up and right/down both scroll by one row and repaint only when
     * the offset actually changes.
     */
    public final void keyPressed(int keyCode)
    {
        if (keyCode == keySoftRight)
        {
            releaseLines();
            display.setCurrent(previous);
            return;
        }
        if (keyCode == keyLeft || keyCode == keyUp) {
            if (canScrollUp()) {
                scrollOffset--;
                repaint();
            }
            else
            {
                // At the top the offset is pinned to 0 and no repaint is requested.
                scrollOffset = 0;
            }
        }
        else if (keyCode == keyRight || keyCode == keyDown) {
            // Down scrolling is bounded by canScrollDown, so scrollOffset never passes the limit
            // computed there.
            if (canScrollDown()) {
                scrollOffset++;
                repaint();
            }
        }
    }

    private boolean canScrollUp()
    {
        if (scrollOffset <= 0)
            return false;
        return true;
    }

    private boolean canScrollDown()
    {
        // Scrolling continues while scrollOffset + linesPerPage < size + 2. With 30 rows and 17
        // per page it stops at offset 15, where rows 15 to 29 are shown and the last two slots are
        // empty.
        if (scrollOffset + linesPerPage < lines.size + 2)
            return true;
        return false;
    }

    private void releaseLines()
    {
        // Drops the wrapped rows when leaving, so the list can be collected while this canvas
        // object may still be referenced.
        lines = null;
    }

    public final void paint(Graphics g)
    {
        // super.paint runs first, so everything below is drawn over whatever the base class
        // paints.
        super.paint(g);
        g.setFont(font);

        // White is the colour in effect while the header is drawn; drawTitle saves and restores
        // it, and drawLines then switches to black for the body.
        g.setColor(0xffffff);
        // Draw title.
        drawTitle(g);
        drawLines(g);

        // White is set again because drawLines left black. The footer shows no left label and the
        // back label on the right, matching the right soft key that leaves the screen.
        g.setColor(0xffffff);
        drawFooter(g,
                   "",
                   Labels.back);
        drawScrollArrows(g);
    }

    private void drawScrollArrows(Graphics g)
    {
        // Arrows appear only when there are more rows than fit on one page; each arrow is shown
        // only when scrolling in that direction is still possible.
        if (lines != null && !lines.isEmpty() && lines.size > linesPerPage)
        {
            if (canScrollUp())
            {
                g.setColor(0x000000);
                // The up arrow is 16 pixels wide and 8 tall, centered horizontally, with its base
                // 1 pixel above the footer's vertical middle and its point upward. The down arrow
                // below mirrors it from 1 pixel below the middle.
                g.fillTriangle(width / 2 - 8,
                               height - footerHeight / 2 - 1,
                               width / 2 + 8,
                               height - footerHeight / 2 - 1,
                               width / 2,
                               height - footerHeight / 2 - 1 - 8);
            }

            if (canScrollDown())
            {
                g.setColor(0x000000);
                g.fillTriangle(width / 2 - 8,
                               height - footerHeight / 2 + 1,
                               width / 2 + 8,
                               height - footerHeight / 2 + 1,
                               width / 2,
                               height - footerHeight / 2 + 1 + 8);
            }
        }
        else
            return;
    }

    private void drawLines(Graphics g)
    {
        // Body text is black; rows are drawn from scrollOffset until either the page or the list
        // runs out.
        g.setColor(0x000000);
        // Draw text of the currently visible lines
        if (lines != null)
            for (int pos = scrollOffset; pos < scrollOffset + linesPerPage && pos < lines.size; pos++)
            {
                // Row y = headerHeight + margin + (row on page) * (font height + lineSpacing). For
                // example, with a 30-pixel header, margin 3 and a 16-pixel pitch, the third
                // visible row (index 2) is drawn at 30 + 3 + 32 = 65.
                g.drawString( (String) lines.get(pos),
                             margin,
                             headerHeight +
                             margin +
                             (pos - scrollOffset) * (g.getFont().getHeight() + lineSpacing),
                             Graphics.TOP
                             | Graphics.LEFT);
            }
    }

    /**
     * Only ASCII letters count, so Chinese characters, digits and punctuation are never treated as
     * part of a word and never get a hyphen when a row breaks at them.
     */
    private static boolean isLetter(char c)
    {
        if (c >= 'a' && c <= 'z' ||
            c >= 'A' && c <= 'Z')
            return true;
        else
            return false;
    }

    private void drawTitle(Graphics g)
    {
        int originalColor = g.getColor();

        // The title bar image is drawn only if it exists; the title text is drawn either way.
        if (ImageResources.getInstance().titleHeadBar != null)
            g.drawImage(ImageResources.getInstance().titleHeadBar, 0, 0,
                        Graphics.TOP | Graphics.LEFT);

        switch (mode)
        {
            case 1:
                {
                    // The title is centered vertically in the header when the header is taller
                    // than the font. For example, a 30-pixel header and a 16-pixel font give y =
                    // 7; otherwise the text starts at y = 0.
                    g.drawString(
                        Labels.intro,
                        margin,
                        headerHeight > g.getFont().getHeight() ?
                        (headerHeight - g.getFont().getHeight()) / 2 :
                        0,
                        Graphics.TOP | Graphics.LEFT);
                    break;
                }
            case 2: // 帮助
                {
                    g.drawString(
                        Labels.help,
                        margin,
                        headerHeight > g.getFont().getHeight() ?
                        (headerHeight - g.getFont().getHeight()) / 2 :
                        0,
                        Graphics.TOP | Graphics.LEFT);
                    break;
                }
            // Any mode other than 2, including 1, shows the introduction title.
            default:
                {
                    g.drawString(
                        Labels.intro,
                        margin,
                        headerHeight > g.getFont().getHeight() ?
                        (headerHeight - g.getFont().getHeight()) / 2 :
                        0,
                        Graphics.TOP | Graphics.LEFT);
                    break;
                }
        }

        // Restores the caller's colour so that the colour set for the header is unchanged after
        // the title is drawn.
        g.setColor(originalColor);
    }

    private void drawFooter(Graphics g, String left, String right)
    {
        // The bar image is anchored at height - footerHeight; the labels below are drawn even when
        // the image is absent.
        if (ImageResources.getInstance().bottomMenuBar != null)
            g.drawImage(ImageResources.getInstance().bottomMenuBar, 0, height - footerHeight,
                        Graphics.TOP | Graphics.LEFT);

        // Draw left label.
        g.drawString(left,
                     margin,
                     height - footerHeight + (footerHeight - g.getFont().getHeight()) / 2,
                     Graphics.TOP | Graphics.LEFT);

        // Draw right label.
        g.drawString(right,
                     width - margin - g.getFont().stringWidth(right),
                     height - footerHeight + (footerHeight - g.getFont().getHeight()) / 2,
                     Graphics.TOP | Graphics.LEFT);
    }
}

/*
 * Lays out a parsed HTML node tree into positioned text and image items across fixed-size pages.
 * prepare, run by the first getElements call, scans head link elements to reserve header, footer,
 * left and right bands. It records each band in blocks, shrinks width and height, and sets the two
 * offsets. It then walks body, dispatching children by tag to mutually recursive layout methods
 * that share one cursor, the page counter and the float state left by a narrow left-aligned image,
 * so visiting order fixes every position. Items get page coordinates: the content-area cursor plus
 * leftOffset or topOffset.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class PageLayout implements Layout {
    private ElementCollection lines; // List of TextItem/ImageItem
    /**
     * RemoteImage entries built from head links; stays null until the first accepted link is seen.
     */
    private ObjectList blocks;
    public static final Font DEFAULT_FONT;
    private Font font;
    private HtmlNode root;
    private String bookPath;
    /**
     * Taken from the chosen font in the constructor; every line advance is lineHeight plus
     * lineSpacing.
     */
    private int lineHeight;
    private int lineSpacing;
    /**
     * width and height start as the full page size and are reduced by each band layoutHead places,
     * so afterwards they describe the content area that all cursor checks compare against.
     */
    private int width;
    private int height;

    private int leftOffset;  // Space taken by the left band
    private int topOffset;   // Space taken by the header band

    /**
     * Current page number, starting at 1; each item records it and newPage increments it.
     */
    private int pageIndex;

    /**
     * Cursor inside the content area, without the band offsets: cursorX is where the next text
     * piece starts and cursorY is the top of the current line.
     */
    private int cursorX;
    private int cursorY;

    /**
     * Set while a left-aligned image narrower than the content sits at the left edge; lines beside
     * it start at the image's right edge instead of 0.
     */
    private boolean floatPending;

    /**
     * Width of that image and the content-area y just below it; both are zeroed whenever the float
     * ends.
     */
    private int floatWidth;
    private int floatBottom;

    /**
     * A null defaultFont keeps DEFAULT_FONT; lineHeight is read after that choice so it matches
     * the font actually used.
     */
    public PageLayout(HtmlNode root, int width, int height, Font defaultFont, String bookPath, int lineSpacing) {
        this.pageIndex = 1;
        this.cursorX = 0;
        this.cursorY = 0;
        this.floatPending = false;
        this.floatWidth = 0;
        this.floatBottom = 0;
        this.font = PageLayout.DEFAULT_FONT;
        this.root = root;
        this.width = width;
        this.height = height;
        this.font = ((defaultFont != null) ? defaultFont : this.font);
        this.lineHeight = this.font.getHeight();
        this.lineSpacing = lineSpacing;
        this.bookPath = bookPath;
    }

    /**
     * Layout runs lazily once: prepare assigns lines even when there is no body, so later calls
     * return the same collection without laying out again.
     */
    public final ElementCollection getElements() {
        if (this.lines != null) {
            return this.lines;
        }
        this.prepare();
        return this.lines;
    }

    /**
     * Filled only by prepare, and still null when no accepted head link exists.
     */
    public final ObjectList getRemoteImages() {
        return this.blocks;
    }

    /**
     * Number of the last page used, so a laid-out document reports at least 1.
     */
    public final int getPageCount() {
        return this.pageIndex;
    }

    /**
     * Each head link with rel xebappendix becomes a RemoteImage. Header, footer, left and right
     * types load their bitmap and carve a band out of the content area. The links are handled in
     * document order: the footer and side bands read topOffset and height, and the right band
     * reads leftOffset, so they place correctly against bands already carved.
     */
    private void layoutHead(final HtmlNode head) {
        final NodeList children = head.children;
        final Provider nodes = children.nodes();
        // Band size limits: a sixth of the page height and width, fixed before any band shrinks
        // the area.
        final int thirdHeight = this.height / 6;
        final int thirdWidth = this.width / 6;
        while (nodes.hasMore()) {
            final HtmlNode link = nodes.getData();
            if (!link.tagName.toLowerCase().equals("link")) {
                continue;
            }
            final String rel = link.getAttribute("rel");
            if (rel == null) {
                continue;
            }
            // The rel comparison ignores case; any other rel value is skipped.
            if (!rel.toLowerCase().equals("xebappendix")) {
                continue;
            }
            // Every accepted link yields exactly one entry, added at the loop end even if its type
            // is unrecognised or its bitmap fails to load; position and size then keep their
            // defaults.
            RemoteImage rImg = new RemoteImage();
            rImg.url = bookPath;
            final String uid;
            if ((uid = link.getAttribute("xebaduid")) != null && uid.equals("")) {
                // The uid is read but not used
            }
            final String bid = link.getAttribute("block_id");
            if (bid != null && !bid.equals("")) {
                try {
                    // A non-numeric block_id prints the exception and leaves slot at its default.
                    rImg.slot = Integer.parseInt(bid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final String type = link.getAttribute("type");
            // adPageBlank and adContents only get an index; no bitmap is loaded and no space is
            // reserved.
            if (type.equals("adPageBlank")) {
                rImg.index = 6;
            } else if (type.equals("adContents")) {
                rImg.index = 7;
            } else if (type.equals("adPageHeader")) {
                rImg.index = 2;
                final XebFile bookFile = XebFile.getInstance(this.bookPath);
                if (bookFile != null) {
                    BitmapInfo bi = null;
                    try {
                        bi = bookFile.loadImage(rImg.slot);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    if (bi != null) {
                        // A bitmap within the full width and a sixth of the height is centred at
                        // natural size; otherwise it is scaled to fit that box.
                        if (bi.width <= this.width && bi.height <= thirdHeight) {
                            rImg.x = (this.width - bi.width) / 2;
                            rImg.y = 0;
                            rImg.width = bi.width;
                            rImg.height = bi.height;
                            // The header pushes content down and out of the content height, so
                            // later bands and all body items start below it.
                            this.topOffset = bi.height;
                            this.height -= bi.height;
                        } else {
                            final int w = bi.width;
                            final int h = bi.height;
                            int vw = 0;
                            int vh = 0;
                            // Cross-multiplied aspect test decides whether width or height limits
                            // the scale. Example: width 240, height 320 gives thirdHeight 53; a
                            // 480x100 bitmap gives 25440 >= 24000, so vw 240, vh 50, x 0; a
                            // 200x120 bitmap gives 10600 < 28800, so vh 53, vw 88, x 76.
                            if (w * thirdHeight >= h * this.width) {
                                vw = this.width;
                                vh = vw * h / w;
                                rImg.x = 0;
                            } else {
                                vh = thirdHeight;
                                vw = vh * w / h;
                                rImg.x = (this.width - vw) / 2;
                            }
                            rImg.y = 0;
                            rImg.width = vw;
                            rImg.height = vh;
                            this.topOffset = vh;
                            this.height -= vh;
                        }
                    }
                }
            } else if (type.equals("adPageFooter")) {
                rImg.index = 3;
                final XebFile bookFile = XebFile.getInstance(this.bookPath);
                if (bookFile != null) {
                    BitmapInfo bi = null;
                    try {
                        bi = bookFile.loadImage(rImg.slot);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    if (bi != null) {
                        if (bi.width <= this.width && bi.height <= thirdHeight) {
                            rImg.x = (this.width - bi.width) / 2;
                            // height has already lost any header, so height + topOffset is the
                            // page bottom and the footer sits flush against it; topOffset is left
                            // unchanged.
                            rImg.y = this.height + this.topOffset - bi.height;
                            rImg.width = bi.width;
                            rImg.height = bi.height;
                            this.height -= bi.height;
                        } else {
                            final int w = bi.width;
                            final int h = bi.height;
                            int vw = 0;
                            int vh = 0;
                            if (w * thirdHeight >= h * this.width) {
                                vw = this.width;
                                vh = vw * h / w;
                                rImg.x = 0;
                            } else {
                                vh = thirdHeight;
                                vw = vh * w / h;
                                rImg.x = (this.width - vw) / 2;
                            }
                            rImg.y = this.height + this.topOffset - vh;
                            rImg.width = vw;
                            rImg.height = vh;
                            this.height -= vh;
                        }
                    }
                }
            } else if (type.equals("adPageLeft")) {
                rImg.index = 4;
                final XebFile bookFile = XebFile.getInstance(this.bookPath);
                if (bookFile != null) {
                    BitmapInfo bi = null;
                    try {
                        bi = bookFile.loadImage(rImg.slot);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    if (bi != null) {
                        if (bi.width <= this.width && bi.height <= thirdHeight) {
                            // At the left edge, centred down the content area like a scaled band.
                            rImg.x = 0;
                            rImg.y = this.topOffset + (this.height - bi.height) / 2;
                            rImg.width = bi.width;
                            rImg.height = bi.height;
                            // leftOffset shifts every later item right, and width loses the band
                            // so wrapping stops before it.
                            this.leftOffset = bi.width;
                            this.width -= bi.width;
                        } else {
                            final int w = bi.width;
                            final int h = bi.height;
                            int vw = 0;
                            int vh = 0;
                            // Same aspect test against a box of thirdWidth by the current content
                            // height. Example: thirdWidth 40, content height 270 after a 50
                            // header; a 60x300 bitmap gives 16200 >= 12000, so vw 40, vh 200, y 50
                            // + 35 = 85. A taller-shaped bitmap fills the height instead.
                            if (w * this.height >= h * thirdWidth) {
                                vw = thirdWidth;
                                vh = vw * h / w;
                                rImg.y = this.topOffset + (this.height - vh) / 2;
                            } else {
                                vh = this.height;
                                vw = vh * w / h;
                                rImg.y = this.topOffset;
                            }
                            rImg.x = 0;
                            rImg.width = vw;
                            rImg.height = vh;
                            this.leftOffset = vw;
                            this.width -= vw;
                        }
                    }
                }
            } else if (type.equals("adPageRight")) {
                rImg.index = 5;
                final XebFile bookFile = XebFile.getInstance(this.bookPath);
                if (bookFile != null) {
                    BitmapInfo bi = null;
                    try {
                        bi = bookFile.loadImage(rImg.slot);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    if (bi != null) {
                        if (bi.width <= this.width && bi.height <= thirdHeight) {
                            // x is taken before width shrinks, so width + leftOffset is the right
                            // edge of the content area and the band sits flush against it.
                            rImg.x = this.width + this.leftOffset - bi.width;
                            rImg.y = this.topOffset + (this.height - bi.height) / 2;
                            rImg.width = bi.width;
                            rImg.height = bi.height;
                            this.width -= bi.width;
                        } else {
                            final int w = bi.width;
                            final int h = bi.height;
                            int vw = 0;
                            int vh = 0;
                            if (w * this.height >= h * thirdWidth) {
                                vw = thirdWidth;
                                vh = vw * h / w;
                                rImg.y = this.topOffset + (this.height - vh) / 2;
                            } else {
                                vh = this.height;
                                vw = vh * w / h;
                                rImg.y = this.topOffset;
                            }
                            rImg.x = this.width + this.leftOffset - vw;
                            rImg.width = vw;
                            rImg.height = vh;
                            this.width -= vw;
                        }
                    }
                }
            }
            if (this.blocks == null) {
                this.blocks = new ObjectList();
            }
            this.blocks.add(rImg);
        }
    }

    public final void prepare() {
        // Head is handled first because its bands change width, height and the offsets that body
        // layout uses.
        HtmlNode head = this.root.findDescendant("head");
        if (head != null) {
            this.layoutHead(head);
        }
        // The variable now holds the body node.
        head = this.root.findDescendant("body");
        // lines is created before the body check, so a document without body yields an empty
        // collection.
        this.lines = new ElementCollection();
        if (head == null) {
            return;
        }
        NodeList cs = head.children;
        Provider ns = cs.nodes();
        while (ns.hasMore()) {
            HtmlNode n = ns.getData();
            // Block tags other than those listed get no layout at this level; non-block nodes go
            // through layoutGeneric.
            if (HtmlNode.isBlockTag(n.tagName.toLowerCase())) {
                if (n.tagName.toLowerCase().equals("p")) {
                    this.layoutParagraph(n);
                } else if (n.tagName.toLowerCase().equals("br")) {
                    this.lineBreak();
                } else if (n.tagName.toLowerCase().equals("h1") || n.tagName.toLowerCase().equals("h2") || n.tagName.toLowerCase().equals("h3") ||
                        n.tagName.toLowerCase().equals("h4") || n.tagName.toLowerCase().equals("h5") || n.tagName.toLowerCase().equals("h6")) {
                    this.layoutHeading(n);
                } else if (n.tagName.toLowerCase().equals("a")) {
                    this.layoutAnchor(n);
                } else if (n.tagName.toLowerCase().equals("div")) {
                    this.layoutDiv(n);
                }
            } else {
                this.layoutGeneric(n);
            }
        }
    }

    /**
     * Reads style through findAttribute from the node and its ancestors, then walks the node's
     * characters accumulating pixel width, emitting a StyledTextItem each time a line overflows
     * and one more for the tail. Float state and page breaks are handled on each new line.
     */
    private void layoutText(final TextNode node) {
        int y = 0;
        // Stays -1 unless a numeric block_id is found.
        int block_id = -1;
        boolean hasAlign = false;

        String align = findAttribute(node, "align");
        // Centring comes from align, then text-align, then an ancestor named center.
        if (align.equals("center")) {
            hasAlign = true;
        } else if (findAttribute(node, "text-align").equals("center")) {
            hasAlign = true;
        }
        if (!hasAlign && hasAncestor(node, "center")) {
            hasAlign = true;
        }

        String temp = findAttribute(node, "block_id");
        if (!temp.equals("")) {
            try {
                block_id = Integer.parseInt(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        temp = findAttribute(node, "xebaduid");

        int clr = -1;
        String colorStr = findAttribute(node, "color");
        if (!colorStr.equals("")) {
            // Colours are hex with or without a leading '#': "#FF0000" parses to 0xFF0000; a parse
            // failure keeps -1.
            if (colorStr.charAt(0) == '#') {
                try {
                    clr = Integer.parseInt(colorStr.substring(1), 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    clr = Integer.parseInt(colorStr, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Font font = this.font;
        String fontWeightStr = findAttribute(node, "font-weight");
        if (fontWeightStr.equals("bold")) {
            font = FontUtil.toBold(font);
        }
        // cur_x is the running right edge of the current line in content coordinates; startsAt
        // opens the pending piece and minEnd is the last index that fit.
        int cur_x = this.cursorX;
        int startsAt = 0;
        int minEnd = 0;
        boolean hasAlpha = false;
        int breakPos = 0, idx = 0;
        // A TextNode is a range into the shared HtmlNode.defaultName string, start inclusive and
        // end exclusive.
        for (idx = startsAt = node.start; idx < node.end; ++idx) {
            char c = HtmlNode.defaultName.charAt(idx);
            // breakPos marks the first letter of the current ASCII letter run; any other character
            // ends the run, so only such runs are kept whole and other text breaks at any
            // character.
            if (isAsciiLetter(c)) {
                if (!hasAlpha) {
                    hasAlpha = true;
                    breakPos = idx;
                }
            } else {
                hasAlpha = false;
            }

            cur_x += font.charWidth(c);

            if (cur_x <= this.width) { // Still fits on the current line
                minEnd = idx;
                continue;
            }
            // The overflowing character is inside a run of ASCII letters, so the line ends before
            // the word starts (breakPos). The word carries over, and cur_x restarts at the width
            // of the word so far.
            // A word that starts its line and still overflows breaks at this character instead.
            if (hasAlpha && (breakPos > startsAt || this.cursorX > 0)) { // Break before the current word
                // Example: width 100, 10-pixel characters, "hello world" from cursorX 0: 'd' at
                // index 10 reaches 110, the run began at 6, so "hello " is emitted, startsAt
                // becomes 6 and cur_x restarts at the width of "world", 50.
                StyledTextItem item = new StyledTextItem(HtmlNode.defaultName.substring(startsAt, breakPos));
                item.x = this.leftOffset + this.cursorX;
                // The page check follows the x assignment but precedes y: newPage sets cursorY to
                // 0, so the piece lands at the top of the next page.
                if (this.cursorY + this.lineHeight > this.height) {
                    this.newPage();
                }

                item.y = this.topOffset + this.cursorY;
                item.linkBlockId = block_id;
                // Pieces ended by wrapping are enabled only when block_id is 0 or less.
                item.enabled = block_id <= 0;
                item.height = font.getHeight();
                item.font = font;
                item.color = clr;
                // A full line's item spans from its start to the right edge of the content area.
                item.width = this.width - this.cursorX;
                item.page = this.pageIndex;
                this.lines.add(item);
                startsAt = breakPos;
                // next line
                if (!this.floatPending) {
                    this.cursorY += this.lineHeight + this.lineSpacing;
                    this.cursorX = 0;
                    cur_x = font.stringWidth(HtmlNode.defaultName.substring(breakPos, idx + 1));
                } else {
                    // fh is half a line. Example with lineHeight 16 and floatBottom 100: a new
                    // line top of 105 ends the float at the left edge; 95 lies within half a line
                    // above it, so it jumps to 103 and ends the float; 80 stays beside the image
                    // at x floatWidth.
                    final int fh = this.lineHeight / 2;
                    this.cursorY += this.lineHeight + this.lineSpacing;
                    if (this.cursorY > this.floatBottom) {
                        this.floatPending = false;
                        this.floatWidth = 0;
                        this.floatBottom = 0;
                        this.cursorX = 0;
                        cur_x = font.stringWidth(HtmlNode.defaultName.substring(breakPos, idx + 1));
                    } else if (this.cursorY <= this.floatBottom && this.cursorY + fh >= this.floatBottom) {
                        this.floatPending = false;
                        this.cursorY = this.floatBottom + 3;
                        this.floatWidth = 0;
                        this.floatBottom = 0;
                        this.cursorX = 0;
                        cur_x = font.stringWidth(HtmlNode.defaultName.substring(breakPos, idx + 1));
                    } else {
                        this.cursorX = this.floatWidth;
                        // cur_x includes floatWidth because it measures from the content left
                        // edge.
                        cur_x = this.floatWidth + font.stringWidth(HtmlNode.defaultName.substring(breakPos, idx + 1));
                    }
                }
                minEnd = idx;
                continue;
            }
            // Break before the current character
            StyledTextItem item = new StyledTextItem(HtmlNode.defaultName.substring(startsAt, idx));
            item.x = this.leftOffset + this.cursorX;
            if (this.cursorY + this.lineHeight > this.height) {
                this.newPage();
            }

            item.y = this.topOffset + this.cursorY;
            item.linkBlockId = block_id;
            item.enabled = block_id <= 0;
            item.height = font.getHeight();
            item.font = font;
            item.color = clr;
            item.width = this.width - this.cursorX;
            item.page = this.pageIndex;
            this.lines.add(item);
            startsAt = idx;
            if (!this.floatPending) {
                this.cursorY += this.lineHeight + this.lineSpacing;
                this.cursorX = 0;
                cur_x = font.charWidth(c);
            } else {
                final int fh = this.lineHeight / 2;
                this.cursorY += this.lineHeight + this.lineSpacing;
                if (this.cursorY > this.floatBottom) {
                    this.floatPending = false;
                    this.floatWidth = 0;
                    this.floatBottom = 0;
                    this.cursorX = 0;
                    cur_x = font.charWidth(c);
                } else if (this.cursorY <= this.floatBottom && this.cursorY + fh >= this.floatBottom) {
                    this.floatPending = false;
                    this.cursorY = this.floatBottom + 3;
                    this.floatWidth = 0;
                    this.floatBottom = 0;
                    this.cursorX = 0;
                    cur_x = font.charWidth(c);
                } else {
                    this.cursorX = this.floatWidth;
                    cur_x = this.floatWidth + font.charWidth(c);
                }
            }
            minEnd = idx;
        }
        // Nothing is left to emit when no width accumulated or the pending range is empty, as for
        // an empty text node.
        if (cur_x == 0 || startsAt > minEnd || startsAt < 0) {
            return;
        }
        // The tail runs from startsAt through minEnd, the last character that fit.
        StyledTextItem item = new StyledTextItem(HtmlNode.defaultName.substring(startsAt, minEnd + 1));
        if (hasAlign) {
            // Beside a float, a centred piece that does not start at the left edge continues
            // inline like unaligned text.
            if (this.floatPending) {
                if (this.cursorX > 0) {
                    item.x = this.leftOffset + this.cursorX;
                    item.width = cur_x - this.cursorX;
                    this.cursorX = cur_x;
                }
            } else if (this.cursorX <= 0) {
                // measureInline counts the characters of following siblings up to the next br and
                // charges each the width of one CJK glyph; this piece and that estimate are
                // centred together. Example: width 240, cur_x 60, estimate 80: offset 50, x
                // leftOffset + 50, cursorX 110. If 60 + 80 reached 240, the piece stays at the
                // left.
                final int avoid = this.measureInline(node, font.charWidth('\u4e2d')); // Measured in CJK character widths
                if (cur_x + avoid >= this.width) {
                    item.x = this.leftOffset + 0;
                    item.width = cur_x - this.cursorX;
                    this.cursorX = cur_x;
                } else {
                    y = (this.width - avoid - cur_x) / 2;
                    item.x = this.leftOffset + y;
                    item.width = cur_x;
                    this.cursorX = cur_x + y;
                }
            } else {
                item.x = this.leftOffset + this.cursorX;
                item.width = cur_x - this.cursorX;
                this.cursorX = cur_x;
            }
        } else {
            item.x = this.leftOffset + this.cursorX;
            item.width = cur_x - this.cursorX;
            this.cursorX = cur_x;
        }
        if (this.cursorY + this.lineHeight > this.height) {
            // y is reused to carry cursorX across newPage, so text continuing on this line keeps
            // its x on the new page.
            y = this.cursorX;
            this.newPage();
            this.cursorX = y;
        }
        item.y = this.topOffset + this.cursorY;
        item.linkBlockId = block_id;
        // Unlike wrapped pieces, the tail piece is enabled regardless of block_id.
        item.enabled = true;
        item.height = font.getHeight();
        item.font = font;
        item.color = clr;
        item.page = this.pageIndex;
        this.lines.add(item);
    }

    /**
     * Callers place the current item after calling this, so that item receives the new page number
     * and a y near topOffset.
     */
    private void newPage() {
        this.floatPending = false;
        this.floatWidth = 0;
        this.floatBottom = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        ++this.pageIndex;
    }

    private void layoutImage(final HtmlNode node) {
        // A node missing either width or height produces no item and leaves the cursor alone.
        if (node.getAttribute("width").equals("") || node.getAttribute("height").equals("")) {
            return;
        }
        int place = 0; // Horizontal offset when centered
        // Any float ends first. With text already beside it, the cursor moves one line down if
        // that passes floatBottom, else to floatBottom + 3; with no such text it goes to
        // floatBottom + 3 while still alongside.
        if (this.floatPending) {
            if (this.cursorX > this.floatWidth) {
                if (this.cursorY + this.lineHeight + this.lineSpacing > this.floatBottom) {
                    this.cursorY += this.lineHeight + this.lineSpacing;
                } else {
                    this.cursorY = this.floatBottom + 3;
                }
            } else if (this.cursorY <= this.floatBottom) {
                this.cursorY = this.floatBottom + 3;
            }
            this.cursorX = 0;
            this.floatWidth = 0;
            this.floatBottom = 0;
            this.floatPending = false;
        }
        ImageItem item = new ImageItem();
        item.url = this.bookPath;
        int w = 0;
        int h = 0;
        int block_id = 0;
        String align = "";
        // A parse failure stops at that attribute, so later values keep their default of 0. align
        // is read first, so a missing block_id leaves it.
        try {
            align = node.getAttribute("align");
            w = Integer.parseInt(node.getAttribute("width"));
            h = Integer.parseInt(node.getAttribute("height"));
            block_id = Integer.parseInt(node.getAttribute("block_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        item.index = block_id;
        final String temp = findAttribute(node, "xebaduid");
        // Too-wide images scale to the content width keeping aspect: 480x320 into width 240
        // becomes 240x160.
        if (w > this.width) {
            int scaledHeight = this.width * h / w;
            final int fullWidth = this.width;
            w = fullWidth;
            h = scaledHeight;
        }
        // An image needing more than twice the remaining space starts a new page, scaled to the
        // full content height if taller; otherwise it shrinks to the remaining space. Example:
        // height 300, cursorY 200, 240x160: 80 is not over 100, so it becomes 150x100.
        if (h + this.cursorY > this.height) {
            if (h / 2 > this.height - this.cursorY) {
                this.newPage();
                if (h > this.height) {
                    int scaledWidth = this.height * w / h;
                    final int fullHeight = this.height;
                    h = fullHeight;
                    w = scaledWidth;
                }
            } else {
                int scaledWidth = (this.height - this.cursorY) * w / h;
                final int remainingHeight = this.height - this.cursorY;
                h = remainingHeight;
                w = scaledWidth;
            }
        }
        // Centred images act as blocks: the cursor moves below them and no text flows beside.
        if (align.equals("center")) {
            item.width = w;
            item.height = h;
            if (this.width > w) {
                place = (this.width - w) / 2;
            }
            item.x = this.leftOffset + place;
            item.y = this.topOffset + this.cursorY;
            item.page = this.pageIndex;
            this.cursorY += h;
            this.floatWidth = 0;
            this.floatBottom = 0;
            this.floatPending = false;
            this.cursorX = 0;
        } else {
            item.width = w;
            item.height = h;
            item.x = this.leftOffset + 0;
            item.y = this.topOffset + this.cursorY;
            item.page = this.pageIndex;
            // A full-width image also acts as a block; a narrower one starts a float.
            if (w == this.width) {
                this.cursorY += h;
                this.floatWidth = 0;
                this.floatBottom = 0;
                this.floatPending = false;
                this.cursorX = 0;
            } else {
                // Text flows to the right of the image
                this.floatWidth = w;
                // floatBottom is a content-area y; cursorY is not advanced, so following text
                // starts at the image top, 3 pixels right of it.
                this.floatBottom = this.cursorY + h;
                this.cursorX = this.floatWidth + 3;
                this.floatPending = true;
            }
        }
        this.lines.add(item);
    }

    /**
     * Lays out children in order, recursing into nested p and div, and ends with flushLine so the
     * next block starts on a new line.
     */
    private void layoutParagraph(final HtmlNode node) {
        final NodeList cs = node.children;
        final Provider ns = cs.nodes();
        while (ns.hasMore()) {
            final HtmlNode n = ns.getData();
            if (n instanceof TextNode) {
                this.layoutText((TextNode) n);
            } else if (HtmlNode.isBlockTag(n.tagName.toLowerCase())) {
                if (n.tagName.toLowerCase().equals("br")) {
                    this.lineBreak();
                } else if (n.tagName.toLowerCase().equals("img")) {
                    this.layoutImage(n);
                } else if (n.tagName.toLowerCase().equals("a")) {
                    this.layoutAnchor(n);
                } else if (n.tagName.toLowerCase().equals("p")) {
                    this.layoutParagraph(n);
                } else if (n.tagName.toLowerCase().equals("div")) {
                    this.layoutDiv(n);
                }
            } else {
                this.layoutGeneric(n);
            }
        }
        this.flushLine();
    }

    private void flushLine() {
        // Beside a float, each new line keeps the indent until its top passes floatBottom, which
        // ends the float.
        if (this.floatPending) {
            this.cursorY += this.lineHeight + this.lineSpacing;
            if (this.cursorY > this.floatBottom) {
                this.cursorX = 0;
                this.floatWidth = 0;
                this.floatBottom = 0;
                this.floatPending = false;
            } else {
                this.cursorX = this.floatWidth + 3; // Add padding
            }
        } else {
            this.cursorX = 0;
            this.cursorY += this.lineHeight + this.lineSpacing;
        }
    }

    private void layoutDiv(final HtmlNode node) {
        final NodeList cs = node.children;
        final Provider ns = cs.nodes();
        while (ns.hasMore()) {
            final HtmlNode n = ns.getData();
            if (n instanceof TextNode) {
                this.layoutText((TextNode) n);
            } else if (HtmlNode.isBlockTag(n.tagName.toLowerCase())) {
                if (n.tagName.toLowerCase().equals("br")) {
                    this.lineBreak();
                } else if (n.tagName.toLowerCase().equals("img")) {
                    this.layoutImage(n);
                } else if (n.tagName.toLowerCase().equals("a")) {
                    this.layoutAnchor(n);
                } else if (n.tagName.toLowerCase().equals("p")) {
                    this.layoutParagraph(n);
                } else if (n.tagName.toLowerCase().equals("div")) {
                    this.layoutDiv(n);
                }
            } else {
                this.layoutGeneric(n);
            }
        }
        this.flushLine();
    }

    /**
     * Like layoutParagraph, but a nested p child gets no layout; it also ends with flushLine.
     */
    private void layoutHeading(final HtmlNode node) {
        final NodeList cs = node.children;
        final Provider ns = cs.nodes();
        while (ns.hasMore()) {
            final HtmlNode n = ns.getData();
            if (n instanceof TextNode) {
                this.layoutText((TextNode) n);
            } else if (HtmlNode.isBlockTag(n.tagName.toLowerCase())) {
                if (n.tagName.toLowerCase().equals("br")) {
                    this.lineBreak();
                } else if (n.tagName.toLowerCase().equals("img")) {
                    this.layoutImage(n);
                } else if (n.tagName.toLowerCase().equals("a")) {
                    this.layoutAnchor(n);
                } else if (n.tagName.toLowerCase().equals("div")) {
                    this.layoutDiv(n);
                }
            } else {
                this.layoutGeneric(n);
            }
        }
        this.flushLine();
    }

    /**
     * Anchors stay inline: there is no flushLine, so following content continues on the same line;
     * among block children only br and img are laid out.
     */
    private void layoutAnchor(final HtmlNode node) {
        final NodeList cs = node.children;
        final Provider ns = cs.nodes();
        while (ns.hasMore()) {
            final HtmlNode n = ns.getData();
            if (n instanceof TextNode) {
                this.layoutText((TextNode) n);
            } else if (HtmlNode.isBlockTag(n.tagName.toLowerCase())) {
                if (n.tagName.toLowerCase().equals("br")) {
                    this.lineBreak();
                } else if (n.tagName.toLowerCase().equals("img")) {
                    this.layoutImage(n);
                }
            } else {
                this.layoutGeneric(n);
            }
        }
    }

    /**
     * Inline container for non-block elements: recurses into non-block descendants and never ends
     * the line itself.
     */
    private void layoutGeneric(final HtmlNode node) {
        final NodeList cs = node.children;
        final Provider ns = cs.nodes();

        while (ns.hasMore()) {
            final HtmlNode n = ns.getData();
            if (n instanceof TextNode) {
                this.layoutText((TextNode) n);
            } else if (HtmlNode.isBlockTag(n.tagName.toLowerCase())) {
                if (n.tagName.toLowerCase().equals("br")) {
                    this.lineBreak();
                } else if (n.tagName.toLowerCase().equals("img")) {
                    this.layoutImage(n);
                } else if (n.tagName.toLowerCase().equals("a")) {
                    this.layoutAnchor(n);
                } else if (n.tagName.toLowerCase().equals("div")) {
                    this.layoutDiv(n);
                }
            } else {
                this.layoutGeneric(n);
            }
        }
    }

    private void lineBreak() {
        this.flushLine();
    }

    // Looks the attribute up on the node and its ancestors below body/head
    private static String findAttribute(HtmlNode node, final String key) {
        // The nearest non-empty value wins; the empty string is returned when none is found before
        // body or head, whose own attributes are not read. The walk relies on reaching such an
        // ancestor.
        String value = new String();
        while (!node.tagName.toLowerCase().equals("body") && !node.tagName.toLowerCase().equals("head")) {
            value = node.getAttribute(key);
            if (!value.equals("")) {
                break;
            }
            node = node.parent;
        }
        return value;
    }

    private static boolean hasAncestor(HtmlNode node, final String name) {
        // Checks the node itself too, compares the name case-sensitively, and stops only at body.
        while (!node.tagName.toLowerCase().equals("body")) {
            if (node.tagName.equals(name)) {
                return true;
            }
            node = node.parent;
        }
        return false;
    }

    /**
     * Only A-Z and a-z count, so digits, punctuation and CJK text may break at any character.
     */
    private static boolean isAsciiLetter(final char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    // Width of the sibling text that follows the node up to the next line break
    private int measureInline(final HtmlNode node, final int avg) {
        // acc counts characters, not pixels; the product with avg is the estimate. Example: a
        // 5-character text sibling, then an element holding 3 characters, then br gives avg * 8.
        int acc = 0;
        final HtmlNode parent = node.parent;
        if (parent != null) {
            final NodeList cs = parent.children;
            final Provider ns = cs.nodesAfter(node);
            while (ns.hasMore()) {
                final HtmlNode n = ns.getData();
                if (n instanceof TextNode) {
                    acc += textLength((TextNode) n);
                    continue;
                }
                // Only an exact lowercase br stops the count.
                if (n.tagName.equals("br")) {
                    return avg * acc;
                }
                acc += measureElement(n);
            }
        }
        return avg * acc;
    }

    /**
     * Counts every descendant text character; a br inside an element does not stop it.
     */
    private int measureElement(final HtmlNode node) {
        int acc = 0;
        final NodeList cs = node.children;
        final Provider iter = cs.nodes();
        while (iter.hasMore()) {
            final HtmlNode child = iter.getData();
            if (child instanceof TextNode) {
                acc += textLength((TextNode) child);
            } else {
                acc += measureElement(child);
            }
        }
        return acc;
    }

    /**
     * end is exclusive, so this is the character count.
     */
    private static int textLength(final TextNode node) {
        return node.end - node.start;
    }

    static {
        // Set at class initialisation, before any constructor can fall back to it.
        DEFAULT_FONT = FontUtil.smallFont;
    }
}

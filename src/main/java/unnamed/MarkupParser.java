/*
 * Turns an HTML-like string into an HtmlNode tree in two passes. The first pass scans characters
 * with nextChar and peekChar and pushes typed Tag tokens onto an ObjectStack, then adds close
 * tokens for tags still open. The second pass pops those tokens last-first and builds the tree,
 * inserting each node at child index 0 so that the input order comes back. getInstance must
 * precede each parse, because parse ends with reset, which nulls the input and the token stack.
 */
package unnamed;

import java.util.Hashtable;

public final class MarkupParser {
	
	
	/**
	 * Last character read; nextChar sets it to (char)0 at end of input, which ends the main loop
	 * in parse.
	 */
	private char current = ' ';
	/**
	 * Index of the next character to read, so the character just read sits at position - 1; many
	 * substring ends below rely on that.
	 */
	private int position;
	private String input;
	/**
	 * Filled by the scan pass in input order; the build pass pops it and so sees the tokens
	 * last-first.
	 */
	private ObjectStack tokens = new ObjectStack();
	private static MarkupParser instance = null;
	
	private MarkupParser(String input) {	
		if (input == null || input.equals("")) {
		} else {
			this.input = input;
		}
	}
	
	/**
	 * Each call starts a parser for the new input, so one left by a parse that threw before its
	 * reset is not reused. parse() clears the shared instance, so each parse needs a fresh call
	 * here.
	 */
	public static MarkupParser getInstance(String input) {
		instance = new MarkupParser(input);
		return instance;
	}
	
	/**
	 * Nulls tokens and input as well as the shared instance, so this object cannot run parse a
	 * second time.
	 */
	private void reset() {
		instance = null;
		current = ' ';
		position = 0;
		tokens = null;
		input = null;
	}
	
	/**
	 * Returns the character at position and advances. At the end it returns (char)0 without
	 * advancing, so for "ab" successive calls yield 'a', 'b', 0, 0.
	 */
	private char nextChar() {
		if (position == input.length()) { 
			return (current = (char)0);
		}
		current = input.charAt(position);
		position++;
		return current;
	}
	
	/**
	 * Looks ahead without consuming: peekChar(0) is what nextChar would return next. Offsets
	 * outside the input yield a space.
	 */
	private char peekChar(int ahead) {
		if (ahead < 0 || ((position + ahead) >= input.length())) {
			return ' ';
		}
		char next = input.charAt(position + ahead);
		return next;
	}
	
	/**
	 * Scans from position over at most limit + 1 characters for the first find character and
	 * returns true only if the character just before it is prec. With '/' and '>' this tells "<br
	 * />" (true) from "<a href=x>" (false). An earlier find without prec stops the search with
	 * false.
	 */
	private boolean findPair(char prec, char find, int limit) {
		int pos = position;
		while (pos <= position + limit) {
			if (pos >= input.length()) {
				break;
			}
			if (input.charAt(pos) == find) {
				if (input.charAt(pos - 1) == prec && 
						pos >  1) {
					return true;
				} 
				
				return false;
			} 
			pos++;
		}
		return false;
	}
	
	/**
	 * Skips up to limit + 1 spaces from position and reports whether the first character after
	 * them is c. With limit 10, a '/' after twelve spaces is not seen.
	 */
	private boolean nextNonSpaceIs(char c, int limit) {
		int index = position;
		while (index < input.length()) {
			char ch = input.charAt(index);
			if (ch != ' ') {
				break;
			}
			if (index > position + limit) {
				break;
			}
			index++;
		}
		if (index < input.length() &&
				input.charAt(index) == c) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Needs input set and tokens non-null, which a fresh getInstance provides. openTags and stack
	 * track tags that are open but not yet closed, so that the scan can close them at the end.
	 */
	public final HtmlNode parse() {
		boolean inAttribute = false;
		int keyTextStart = 0,valTextStart = 0;
		int openTags = 0;
		
		ObjectStack stack = new ObjectStack();
		char c;
		
		// Token kinds: 1 open tag, 2 close tag, 3 self-closing tag, 4 text, 5 attribute name, 6 attribute value
		while ((c = nextChar()) != ((char)0)) {
			// closeAt is the index just after '<', where the tag name starts.
			if (c == '<') {
				int closeAt = position;
				// A '/' right after '<' marks a closing tag. Its name runs from after the '/' up
				// to the '>' or '/'; for "</p>" the name start is 2, the end is 4 - 1 = 3, and the
				// name is "p".
				if (peekChar(0) == '/') {
					nextChar();
					int closeNameStart = position;
					do {
						nextChar();
					}
					while (current != '>' && current != '/');
					int closeNameEnd = position;
					closeNameEnd = closeNameEnd > 0 ? closeNameEnd - 1 : closeNameEnd;
					String closeTag = input.substring(closeNameStart, closeNameEnd).trim();
					tokens.push(new Tag((byte) 2,closeTag));
					// Each close tag also drops the newest name from stack, keeping openTags and
					// the stack size equal.
					openTags--;
					stack.pop();
				} else {
					// Reads the name up to a space, '>' or '/'; tagNameEnd is then the index of
					// that delimiter. For "<br/>" the name is substring(1, 3) = "br" and current
					// is '/'.
					do {
						nextChar();
					} while (current != ' ' && 
							current != '>'  && current != '/');
					int tagNameEnd = position;
					tagNameEnd = tagNameEnd > 0 ? tagNameEnd - 1 : tagNameEnd;
					// '/' directly after the name means a self-closing tag with no attributes.
					if (current == '/') {
						tokens.push(new Tag((byte) 3,input.substring(closeAt,tagNameEnd).trim()));
						// Consumes the '>' of "<br/>".
						nextChar();
					} else {
						// '>' directly after the name means a plain opening tag: it becomes a
						// token and its name goes onto stack.
						if (current == '>') {
							tokens.push(new Tag((byte) 1,input.substring(closeAt,tagNameEnd).trim()));
							openTags++;
							stack.push(input.substring(closeAt,tagNameEnd).trim());
						} else {
							if (current == ' ') {
								// Attributes follow the name; findPair looks up to 301 characters
								// ahead for a "/>" to decide whether this tag closes itself.
								if (findPair('/','>',300)) {
									tokens.push(new Tag((byte) 3,
											input.substring(closeAt,tagNameEnd).trim()));
									// A '/' as the next non-space, as in "<br />", means no
									// attributes: this consumes the '/' and then the '>'.
									if (nextNonSpaceIs('/',10)) {
										do {
											nextChar();
										} while (current == '>');
										nextChar();
									} else {
										// A self-closing tag with attributes: its type 3 token is
										// already pushed, and name and value tokens follow. For
										// `<img src="a.png"/>`, the '=' at 8 gives name
										// substring(5, 8) = "src", and the quotes at 9 and 15 give
										// value substring(10, 15) = "a.png".
										inAttribute = false;
										closeAt = position;
										int quoteCount = 0;
										while ((c = nextChar()) != '>') {
											if (c == '"') {
												if (quoteCount == 0) {
													quoteCount = 1;
													closeAt = position;
												} else {
													quoteCount = 0;
													valTextStart = position > 0 ? position - 1 : position;
													String attribString = input.substring(closeAt,valTextStart).trim();
													tokens.push(new Tag((byte) 6,attribString));
													closeAt = position;
												}
											} else if (c == '=') {
												keyTextStart = position;
					      						keyTextStart = keyTextStart > 0 ? keyTextStart - 1 : keyTextStart;
					      						String keyString = input.substring(closeAt,keyTextStart).trim();
					      						boolean isStyle = false;
					      						if (keyString.toLowerCase().equals("style")) {
					      							isStyle = true;
					      						}
					      						// For any name except "style", the text between the
					      						// next pair of quotes becomes one value token that
					      						// follows this name token.
					      						if (!isStyle) {
					      							tokens.push(new Tag((byte) 5,keyString));
						      						closeAt = position;
					      						} else {
					      							// split the style value into name/value pairs
					      							do {
					      								nextChar();
					      							} while (current == '"');
					      							keyTextStart = 0;
					      							inAttribute = false;
					      							if (position > 0) {
					      								keyTextStart = position - 1;
					      								inAttribute = true;
					      							}
					      							// Alternates between two states. With inAttribute
					      							// true, the inner loop reads one piece ending at ':'
					      							// (a name), ';' (a value) or the closing quote (the
					      							// last value). With it false, the next piece starts
					      							// just past the separator. "color:red;width:5"
					      							// pushes color, red, width and 5 as name and value
					      							// tokens; "style" itself is never pushed.
					      							while (true) {
					      								if (inAttribute) {
					      									closeAt = keyTextStart;
					      									while ((c = nextChar()) != '"') {
					      										if (c == ':') {
						      										keyTextStart = position > 0 ? position - 1 : position;
					      											String styleName = input.substring(closeAt,keyTextStart).trim();
					      											tokens.push(new Tag((byte) 5,styleName));
					      											inAttribute = false;
					      											break;
					      										} else if (c == ';') {
					      											keyTextStart = position > 0 ? position - 1 : position;
					      											String styleValue = input.substring(closeAt,keyTextStart).trim();
					      											tokens.push(new Tag((byte) 6,styleValue));
					      											inAttribute = false;
					      											break;
					      										}
					      									}
					      									if (inAttribute) {
					      										keyTextStart = position > 0 ? position - 1 : position;
					      										String styleValue = input.substring(closeAt,keyTextStart).trim();
					      										// After a trailing ';' no name waits for a value.
					      										if (((Tag)tokens.peek()).type == 5)
					      											tokens.push(new Tag((byte) 6,styleValue));
					      										closeAt = position;
					      										break;
					      									}
					      								} else {
					      									keyTextStart = position;
					      									inAttribute = true;
					      								}
					      							}
					      						}
											}
										}
									}
								} else {
									// An opening tag with attributes: its open token and stack
									// entry come first, then the name and value tokens up to '>'.
									tokens.push(new Tag((byte) 1,input.substring(closeAt,tagNameEnd).trim()));
									openTags++;
									stack.push(input.substring(closeAt,tagNameEnd).trim());
									inAttribute = false;
									// Holds the quote character that opened the current value, or
									// 0 outside a value. In title='a"b' the double quote stays
									// part of the value a"b.
									int tokenkind = 0;
									closeAt = position;
									while ((c = nextChar()) != '>') {
										// A value ends only at the quote that opened it.
										if (tokenkind == 0 ? c == '"' || c == '\'' : c == tokenkind) {
											if (tokenkind == 0) {
												tokenkind = c;
												closeAt = position;
											} else {
												tokenkind = 0;
												valTextStart = position > 0 ? position - 1 : position;
												String attribString = input.substring(closeAt,valTextStart).trim();
												tokens.push(new Tag((byte) 6,attribString));
												closeAt = position;
											}
										} else if (c == '=') {
											keyTextStart = position;
				      						keyTextStart = keyTextStart > 0 ? keyTextStart - 1 : keyTextStart;
				      						String keyString = input.substring(closeAt,keyTextStart).trim();
				      						boolean isStyle = false;
				      						if (keyString.toLowerCase().equals("style")) {
				      							isStyle = true;
				      						}
				      						if (!isStyle) {
				      							tokens.push(new Tag((byte) 5,keyString));
					      						closeAt = position;
				      						} else {
				      							// split the style value into name/value pairs
				      							do {
				      								nextChar();
				      							} while (current == '"' || current == '\'');
				      							keyTextStart = 0;
				      							inAttribute = false;
				      							if (position > 0) {
				      								keyTextStart = position - 1;
				      								inAttribute = true;
				      							}
				      							while (true) {
				      								if (inAttribute) {
				      									closeAt = keyTextStart;
				      									while ((c = nextChar()) != '"' && c != '\'') {
				      										if (c == ':') {
					      										keyTextStart = position > 0 ? position - 1 : position;
				      											String styleName = input.substring(closeAt,keyTextStart).trim();
				      											tokens.push(new Tag((byte) 5,styleName));
				      											inAttribute = false;
				      											break;
				      										} else if (c == ';') {
				      											keyTextStart = position > 0 ? position - 1 : position;
				      											String styleValue = input.substring(closeAt,keyTextStart).trim();
				      											tokens.push(new Tag((byte) 6,styleValue));
				      											inAttribute = false;
				      											break;
				      										}
				      									}
				      									if (inAttribute) {
				      										keyTextStart = position > 0 ? position - 1 : position;
				      										String styleValue = input.substring(closeAt,keyTextStart).trim();
				      										// After a trailing ';' no name waits for a value.
				      										if (((Tag)tokens.peek()).type == 5)
				      											tokens.push(new Tag((byte) 6,styleValue));
				      										closeAt = position;
				      										break;
				      									}
				      								} else {
				      									keyTextStart = position;
				      									inAttribute = true;
				      								}
				      							}
				      						}
										}
									}
								}
							}
						}
					}
				}
			} else {
				// Any other character, including whitespace between tags, starts a text run at
				// position - 1 that ends before the next '<'. Only the two indices are stored:
				// "<p>hi</p>" gives 3 and 5.
				keyTextStart = position > 0 ? position - 1 : position;
				// Text after the last tag runs to the end of the input.
				while (peekChar(0) != '<' && position < input.length()) {
					nextChar();
				}
				valTextStart = position;
				tokens.push(new Tag((byte) 4, keyTextStart, valTextStart));
			}
		}
		
		// Closes each tag still open, innermost first, so the build pass pops the outermost close
		// first and sees balanced levels.
		while (openTags > 0) {
			Object obj = stack.pop();
			tokens.push(new Tag((byte) 2, (String)obj));
			openTags--;
		}
		
		// Tokens come back in reverse order, so close tags open a new level
		Tag tag;
		Hashtable attribTable;
		// depth is the level of the element being filled, with root as level 1. That element is
		// reached from root by following childAt(0) depth - 1 times, because in this reversed pass
		// the newest child always sits at index 0.
		int depth = 0;
		HtmlNode newNode,root = null;
		int curdepth;
		while (!tokens.isEmpty()) {
			tag = (Tag)tokens.pop();
			if (tag.type == 2) {
				// The first token popped is the last close tag, the outermost element, which
				// becomes root. For "<a><b></b></a>" the pops are close a, close b, open b, open
				// a: b goes under a, and depth rises to 2 and falls back to 0.
				if (root == null) {
					root = new HtmlNode(2);
					root.tagName = tag.text;
					depth = 1;
				} else {
					if (depth == 1) {
						newNode = new HtmlNode(2,tag.text); 
						newNode.setParent(root);
						root.insertChild(0,newNode);
					} else {
						// Walks first children down to the element being filled and inserts the
						// new element at its index 0.
						HtmlNode element = root;
						int d = 1;
						curdepth = depth; 			
						HtmlNode node = new HtmlNode(2,tag.text);
						for (;d < curdepth;d++) {
							if (element.childCount() > 0) {
								HtmlNode parent = element;
								element = (HtmlNode)element.childAt(0);
								if (d == curdepth - 1) {
									node.setParent(element);
									element.insertChild(0,node);
									element.setParent(parent);
									parent.setChildAt(0,element);
								}
							}
						}
					}
					// The newly inserted element is now the one being filled, until its open token
					// pops.
					depth++;
				}
			} else if (tag.type == 6) {
				// In popping order each value token comes before its name token, so consecutive
				// pairs are gathered into one table. For a duplicate name the occurrence earlier
				// in the input is put last and wins.
				attribTable = new Hashtable();
				attribTable.put(((Tag)tokens.pop()).text, tag.text);
				while (((Tag)tokens.peek()).type == 6) {
					Tag value = (Tag)tokens.pop();
					attribTable.put(((Tag)tokens.pop()).text, value.text);
				}
				// A self-closing token right after its attributes becomes a new childless element
				// carrying them. Otherwise the attributes belong to the element being filled,
				// which its close token already created.
				if (((Tag)tokens.peek()).type == 3) {
					tag = (Tag)tokens.pop();
					newNode = new HtmlNode(2,tag.text); 
					newNode.attributes = attribTable;
					if (depth == 1) {
						newNode.setParent(root);
						root.insertChild(0,newNode);
					} else {
						HtmlNode element = root;
						int d = 1;
						curdepth = depth; 			
						for (;d < curdepth;d++) {
							if (element.childCount() > 0) {
								HtmlNode parent = element;
								element = (HtmlNode)element.childAt(0);
								if (d == curdepth - 1) {
									newNode.setParent(element);
									element.insertChild(0,newNode);
									element.setParent(parent);
									parent.setChildAt(0,element);
								}
							}
						}
					}	
				} else {
					HtmlNode element = root;
					curdepth = depth;
					// At depth 1 the attributes are the outermost element's own.
					if (depth == 1) {
						root.attributes = attribTable;
					}
					for (int d = 1;d < curdepth;d++) {
						if (element.childCount() > 0) {
							HtmlNode parent = element;
							element = (HtmlNode)element.childAt(0);
							if (d == curdepth - 1) {
								element.attributes = attribTable;
								element.setParent(parent);
								parent.setChildAt(0,element);
							}
						}
					}
				}
			} else if (tag.type == 3) {
				// A self-closing tag without attributes becomes a childless element at index 0 of
				// the element being filled; depth is unchanged because there is no content to
				// enter.
				if (depth == 1) {
					newNode = new HtmlNode(2,tag.text); 
					newNode.setParent(root);
					root.insertChild(0,newNode);
				} else {
					HtmlNode element = root;
					int d = 1;
					curdepth = depth; 			
					newNode = new HtmlNode(2);
					newNode = new HtmlNode(2,tag.text);
					for (;d < curdepth;d++) {
						if (element.childCount() > 0) {
							HtmlNode parent = element;
							element = (HtmlNode)element.childAt(0);
							if (d == curdepth - 1) {
								newNode.setParent(element);
								element.insertChild(0,newNode);
								element.setParent(parent);
								parent.setChildAt(0,element);
							}
						}
					}
				}
			} else if (tag.type == 1) {
				// An open token means its element's content is complete, so filling moves back up
				// one level.
				depth--;
			} else if (tag.type == 4) {
				HtmlNode element = root;
				int d = 1;
				curdepth = depth; 			
				newNode = new HtmlNode(2);
				// The text node keeps only start and end indices into input, not the text itself.
				TextNode textnode = new TextNode(1,tag.intValue,tag.extraValue);
				// At depth 1 the text lies directly in the outermost element.
				if (depth == 1) {
					textnode.setParent(root);
					root.insertChild(0,textnode);
				}
				for (;d < curdepth;d++) {
					if (element.childCount() > 0) {
						HtmlNode parent = element;
						element = (HtmlNode)element.childAt(0);
						if (d == curdepth - 1) {
							textnode.setParent(element);
							element.insertChild(0,textnode);
							element.setParent(parent);
							parent.setChildAt(0,element);
						}
					}
				}
			}
		}
		// Stores the parsed string in the static HtmlNode.defaultName before reset nulls the
		// field; the indices held by text nodes point into this string.
		HtmlNode.defaultName = input;
		this.reset();
		return root;
	}

}

/*
 * Tree node for parsed HTML-like markup: each node holds a tag name, a parent, a NodeList of
 * children and a Hashtable of attributes. Children are added or replaced by index and may not be
 * null. findDescendant searches the tree depth-first, and isBlockTag checks a name against two
 * fixed tag lists.
 */
package unnamed;

import java.util.Hashtable;

public class HtmlNode {
   public String tagName;
   public HtmlNode parent;
   public NodeList children = new NodeList();
   public Hashtable attributes = new Hashtable();
   public static String defaultName;
   public static final String[] blockTags;
   public static final String[] inlineTags;

   public HtmlNode(int kind) {
   }

   public HtmlNode(int kind, String tagName) {
      this.tagName = tagName;
   }

   public final Object childAt(int index) {
      return this.children.get(index);
   }

   public final void insertChild(int index, Object child) {
      if (child == null) {
         throw new NullPointerException();
      } else {
         this.children.insert(index, child);
      }
   }

   public final void setChildAt(int index, Object child) {
      if (child == null) {
         throw new NullPointerException();
      } else {
         this.children.set(index, child);
      }
   }

   /**
    * Searches depth-first, pre-order: each child is tested before its own subtree, so the first
    * match in document order wins. Only the tag name is lowercased, so name must be passed in
    * lower case to match; null is returned when nothing matches.
    */
   public final HtmlNode findDescendant(String name) {
      Provider iterator = this.children.nodes();

      while(iterator.hasMore()) {
         HtmlNode node;
         if ((node = iterator.getData()).tagName.toLowerCase().equals(name)) {
            return node;
         }

         if ((node = node.findDescendant(name)) != null) {
            return node;
         }
      }

      return null;
   }

   /**
    * Returns "" for a null or empty name, a missing key or a non-String value, so callers never
    * get null.
    */
   public final String getAttribute(String name) {
      if (name != null && !name.equals("") && this.attributes.containsKey(name)) {
         Object value;
         if ((value = this.attributes.get(name)) instanceof String) {
            return (String)value;
         }
      }

      return "";
   }

   /**
    * Null and TextNode arguments are ignored, leaving the previous parent in place.
    */
   public final void setParent(HtmlNode node) {
      if (node != null && !(node instanceof TextNode)) {
         this.parent = node;
      }
   }

   public final int childCount() {
      return this.children == null ? 0 : this.children.size;
   }

   /**
    * Case-insensitive, and true for names in either blockTags or inlineTags, so "A" and "div" both
    * give true.
    */
   public static boolean isBlockTag(String name) {
      for(int index = 0; index < blockTags.length; ++index) {
         if (name.toLowerCase().equals(blockTags[index])) {
            return true;
         }
      }

      for(int index = 0; index < inlineTags.length; ++index) {
         if (name.toLowerCase().equals(inlineTags[index])) {
            return true;
         }
      }

      return false;
   }

   static {
      String[] spanTags = new String[]{"span"};
      blockTags = new String[]{"div", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "p"};
      inlineTags = new String[]{"a", "br", "img"};
   }
}

/*
 * Draws one string at its own offset plus the caller's x and y, with an optional font and colour,
 * and draws it as a link when linkBlockId is set. paint saves and restores the Graphics font and
 * colour so they do not carry over to the next item.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StyledTextItem extends DrawableItem
{
     
	public String text;
	public Font font;
	/**
	 * The value -1 keeps the colour already set on the Graphics.
	 */
	public int color = -1;
	
	public int linkBlockId = -1 ; 
	public boolean enabled = true;
	
	public StyledTextItem(final String text)
	{
		super();
		
		this.text = text;
	}
	
 
	public final void paint(final Graphics g, final int x, final int y)
	{
		
		final Font oldFont = g.getFont();
		final int oldColor = g.getColor();
 
		if (this.font != null)
		{
			g.setFont(this.font);
		}
		
		if(color != -1){
			g.setColor(this.color); 
		}
		
		// A linkBlockId above -1 marks a link, underlined at height - 1 or drawn in the selection
		// colours while selected.
		if(linkBlockId > -1 ){
			
			//如果选中
			if (selected){
				 
				g.setColor( selectedBackground);
				// The highlight box is sized from the current font's string width and height.
				g.fillRect( this.x+x, this.y+y, g.getFont().stringWidth(text), g.getFont().getHeight());//矩形
				
				
				g.setColor( selectedForeground ); 
				
				
				g.drawString(text,  this.x+x, this.y+y, anchor > 0 ?  anchor : Graphics.TOP | Graphics.LEFT  );
			}else{
				//default
				g.setColor( 0X0000FF ); 
				 
				g.drawString(text,  this.x+x, this.y+y, anchor > 0 ?  anchor : Graphics.TOP | Graphics.LEFT  );
				
				//画线
				g.setColor( 0x00FFFF );
				g.drawLine( this.x+x , this.y+y+height-1 , this.x+x+width  , this.y+y+height-1  );
			}
		}else{
			g.drawString(text,  this.x+x, this.y+y, anchor > 0 ?  anchor : Graphics.TOP | Graphics.LEFT  );
		}
		
		g.setFont(oldFont);
		g.setColor(oldColor);
	}
	
	public final int getWidth()
	{
		// Measures with this item's own font, so font must be set before calling.
		return this.font.stringWidth(this.text);
	}
	
	public final int getFontHeight()
	{
		return this.font.getHeight();
	}
 
}

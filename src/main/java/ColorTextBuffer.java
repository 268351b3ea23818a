import javax.microedition.lcdui.Graphics;

/**
 * ColorTextBuffer - 支持彩色文本显示和多字符串缓冲队列
 */
public final class ColorTextBuffer {
    // 字符缓冲
	/** Array of strings queued for display */
    String[] pending;         
    /** Character array of the current string */
    char[] chars; 
    
    // 状态控制  
    byte state; 
    boolean wrapped;
    boolean finished;
    boolean pauseFlag;
    
    // 显示位置
    int lineX;      
    int lineY;      
    
    // 当前状态
    /** Current index position in the current string */
    int charIndex;     
    /** Number of characters in the current string */
    int charCount;       
    /** Index of the next string in the pending array */
    int queueIndex;      
    /** Current active text color (RGB format) */
    int color;      
    int delay;      
    int lineWidth;      
    int offsetY;     
    int colorIndex;	
    int offsetX;  
 
    public ColorTextBuffer() 
    {
    	color = 0xFFFFFF;
    	wrapped = false;
        this.pending = new String[10];
    }

    /**
     * 
     * @return whether the character is a color code
     */
    static boolean isColorCode(char input){
    	if(input=='a' 
    	|| input=='b'
    	|| input=='c'
    	|| input=='z'){
    		return true;
    	}
    	return false;
    }
    /**
     * Sets the current color for the given color code and applies it to the graphics
     */
    final void applyColorCode(char input,Graphics graphics){
    	if(input=='a') {
    		color = 0xFFFFFF;
    		graphics.setColor(color);
    	}else if(input=='b'){
    		color = 0x00FF00;
    		graphics.setColor(color);
    	}else if(input=='c'){
    		color = 0xEC4ADB;
    		graphics.setColor(color);
    	}else if(input=='z'){
    		color = 0xFFFFFF;
    		graphics.setColor(color);
    	}
    	
    }
    /**
     * Takes the slot at queueIndex and clears it so it is not shown twice; it does not advance
     * queueIndex. On an empty slot the current chars are kept.
     */
    final void loadNextString() {
    	if(pending[queueIndex]!=null){
    		chars = pending[queueIndex].toCharArray();
    		charCount = chars.length;
    		pending[queueIndex] = null;
    		charIndex = 0;
    	}
    }
    /**
     * Reset the line-rendering state
     */
    final void reset(){
    	pauseFlag = false;
    	lineX=0;
    	lineY=0;
    	colorIndex = 0;
    	delay = 0;
    }
}

/*
 * Wraps a block of text into lines of a fixed width and draws the visible ones, honouring inline
 * colour markers, an optional outline and a scroll bar. The expected order is setText, then
 * layout, then paint. setText stores the whole text as a single line and notes whether any marker
 * character occurs. layout rewraps that text into lines. paint draws from firstLine and then moves
 * firstLine according to the held key, so a scroll shows on the next paint. currentColor,
 * hasMarkup, needsInit and wrapBuffer are static, so every instance shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBox {

	private int lineCount; //количество строк	
    private String[] lines; //строки 
	private int textWidth; //ширина текста
	private int areaHeight; //высота области
	private int firstLine; //индекс первой видимой строки
	private int scrollOffset; //смещение при плавной прокрутке
	/**
	 * Passed to drawScrollBar as the bar width; resetIndent replaces it.
	 */
	private int indent = 10; //ширина полосы прокрутки
	private int textColor;
	/**
	 * Set by layout with a row height of 4, then recomputed by paint with a row height of 1 before
	 * it is used, so paint's value wins: 130/19 gives 6 rather than 130/22 giving 5.
	 */
	private int visibleLines;
	
    /** Используется для отметки цвета в тексте.
     */	
    private static String[] markers = new String[] {"@", "#", "$"};
    
    /** Цвета, которые можно присвоить строкам.
     */
    private static int[] markerColors = new int[] {0xFD0000, 0x05C903, 0xFFFF00};
    
    private static int currentColor; //текущий цвет
    
    /**
     * Set by setText, and also set to true by drawMarkedText whenever it draws a marker;
     * drawStyledString reads it to pick the colours.
     */
    private static boolean hasMarkup = false; //есть ли цветовая разметка в тексте
    
    /**
     * Created lazily by splitMarked and set back to null at the end of each call, so every call
     * builds a fresh Vector.
     */
    private static Vector wrapBuffer = null; //ссылка на буффер вектора для разрывов
	
    /**
     * Stays true until the first setText; drawStyledString combines it with hasMarkup to choose
     * the colour branch.
     */
    private static boolean needsInit = true;	

	/** Задаем текст контейнеру.
     */	
	public final void setText(String txt){
		// Leaves textWidth and areaHeight at 0, so paint gets visibleLines 0 and draws no text
		// until layout sets the area.
		lineCount = 1;
		lines = new String[lineCount]; //создаем массив
		lines[0] = txt; //записываем туда текст		
		firstLine = 0;
		scrollOffset = 0;
		textWidth = 0; //ширина текста
		areaHeight = 0; //высота видимой полосы текста		
		firstLine = 0;
		boolean hasMarker = false;
		String s = txt;
		// One matching marker is enough to set the flag, so the loop stops at the first hit.
		for (int i = 0; i < markers.length; i++) {
			if (s.indexOf(markers[i]) >= 0) {
			     hasMarker = true;
			   break;
			}
		}
		hasMarkup = hasMarker;
		
		needsInit = false;		
	}
	
	/**
	 * The parameters are never read; the position, mode and anchor all come from the locals fixed
	 * below.
	 */
	public final void paint(int y, int align, 
			int anchor, int color) { //отрисовка текста		
		// With the mode fixed at 2, the clip and the smooth-scroll and page branches never run,
		// and each paint with a key held moves one line.
		int scrollMode = 2; //1 - плавная прокрутка, 2 - построчная, 3 - постраничная
		int bottomLineOverflow = 1;
		int rowHeight = 1;
		int textAnchor = 20;
		int yPos = 135; //верх области текста
		int barX = 20; //базовая координата x полосы прокрутки
		Object scrollBar = null;
		int verticalMargin = 0;
		
		// Gives 19, or 20 when the screen is at most 128 pixels wide; with areaHeight 130 from
		// layout, both give 6 visible lines.
		int lineHeight = lineHeight(false, rowHeight); //высота линии 
		visibleLines = (areaHeight / lineHeight); //всего видимых строк
		// A margin is computed only when this value is 0, splitting the leftover pixels above and
		// below the text; at 1 the margin stays 0.
		if (bottomLineOverflow == 0)
			verticalMargin = ((areaHeight - (lineHeight * visibleLines)) >> 1); 
		
		if(scrollMode == 1) //предел отрисовки
			HauntedGameCanvas.screenGraphics.setClip(0, yPos + verticalMargin, 
				HauntedGameCanvas.screenWidth, areaHeight - (verticalMargin << 1));		
		
		textColor = 0;		
		HauntedGameCanvas.screenGraphics.setColor(textColor);
		
		for (int i = firstLine; i < Math.min(lineCount, visibleLines + firstLine); i++) {//отрисовка видимых строк				
			String line = lines[i]; //текущая строка

			int x;
			// Anchor 20 is TOP|LEFT in MIDP Graphics, so the block is centred by shifting x half
			// the spare width: a 240-wide screen and textWidth 200 give x = 20.
			if (textAnchor == 20) {
				x = (HauntedGameCanvas.screenWidth - textWidth) / 2;
			} else {
				x = HauntedGameCanvas.screenWidth / 2;
			}
			
			// Rows are spaced a fixed 20 pixels apart, regardless of lineHeight.
			drawMarkedText(line, x, yPos + (i - firstLine) * 20, 
				2502912, textAnchor);
		}
		
		// The bar appears only when there are more lines than fit; its x sits at barX + textWidth,
		// pulled back by half of textWidth for anchor 17 or all of it for anchor 24.
		if ((lineCount > visibleLines) && (scrollMode != 0)) {

			if (scrollBar == null) {
				if (scrollMode == 1) {
					drawScrollBar(barX
							+ ((textAnchor == 17) ? (0 - (textWidth >> 1))
									: ((textAnchor == 24) ? (0 - textWidth)
											: (0))) + textWidth, yPos + verticalMargin, indent, areaHeight
							- (verticalMargin << 1), Math.abs(scrollOffset),
							areaHeight - (verticalMargin << 1), lineCount
									* lineHeight - rowHeight);
				} else if (scrollMode == 2) {
					// Line mode passes line counts, so the thumb length is proportional to
					// visibleLines/lineCount.
					drawScrollBar(barX
							+ ((textAnchor == 17) ? (0 - (textWidth >> 1))
									: ((textAnchor == 24) ? (0 - textWidth)
											: (0))) + textWidth, yPos + verticalMargin, indent, areaHeight
							- (verticalMargin << 1), firstLine, visibleLines,
							lineCount);
				} else if (scrollMode == 3) {
					// Page mode rounds the total up to whole pages: 13 lines at 6 per page give
					// (2+1)*6 = 18.
					drawScrollBar(barX
							+ ((textAnchor == 17) ? (0 - (textWidth >> 1))
									: ((textAnchor == 24) ? (0 - textWidth)
											: (0))) + textWidth, yPos
							+ verticalMargin, indent, areaHeight
							- (verticalMargin << 1), firstLine, visibleLines,
							(lineCount / visibleLines + (lineCount
									% visibleLines > 0 ? 1 : 0))
									* visibleLines);
				}
			}

			// Key codes -1 and 50 scroll up, -2 and 56 scroll down; 50 and 56 are the MIDP codes
			// for the 2 and 8 keys.
			switch (HauntedGameCanvas.heldKey) {
			case -1: //вверх
			case 50:

				if (scrollMode == 1) {
					scrollOffset = scrollOffset + 5;
					if (scrollOffset > 0) {
						scrollOffset = 0;
						return;
					}
				} else if (scrollMode == 2) {
					firstLine--;
					if (firstLine < 0) {
						firstLine = 0;
						return;
					}
				} else if (scrollMode == 3) {
					firstLine -= visibleLines;
					if (firstLine < 0) {
						firstLine = 0;
					}
				}
				break;
			

			case  -2: //вниз
			case  56:

				if (scrollMode == 1) {
					scrollOffset = scrollOffset - 5;
					if (scrollOffset < areaHeight
							- (verticalMargin << 1)
							- (lineCount * lineHeight - rowHeight)) {
						scrollOffset = areaHeight - (verticalMargin << 1)
								- (lineCount * lineHeight - rowHeight);
						return;
					}
				} else if (scrollMode == 2) {
					firstLine++;
					// Clamps so the last line stays on the bottom row: with 13 lines and 6
					// visible, firstLine stops at 7.
					if (firstLine + visibleLines >= lineCount) {
						firstLine = lineCount - visibleLines;
						return;
					}
				} else if (scrollMode == 3) {
					firstLine += visibleLines;
					// A page step that would start past the last line is undone, leaving firstLine
					// where it was.
					if (firstLine >= lineCount) {
						firstLine -= visibleLines;
						return;
					}
				}
				break;
			}

		}
		
	}
	
	/** Разбивка текста на строки по ширине области.
     */	
	public final void layout(int sk, int l) {
		
			// The lines are rejoined with newline and then split again, so breaks made by an
			// earlier layout become hard breaks in the next one.
			String s1 = "\n";

			int i = 1; //вставлять разделитель между строками

			// The width and height are fixed here and the two parameters are not read.
			textWidth = 200;
			areaHeight = 130;

			String s = "";
			for (int j = 0; j < lineCount; j++) {
				s = s + lines[j];
				if (i != 0 && j != lineCount - 1) {
					s = s + s1;
				}
			}

			// Clears every old entry before the array is dropped and replaced.
			for (int k = 0; k < lines.length; k++) {
				lines[k] = null;
			}
			lines = null;
			
			char c = '|';			
			
            // Besides newline, the '|' character forces a break and is removed from the output.
            lines = splitMarked(s, c, textWidth);
		
			lineCount = lines.length;
			visibleLines = (areaHeight / lineHeight(false, 4)); //всего видимых строк
	}
	
	/**
	 * A null separator defaults to newline, and back-to-back separators yield an empty entry:
	 * "a\n\nb" gives {"a","","b"}.
	 */
	public static String[] splitLines(String line, String aSeparator){
 		Vector vector = new Vector();
 		if (aSeparator == null) aSeparator = "\n"; 
 		int length = line.length();
 		int separatorLength = aSeparator.length();	
 		int lineFrom = 0;
 		int lineTo = 0;
		if (length == 0) vector.addElement(line);		
 		// The loop stops once lineFrom reaches length, so a trailing separator adds no empty last
 		// entry. "ab\ncd" gives {"ab","cd"}, "a" gives {"a"}; "" gives {""}.
 		while (lineFrom < length){ 
 			lineTo = line.indexOf(aSeparator, lineFrom);
 			if (lineTo == -1) lineTo = length;
  			vector.addElement(line.substring(lineFrom, lineTo));
  			lineFrom = lineTo + separatorLength;
 		}
 		String resultArray[] = new String[vector.size()];
 		for (int i = 0; i < resultArray.length; i++)
 				resultArray[i] = (String)vector.elementAt(i);		
 		return resultArray;
	}
	
	/**
	 * Splits on the separator and then cuts each segment into pieces whose summed character widths
	 * fit within width. The inner count runs until the sum reaches width; if the last character
	 * pushed it past width, k steps back so that character opens the next piece. With width 10 and
	 * 4-pixel characters, "abcde" first stops at 12 after "abc", and "ab" is emitted.
	 */
	public static String[] wrapToWidth(String line, String aSeparator, int width){
 		Vector vector = new Vector();
 		if (aSeparator == null) aSeparator = "\n"; 
 		int length = line.length();
 		int separatorLength = aSeparator.length();
	 		int totalLength = length;
 		int lineFrom = 0;
 		int lineTo = 0;
 		int charLength = 0;
 		boolean wrappedLine = false;
 		boolean useCharTable = false; //таблица ширин символов отключена
 		if (length == 0) vector.addElement(line);		
 		while (lineTo < totalLength){
 			lineTo = line.indexOf(aSeparator, lineFrom);
 			if (lineTo == -1) lineTo = length;
			wrappedLine = false;
			while (!(wrappedLine)) {
 				charLength = 0;
 				int k=lineFrom;
				while (charLength < width && k< lineTo){
					char ch = line.charAt(k++);
					// With the table switch off, widths always come from HauntedGameCanvas.font.
					charLength += (useCharTable ? ((((CharTable) null).charIndex(ch) < 0) ? 0 : ((byte[]) null)[((CharTable) null).charIndex(ch)]) : HauntedGameCanvas.font.charWidth(ch));
 				}
 				// A piece counts as the end of its segment only when the count reached the
 				// separator while still within width; only then is the separator skipped.
 				if (k == lineTo && charLength <= width) {
 					wrappedLine = true;
 				} else if (charLength > width) {
 					k--;
 				}
 				vector.addElement(line.substring(lineFrom, k));
  				if (wrappedLine && k < length) k += separatorLength;
  				lineFrom = k;
 			}	
 		}
		String resultArray[] = new String[vector.size()];
		for (int i = 0; i < resultArray.length; i++)
				resultArray[i] = (String)vector.elementAt(i);
		return resultArray;
	}
	
	/**
	 * Draws a triangular arrow of halfAWidth rows at each end, a frame between them, and a thumb
	 * scaled by onScreenLines/totalLines and placed by topLine/(totalLines-onScreenLines). With
	 * aWidth 10 and fullLength 130 the track is 114 pixels; 6 of 13 lines give a thumb of 52, and
	 * topLine 7 gives an offset of 62, so the thumb ends exactly at the bottom of the track.
	 */
	private void drawScrollBar(int x, int y, 
		int aWidth, int fullLength, int topLine, int onScreenLines, 
		int totalLines) {
		
		// Halves the width and rounds up: 9 gives 5.
		int halfAWidth = (aWidth / 2 + aWidth % 2);
		int scrollBarLength = fullLength - (halfAWidth << 1) - 2;
		int thumbLength = (onScreenLines * (scrollBarLength - 4)) / totalLines;
		int thumbOffset = ((topLine * (scrollBarLength - 4 - thumbLength)) / 
				(totalLines - onScreenLines));

		HauntedGameCanvas.screenGraphics.setColor(0);
		for(int i=0 ; i<halfAWidth ; i++) { //стрелки вверху и внизу полосы
		    HauntedGameCanvas.screenGraphics.drawLine(x+i, 
		    		y+halfAWidth-1-i, 
		    		x+aWidth-1-i, 
		    		y+halfAWidth-1-i);
		    HauntedGameCanvas.screenGraphics.drawLine(x+i, 
		    		y+fullLength-halfAWidth+i, 
		    		x+aWidth-1-i, 
		    		y+fullLength-halfAWidth+i);
		}
		HauntedGameCanvas.screenGraphics.drawRect(x, y+halfAWidth+1, aWidth-1, scrollBarLength-1);
		HauntedGameCanvas.screenGraphics.fillRect(x+2, y+halfAWidth+1+2+thumbOffset, aWidth-4, thumbLength);
		
	}
	
	private static int lineHeight(boolean itemsOnLine, int rowHeight) {
		// The result is 18 plus rowHeight, except on screens at most 128 pixels wide, where it is
		// always 20.
		int height = (itemsOnLine ? 0 : 18) + rowHeight;
		
		if(HauntedGameCanvas.screenWidth<=128){height = 20;}
        return height;
	}
	
	public final void resetIndent(int newIndent) {
		indent = newIndent;
	}
	
	/**
	 * Walks st one character at a time. A marker switches currentColor; every other character
	 * starts a run that ends just before the next marker or at the end of the string. The run is
	 * drawn in one call, x advances by its measured width, and i jumps to the run's end. For
	 * anchor 17 each run is drawn TOP|LEFT at x minus half the marker-free width of st, which
	 * centres the whole string by hand. Example: "ab@cd@" draws "ab" in clr, "cd" in
	 * markerColors[0], and the last '@' switches back to clr.
	 */
	public static void drawMarkedText(String st, int x, int y, int clr, int anc) {
			
        currentColor = clr;

        for (int i = 0; i < st.length(); i++) {

        	String string = st.substring(i, i + 1);

                int oldColor = clr;
                                 
                String param = string;
                boolean isMarker = false;
                for(int k = 0; k < markers.length; k++) { //маркер переключает цвет
                	if(param.equals(markers[k])) {
                		// The same marker a second time restores clr, while a different marker
                		// switches straight to its own colour, so markers do not nest.
                		if(currentColor == markerColors[k]) {
                			currentColor = oldColor;
                		} else {
                			currentColor = markerColors[k];
                		}
                        hasMarkup = true;
                        isMarker = true;
                        break;
                	}
        		}  
                if (isMarker) continue;
                
                for (int j = (i + 1); j <= st.length(); j++) { //ищем конец участка до следующего маркера
                        boolean endReached = false;                                            	
                        for(int k = 0; k < markers.length; k++) {
                        	// When j equals the length the substring is empty, and the j ==
                        	// st.length() test ends the final run.
                        	String s = st.substring(j, (j < st.length()) ? (j + 1) : j);
                            if(s.equals(markers[k]) || 
                            		(j == st.length())) {                                                       
                                    endReached = true;
                                    if (anc == 17) {
                                        drawStyledString(HauntedGameCanvas.screenGraphics, st.substring(i, j), 
                                                x - (measureText(st) / 2), y, 20, 
                                                currentColor, 2502912);
                                    } else {
                                        drawStyledString(HauntedGameCanvas.screenGraphics, st.substring(i, j), x, y, 
                                        		anc, currentColor, 2502912);
                                    }
                                    x += measureText(st.substring(i, j));
                                    i = j - 1;
                                    break;
                            }                       
                        }
                        if (endReached) break;
                }
        }
}
	/**
	 * Sums font widths and skips marker characters, which take no space; null gives 0, and a
	 * marker in the last position returns at once.
	 */
	public static int measureText(String s) {
		int w = 0;
		if (s == null) return w;
		int j = 0;
		while (j < s.length()) {
			for(int i = 0; i < markers.length; i++) { //маркеры не имеют ширины
				if(s.substring(j, j + 1).equals(markers[i])) {
					if ((j += 1) >= s.length()) return w;
					break;
				} 
			}
			
			w += HauntedGameCanvas.font.charWidth(s.charAt(j));
			j++;
		}
		return w;
	}
	
    /**
     * Its parity tells splitMarked whether a line leaves a colour open.
     */
    private static int countMarkers(String s) {
        int m = 0;

        for (int i = 0; i < s.length(); i++) {
            if (markerIndex(s.substring(i, i + 1)) > -1) {
                m++;
            }
        }

        return m;
    }
    
    private static int markerIndex(String s) {
    	int index = -1;
            for (int i = 0; i < markers.length; i++) {
                    if (s.equals(markers[i])) {
                            index = i;
                            break;
                    }
            }
            return index;
        }
    
    /**
     * Scans from the end and returns the markers index of the last marker character, or -1 if
     * there is none.
     */
    private static int lastMarkerIndex(String s) {
    		int index = -1;
        for (int i = (s.length()-1); i >= 0; i--) {
                if (markerIndex(s.substring(i, i + 1)) > -1) {
                        index = markerIndex(s.substring(i, i + 1));
                        break;
                }
        }            
        return index;
    }
	
	private static String[] splitMarked(String text, char splitchar, int maxWidth) {
        int j = 0;
        int k = 0;
        int currentWidth = 0;
        int lineLength = text.length();
        
        if (wrapBuffer == null) {
        	wrapBuffer = new Vector();
        }
        
        wrapBuffer.removeAllElements();

        while (j < lineLength) {
                char x = text.charAt(j);

                boolean isMarker = false;

                for (int c = 0; c < markers.length; c++) {
                    if (String.valueOf(x).equals(markers[c])) {
                        isMarker = true;
                        break;
                    }
                }

                if (!isMarker) {
                	currentWidth += HauntedGameCanvas.font.charWidth(x);
                	}
                if ((x != splitchar) && (x != '\n')) {
                        // The character that overflows starts the next line, so its width seeds
                        // currentWidth. With maxWidth 200, a character that pushes the sum from 195 to
                        // 203 is moved down.
                        if (currentWidth > maxWidth) {
                                wrapBuffer.addElement(text.substring(k, j));
                                currentWidth = HauntedGameCanvas.font.charWidth(x);
                                k = j++;
                        } else j++;
                } else {
                        wrapBuffer.addElement(text.substring(k, j));
                        currentWidth = 0;
                        j++;
                        k = j;
                }
        }

         // The tail is added even when it is empty, so a trailing break yields an empty last line
         // and empty text yields one empty line.
         wrapBuffer.addElement(text.substring(k, j));

        String resultArray[] = new String[wrapBuffer.size()];

        for (int i = 0; i < resultArray.length; i++) {
                resultArray[i] = (String) wrapBuffer.elementAt(i);
        }

        //незакрытый цветовой маркер закрываем и переносим на следующую строку
        for (int c = 0 ; c < resultArray.length; c++) {
                if (countMarkers(resultArray[c]) % 2 == 1) {
                        resultArray[c] += (markers[lastMarkerIndex(resultArray[c])]);
                        if (c < resultArray.length - 1)
                        	resultArray[c + 1] = (markers[lastMarkerIndex(resultArray[c])] +
                        			resultArray[c + 1]);
                }
        }

        // Once the results are copied, the buffer is emptied and dropped, and a garbage collection
        // is requested.
        wrapBuffer.removeAllElements();
        wrapBuffer = null;
        System.gc();

    return resultArray;
}
	
	private static void drawStyledString(Graphics g, String s, int x, int y, int anchor, 
	        int textColor, int borderColor) {
		
		g.setFont(HauntedGameCanvas.font);
		
		// After setText on text with no markers, both argument colours are overridden with
		// 0xFFFFFF for the text and 0 for the border.
		if(!hasMarkup && !needsInit) {
            textColor = 0xFFFFFF;
            borderColor = 0;
		}
		
		g.setFont(HauntedGameCanvas.font);
		
		// The outline is the string drawn at all eight one-pixel offsets in the border colour,
		// with the text then drawn over it.
		if(Settings.textOutline) { //обводка текста
            g.setColor(borderColor);            
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x - 1, y - 1, anchor);
            g.drawString(s, x + 1, y - 1, anchor);
            g.drawString(s, x - 1, y + 1, anchor);
            g.drawString(s, x + 1, y + 1, anchor);
		}
        
        // Before the first setText, unmarked text is drawn twice in one colour, the second time
        // clipped to a 9-pixel band starting at y + 9, and then the clip is reset to the full
        // screen; drawMarkedText passes HauntedGameCanvas.screenGraphics as g, so the clip applies
        // to the same Graphics.
        if(!hasMarkup && needsInit) {
        	if(needsInit) {
        		g.setColor(2502912);
        		g.drawString(s, x, y, anchor);
        		HauntedGameCanvas.screenGraphics.setClip(0, y + 9, HauntedGameCanvas.screenWidth, 9);
        		HauntedGameCanvas.screenGraphics.setColor(2502912);
        		g.drawString(s, x, y, anchor);
        		HauntedGameCanvas.screenGraphics.setClip(0, 0, HauntedGameCanvas.screenWidth, HauntedGameCanvas.screenHeight);
        	}
        	return;
        }

		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}
	
}

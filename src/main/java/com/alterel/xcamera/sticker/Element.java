/*
 * Describes a sticker element as Gson maps it from JSON: a type, an orientation string, an
 * increase flag, arrays of LocationSet paths and Vertex points, and an optional TextProperty whose
 * TextStroke additions describe stroke styling. Gson builds the nested static classes along with
 * the outer one. Each class carries its own copy(), which the enclosing copy() calls for nested
 * objects, and every clone() delegates to copy(). How deep a copy goes differs per field, as noted
 * on each copy method.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class Element
{
	@SerializedName("type")
	private int type;

	/**
	 * Defaults to true: Element has an implicit no-arg constructor, so Gson runs this initializer
	 * and keeps true when the JSON has no increase key.
	 */
	@SerializedName("increase")
	private boolean increase = true;

	@SerializedName("orientation")
	private String orientation;

	@SerializedName("paths")
	private LocationSet[] paths;

	@SerializedName("property")
	private TextProperty property;

	@SerializedName("vertices")
	private Vertex[] vertices;

	@Override
	public Object clone() {
		return copy();
	}

	public boolean isIncrease() {
		return increase;
	}

	public void setIncrease(boolean aIncrease) {
		this.increase = aIncrease;
	}

	public int getType() {
		return type;
	}

	public void setType(int aType) {
		this.type = aType;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String aOrientation) {
		this.orientation = aOrientation;
	}

	public LocationSet[] getPaths() {
		return paths;
	}

	public void setPaths(LocationSet[] aPaths) {
		this.paths = aPaths;
	}
	
	public Vertex[] getVertices() {
		return vertices;
	}

	public void setVertices(Vertex[] aVertices) {
		this.vertices = aVertices;
	}

	public TextProperty getProperty() {
		return property;
	}

	public void setProperty(TextProperty aProperty) {
		this.property = aProperty;
	}
	
	/**
	 * property is deep-copied through TextProperty.copy(), but vertices and paths are only array
	 * clones. The copy's arrays therefore hold the same Vertex and LocationSet objects as the
	 * original: replacing an entry affects one side only, while mutating an entry shows in both.
	 * Null fields stay null.
	 */
	public Element copy(){
		Element copiedObj = new Element();
		if(property != null){
			copiedObj.setProperty(property.copy());
		}
		
		if(vertices != null){
			copiedObj.setVertices(vertices.clone());
		}
		copiedObj.setType(type);
		copiedObj.setOrientation(orientation);
		copiedObj.setIncrease(increase);
		if(paths != null){
			copiedObj.setPaths(paths.clone());
		}
		return copiedObj;
	}

	/**
	 * Wraps one float array of coordinates read from the location key.
	 */
	public static class Vertex{
		
		@SerializedName("location")
		private float[] location;

		@Override
		public Object clone() {
			return copy();
		}

		public float[] getLocation() {
			return location;
		}

		public void setLocation(float[] aLocation) {
			this.location = aLocation;
		}
		
		/**
		 * Produces an empty string when location is null. Otherwise each value is followed by a
		 * comma, so {1.0, 2.5} yields locations:[1.0,2.5,] with a trailing comma before the
		 * bracket.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if(location != null){
				sb.append("locations:[");
				for(int i = 0;i < location.length;i++){
				    sb.append(location[i]).append(",");
				}
				sb.append("]");
			}
			return sb.toString();
		}
		
		/**
		 * Allocates a fresh array of the same length and copies every value into it, so the copy
		 * owns its coordinates; a null location stays null.
		 */
		public Vertex copy(){
			Vertex copiedObj = new Vertex();
			if(location != null){
				float[] tmpData = new float[location.length];
				System.arraycopy(location,0,tmpData,0,tmpData.length);
				copiedObj.setLocation(tmpData);
			}
			return copiedObj;
		}
	}
	
	public static class TextProperty{
		@SerializedName("font")
		private String font;

		@SerializedName("maxFontSize")
		private float maxFontSize;

		@SerializedName("minFontSize")
		private float minFontSize;

		@SerializedName("color")
		private String color;

		/**
		 * The field initializers in this class (editable true, maxLength 0, duration 83, maxLine
		 * 1) are the values kept when the JSON omits those keys, because Gson builds the object
		 * through its implicit no-arg constructor.
		 */
		@SerializedName("editable")
		private boolean editable = true;

		@SerializedName("maxLength")
		private int maxLength = 0;

		@SerializedName("text")
		private String text;
		
		@SerializedName("width")
		private int width;
		
		@SerializedName("height")
		private int height;
		
		@SerializedName("duration")
		private int duration = 83;

		@SerializedName("additions")
		private TextStroke[] additions;

		@SerializedName("align")
		private String align;

		@SerializedName("maxLine")
		private int maxLine = 1;

		@SerializedName("bold")
		private boolean bold;

		@Override
		public Object clone() {
			return copy();
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public TextStroke[] getAdditions() {
			return additions;
		}

		public void setAdditions(TextStroke[] aAdditions) {
			this.additions = aAdditions;
		}

		/**
		 * editable has a setter but no getter in this class; only toString() and copy() read it.
		 */
		public void setEditable(boolean aEditable) {
			this.editable = aEditable;
		}

		public float getMaxFontSize() {
			return maxFontSize;
		}

		public void setMaxFontSize(float aMaxFontSize) {
			this.maxFontSize = aMaxFontSize;
		}

		public float getMinFontSize() {
			return minFontSize;
		}

		public void setMinFontSize(float aMinFontSize) {
			this.minFontSize = aMinFontSize;
		}

		public int getMaxLength() {
			return maxLength;
		}

		public void setMaxLength(int aMaxLength) {
			this.maxLength = aMaxLength;
		}

		public int getMaxLine() {
			return maxLine;
		}

		public void setMaxLine(int aMaxLine) {
			this.maxLine = aMaxLine;
		}


		public String getFont() {
			return font;
		}

		public void setFont(String aFont) {
			this.font = aFont;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int aWidth) {
			this.width = aWidth;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int aHeight) {
			this.height = aHeight;
		}

		public int getDuration() {
			return duration;
		}

		public void setDuration(int aDuration) {
			this.duration = aDuration;
		}

		public String getColor() {
			return color;
		}

		public void setColor(String aColor) {
			this.color = aColor;
		}

		public String getAlign() {
			return align;
		}

		public void setAlign(String aAlign) {
			this.align = aAlign;
		}

		public boolean isBold() {
			return bold;
		}

		public void setBold(boolean aBold) {
			this.bold = aBold;
		}

		/**
		 * Concatenates bracketed name=[value] pairs with no separator between them, labels color
		 * as fontColor, and leaves out align, bold and additions.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("font=[").append(font).append("]");
			sb.append("text=[").append(text).append("]");
			sb.append("maxFontSize=[").append(maxFontSize).append("]");
			sb.append("fontColor=[").append(color).append("]");
			sb.append("minFontSize=[").append(minFontSize).append("]");
			sb.append("maxLength=[").append(maxLength).append("]");
			sb.append("maxLine=[").append(maxLine).append("]");
			sb.append("editable=[").append(editable).append("]");
			sb.append("width=[").append(width).append("]");
			sb.append("height=[").append(height).append("]");
			sb.append("duration=[").append(duration).append("]");
			return sb.toString();
		}

		/**
		 * Copies every field. additions becomes a new array in which non-null entries are
		 * TextStroke.copy() results and null entries stay null, so the copy's strokes can be
		 * edited without touching the original.
		 */
		public TextProperty copy(){
			TextProperty copiedObj = new TextProperty();
			copiedObj.setEditable(editable);
			copiedObj.setFont(font);
			copiedObj.setMaxFontSize(maxFontSize);
			copiedObj.setMinFontSize(minFontSize);
			copiedObj.setMaxLength(maxLength);
			copiedObj.setMaxLine(maxLine);
			copiedObj.setText(text);
			copiedObj.setWidth(width);
			copiedObj.setHeight(height);
			copiedObj.setDuration(duration);
			copiedObj.setAlign(align);
			copiedObj.setColor(color);
			copiedObj.setBold(bold);
			if(additions != null){
				TextStroke[] tmpData = new TextStroke[additions.length];
				for(int i=0;i<tmpData.length;i++){
					if(additions[i] != null){
						tmpData[i] = additions[i].copy();
					}
				}
				
				copiedObj.setAdditions(tmpData);
			}
			return copiedObj;
		}

		/**
		 * One stroke entry of a text property, holding an orientation that defaults to vertical, a
		 * style string, a stroke size and arrays of colors and colorPercent values.
		 */
		public static class TextStroke{
			@SerializedName("orientation")
			private String orientation  = "vertical";

			@SerializedName("colorPercent")
			private float[] colorPercent;

			@SerializedName("colors")
			private String[] colors;

			@SerializedName("style")
			private String style;

			/**
			 * The JSON key is spelled storkSize as it stands while the Java field is strokeSize,
			 * so config files must use storkSize for Gson to fill this value; otherwise it stays
			 * 0.
			 */
			@SerializedName("storkSize")
			private float strokeSize;

			@Override
			public Object clone() {
				return copy();
			}

			public float[] getColorPercent() {
				return colorPercent;
			}

			public void setColorPercent(float[] aColorPercent) {
				this.colorPercent = aColorPercent;
			}

			public String[] getColors() {
				return colors;
			}

			public void setColors(String[] aColors) {
				this.colors = aColors;
			}

			public float getStrokeSize() {
				return strokeSize;
			}

			public void setStrokeSize(float aStrokeSize) {
				this.strokeSize = aStrokeSize;
			}

			public String getOrientation() {
				return orientation;
			}

			public void setOrientation(String aOrientation) {
				this.orientation = aOrientation;
			}

			public String getStyle() {
				return style;
			}

			public void setStyle(String aStyle) {
				this.style = aStyle;
			}

			/**
			 * Both arrays are copied value by value into new arrays, so the copy's arrays are
			 * independent; the String entries themselves are shared, and strings are immutable.
			 * Orientation, style and stroke size are copied directly.
			 */
			public TextStroke copy(){
				TextStroke copiedObj = new TextStroke();
				if(colorPercent != null){
					float[] tmpData = new float[colorPercent.length];
					System.arraycopy(colorPercent, 0, tmpData, 0, tmpData.length);
					copiedObj.setColorPercent(tmpData);
				}
				
				if(colors != null){
					String[] tmpData = new String[colors.length];
					System.arraycopy(colors, 0, tmpData, 0, tmpData.length);
					copiedObj.setColors(tmpData);
				}
				copiedObj.setOrientation(orientation);
				copiedObj.setStyle(style);
				copiedObj.setStrokeSize(strokeSize);
				return copiedObj;
			}
		}
	}
}

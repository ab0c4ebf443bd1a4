package com.telmezo.lib.image;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ShortBuffer;

import org.slf4j.LoggerFactory;

/**
 * Box blur done as a horizontal pass and then a vertical pass. Repeating the passes brings the
 * result closer to a Gaussian blur.
 */
public class BoxBlur {
	public static Bitmap blurBitmap(Bitmap source, int range) {
		return blurBitmap(source, range, 3);
	}
	
	/**
	 * The range must be odd so the window is centred, e.g. range 5 covers the pixel and two on
	 * each side. On any exception the error is logged and the source bitmap itself is returned.
	 */
	public static Bitmap blurBitmap(Bitmap source, int range, int passes) {
		if((range & 1) == 0) {
			throw new IllegalArgumentException("Range must be odd!");
		}
		
		Bitmap result;
		
		try {
			int width = source.getWidth();
			int height = source.getHeight();
			
			// If the bitmap is 16 bits depth, it's faster dealing with shorts (1/2 of the memory reduces the amount of memory to read each loop)
			if(Bitmap.Config.RGB_565.equals(source.getConfig())) {
				// Sized for one short per pixel, matching RGB_565's 2 bytes per pixel.
				ShortBuffer sourceBuffer = ShortBuffer.allocate(width * height);
				source.copyPixelsToBuffer(sourceBuffer);
				short[] pixels = sourceBuffer.array();

				for(int i=0; i<passes; i++) {
					_blurHorizontal(pixels, width, height, range);
					_blurVertical(pixels, width, height, range);
				}
				
				((Buffer) sourceBuffer).rewind();

				// Reads back from the rewound buffer, since copyPixelsToBuffer left its position
				// at the end.
				result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				result.copyPixelsFromBuffer(sourceBuffer);
			} 
			
			// We have an high memory bitmap, use standard 32bits ones
			else {
				int[] pixels = new int[width * height];
				source.getPixels(pixels, 0, width, 0, 0, width, height);

				for(int i=0; i<passes; i++) {
					_blurHorizontal(pixels, width, height, range);
					_blurVertical(pixels, width, height, range);
				}
				
				// This path always produces opaque pixels, because the passes force alpha to 0xff.
				result = Bitmap.createBitmap(pixels, width, height, source.getConfig());
			}
		} catch(Exception e) {
			LoggerFactory.getLogger(BoxBlur.class).error("Unable to blur bitmap: " + e.getMessage());
			result = source;
		}
		
		return result;
	}

	
	/**
	 * Sliding-window sum along each row. x starts at -halfRange to fill the window before the
	 * first output. Near the edges the window is shorter and hits counts only real pixels: with
	 * range 5, x=0 averages pixels 0..2.
	 */
	private static void _blurHorizontal(int[] pixels, int w, int h, int range) {
		int halfRange = range / 2;
		int index = 0;
		int[] newColors = new int[w];
		
		for(int y=0; y<h; y++) {
			int hits = 0;
			int R, G, B;
			R = G = B = 0;
			
			// Read the pixels into the range set
			for(int x=-halfRange; x<w; x++) {
				// Remove old pixel from pixel map
				int oldPixel = x - halfRange - 1;
				if(oldPixel >= 0) {
					int col = pixels[index + oldPixel];
					// A zero pixel adds nothing to the sums, so only hits changes for it.
					if(col != 0) {
						// argb
						int oR = (col & 0x00ff0000) >> 16;
						int oG = (col & 0x0000ff00) >> 8;
						int oB = (col & 0x000000ff);
						
						R -= oR;
						G -= oG;
						B -= oB;
					}
					
					hits--;
				}
				
				// Add next pixel to the pixel map
				int newPixel = x + halfRange;
				if(newPixel < w) {
					int col = pixels[index + newPixel];
					if(col != 0) {
						// argb
						int nR = (col & 0x00ff0000) >> 16;
						int nG = (col & 0x0000ff00) >> 8;
						int nB = (col & 0x000000ff);
						
						R += nR;
						G += nG;
						B += nB;
					}
					
					hits++;
				}
				
				// Store the result
				if(x >= 0) {
					// Each average is at most 255, so it fits its 8-bit field.
					int newColor = 0xff << 24 | // force alpha to be 1
						((R / hits) << 16) | 																			// red
						((G / hits) << 8) | 																			// green
						(B / hits);																						// blue
					
					newColors[x] = newColor;
				}
			}
			
			// Set out pixel colors in the output
			for(int x=0; x<w; x++) {
				// The row is written back only after all of it is computed, because the window
				// still reads the original values.
				pixels[index + x] = newColors[x];
			}
			
			index += w;
		}
	}
	
	/**
	 * RGB_565 variant with 5-bit red, 6-bit green and 5-bit blue channels and no alpha. Averages
	 * stay within those widths.
	 */
	private static void _blurHorizontal(short[] pixels, int w, int h, int range) {
		int halfRange = range / 2;
		int index = 0;
		short[] newColors = new short[w];
		
		for(int y=0; y<h; y++) {
			int hits = 0;
			int R, G, B;
			R = G = B = 0;
			
			// Read the pixels into the range set
			for(int x=-halfRange; x<w; x++) {
				// Remove old pixel from pixel map
				int oldPixel = x - halfRange - 1;
				if(oldPixel >= 0) {
					short col = pixels[index + oldPixel];
					if(col != 0) {
						// rgb
						int oR = (col & 0xf800) >> 11;
						int oG = (col & 0x07e0) >> 5;
						int oB = (col & 0x001f);
						
						R -= oR;
						G -= oG;
						B -= oB;
					}
					
					hits--;
				}
				
				// Add next pixel to the pixel map
				int newPixel = x + halfRange;
				if(newPixel < w) {
					short col = pixels[index + newPixel];
					if(col != 0) {
						// rgb
						int nR = (col & 0xf800) >> 11;
						int nG = (col & 0x07e0) >> 5;
						int nB = (col & 0x001f);
						
						R += nR;
						G += nG;
						B += nB;
					}
					
					hits++;
				}
				
				// Store the result
				if(x >= 0) {
					short newColor = (short) (
						((R / hits) << 11) | 																						// red
						((G / hits) << 5) | 																						// green
						(B / hits)																									// blue
					);
					
					newColors[x] = newColor;
				}
			}
			
			// Set out pixel colors in the output
			for(int x=0; x<w; x++) {
				pixels[index + x] = newColors[x];
			}
			
			index += w;
		}
	}

	/**
	 * Column version of the sliding window. oldPixelOffset reaches back halfRange+1 rows to the
	 * pixel leaving the window. newPixelOffset reaches forward halfRange rows to the pixel
	 * entering it.
	 */
	private static void _blurVertical(int[] pixels, int w, int h, int range) {
		int halfRange = range / 2;
		int oldPixelOffset = (halfRange+1) * -w;
		int newPixelOffset = halfRange * w;
		int[] newColors = new int[h];
		
		for(int x=0; x<w; x++) {
			int hits = 0;
			int R, G, B;
			R = G = B = 0;
			
			// Starts above row 0. It is only read through an offset whose target row lies within
			// 0..h-1.
			int index = x - (halfRange * w);
			
			// Read the pixels into the range set
			for(int y=-halfRange; y<h; y++) {
				// Remove old pixel from pixel map
				int oldPixel = y - halfRange - 1;
				if(oldPixel >= 0) {
					int col = pixels[index + oldPixelOffset];
					
					if(col != 0) {
						// argb
						int oR = (col & 0x00ff0000) >> 16;
						int oG = (col & 0x0000ff00) >> 8;
						int oB = (col & 0x000000ff);
						
						R -= oR;
						G -= oG;
						B -= oB;
					}
					
					hits--;
				}
				
				// Add next pixel to the pixel map
				int newPixel = y + halfRange;
				if(newPixel < h) {
					int col = pixels[index + newPixelOffset];
					
					if(col != 0){ 
						// argb
						int nR = (col & 0x00ff0000) >> 16;
						int nG = (col & 0x0000ff00) >> 8;
						int nB = (col & 0x000000ff);
						
						R += nR;
						G += nG;
						B += nB;
					}
					
					hits++;
				}
				
				// Store the result
				if(y>=0) {
					int newColor = 0xff << 24 | // force alpha to be 1
						((R / hits) << 16) |																					// red
						((G / hits) << 8) | 																					// green
						(B / hits);																								// blue
					newColors[y] = newColor;
				}
				
				index += w;
			}
			
			// Set out pixel colors in the output
			for(int y=0; y<h; y++) {
				// The column is written back only after all of it is computed.
				pixels[y * w + x] = newColors[y];
			}
		}
	}
	
	/**
	 * Same column window as the int version, using RGB_565 channel masks.
	 */
	private static void _blurVertical(short[] pixels, int w, int h, int range) {
		int halfRange = range / 2;
		int oldPixelOffset = (halfRange+1) * -w;
		int newPixelOffset = halfRange * w;
		short[] newColors = new short[h];
		
		for(int x=0; x<w; x++) {
			int hits = 0;
			int R, G, B;
			R = G = B = 0;
			
			int index = x - (halfRange * w);
			
			// Read the pixels into the range set
			for(int y=-halfRange; y<h; y++) {
				// Remove old pixel from pixel map
				int oldPixel = y - halfRange - 1;
				if(oldPixel >= 0) {
					short col = pixels[index + oldPixelOffset];
					
					if(col != 0) {
						// rgb
						int oR = (col & 0xf800) >> 11;
						int oG = (col & 0x07e0) >> 5;
						int oB = (col & 0x001f);
						
						R -= oR;
						G -= oG;
						B -= oB;
					}
					
					hits--;
				}
				
				// Add next pixel to the pixel map
				int newPixel = y + halfRange;
				if(newPixel < h) {
					short col = pixels[index + newPixelOffset];
					
					if(col != 0){ 
						// rgb
						int nR = (col & 0xf800) >> 11;
						int nG = (col & 0x07e0) >> 5;
						int nB = (col & 0x001f);
						
						R += nR;
						G += nG;
						B += nB;
					}
					
					hits++;
				}
				
				// Store the result
				if(y>=0) {
					short newColor = (short) (
						((R / hits) << 11) | 																				// red
						((G / hits) << 5) | 																				// green
						(B / hits)																									// blue
					);
					
					newColors[y] = newColor;
				}
				
				index += w;
			}
			
			// Set out pixel colors in the output
			for(int y=0; y<h; y++) {
				pixels[y * w + x] = newColors[y];
			}
		}
	}
}

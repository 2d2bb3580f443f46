/*
 * Renders a text string as a QR code image with ZXing. encode picks the background colour,
 * createMatrix builds the module grid, and toBufferedImage paints set modules opaque black and all
 * others the background.
 */
package com.obvavia.jsm.service;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.util.HashMap;

public class QRCode 
{
	private static final int COLOR_BLACK = 0xFF000000;
	private static final int COLOR_WHITE = 0xFFFFFFFF;
	private static final int COLOR_WHITE_TRANSPARENT = 0x00FFFFFF;
	
	public final static BufferedImage encode(int iWidth, int iHeight, String strContent, boolean bTransparentBackground, String strEncoding,String strErrorCorrectionLevel) throws WriterException
	{
		int iBackground = COLOR_WHITE;
		// Same white RGB but alpha zero, so only the black modules stay visible.
		if(bTransparentBackground) iBackground = COLOR_WHITE_TRANSPARENT;
		return toBufferedImage(createMatrix(iWidth, iHeight, strContent,strEncoding,strErrorCorrectionLevel), iBackground);
	}

	private final static BitMatrix createMatrix(int iWidth, int iHeight, String strContent, String strEncoding, String strErrorCorrectionLevel) throws WriterException
	{
		// A null encoding or level simply leaves that hint out.
		HashMap hintMap = new HashMap(2); 
        if (strEncoding != null) 
        {
        	hintMap.put(EncodeHintType.CHARACTER_SET, strEncoding);
        }    
        if (strErrorCorrectionLevel != null)
        {
        	// valueOf needs an exact constant name such as "M" or "H"; any other string throws
        	// IllegalArgumentException, not WriterException.
        	hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(strErrorCorrectionLevel));
        }
        
		return new MultiFormatWriter().encode(strContent,
				BarcodeFormat.QR_CODE, iWidth, iHeight, hintMap);
	}
	
	private final static BufferedImage toBufferedImage(BitMatrix matrix, int iBackground) 
	{
		int iWidth = matrix.getWidth();
		int iHeight = matrix.getHeight();
		// Sized from the matrix rather than the requested size; ARGB keeps the transparent
		// background's alpha.
		BufferedImage image = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < iWidth; x++)
		{
			for (int y = 0; y < iHeight; y++)
			{
				image.setRGB(x, y, matrix.get(x, y) ? COLOR_BLACK : iBackground);
			}
		}
		return image;
	}
}

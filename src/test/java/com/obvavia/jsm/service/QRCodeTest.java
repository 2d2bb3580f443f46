/*
 * Checks that QRCode.encode returns an image at least as large as asked, with an opaque white
 * corner, and that ZXing's QRCodeReader decodes the text back, non-ASCII letters included under
 * UTF-8. It also checks that the transparent flag gives a fully transparent corner and that an
 * unknown error-correction level is refused.
 */
package com.obvavia.jsm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class QRCodeTest
{
  @Test
  void encodesTextThatDecodesBack() throws Exception
  {
    BufferedImage image = QRCode.encode(150, 120, "JSM ÄÖ 123", false, "UTF-8", "H");
    assertTrue(image.getWidth() >= 150 && image.getHeight() >= 120);
    // In ARGB, 0xFFFFFFFF is opaque white, so without the transparent flag the corner pixel is
    // white background.
    assertEquals(0xFFFFFFFF, image.getRGB(0, 0));
    String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
        new BufferedImageLuminanceSource(image)))).getText();
    assertEquals("JSM ÄÖ 123", text);
  }

  @Test
  void transparentBackgroundAndBadLevel() throws Exception
  {
    // The shift by 24 keeps only the alpha byte, and zero means fully transparent; a null charset
    // and a null level are accepted.
    assertEquals(0, QRCode.encode(100, 100, "x", true, null, null).getRGB(0, 0) >>> 24);
    assertThrows(IllegalArgumentException.class, () -> QRCode.encode(100, 100, "x", false, null, "X"));
  }
}

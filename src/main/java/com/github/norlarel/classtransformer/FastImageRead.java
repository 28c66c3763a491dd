/*
 * Decodes an image stream by first copying it fully into a byte array. When the bytes start with
 * the PNG signature and a PNG reader provider was found, a fresh reader from that provider decodes
 * the first image from the in-memory bytes. Otherwise, or on any error in that attempt, the same
 * bytes go to ImageIO.read. The provider is looked up once and shared by all later calls.
 */
package com.github.norlarel.classtransformer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Читает картинку, сначала забирая весь поток в память. PNG декодируется читателем, взятым напрямую
 * по SPI, поверх MemoryCacheImageInputStream; всё остальное и любые сбои уходят в штатный ImageIO.read.
 */
public final class FastImageRead {

  private static final byte[] PNG_SIGNATURE =
    {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

  /**
   * Written once under the class lock in pngSpi. pngSpiResolved is set after it, so a caller that
   * sees true also sees the final provider, which may be null.
   */
  private static volatile ImageReaderSpi pngSpi;
  private static volatile boolean pngSpiResolved;

  private FastImageRead() {
  }

  /**
   * Замена ImageIO.read(InputStream): вход не закрывает, не-PNG отдаёт штатному ImageIO.
   */
  public static BufferedImage read(InputStream in) throws IOException {
    if (in == null) {
      return ImageIO.read(in); // Поведение на null — как у штатного пути.
    }
    byte[] data = readAll(in);
    if (isPng(data)) {
      ImageReaderSpi spi = pngSpi();
      if (spi != null) {
        ImageReader reader = null;
        try {
          reader = spi.createReaderInstance();
          // seekForwardOnly and ignoreMetadata are both true, so the reader may discard data it
          // has passed and skips metadata.
          reader.setInput(
              new MemoryCacheImageInputStream(new java.io.ByteArrayInputStream(data)), true, true);
          return reader.read(0, reader.getDefaultReadParam());
        } catch (Throwable ignored) {
          // Упало на чтении: отдаём штатному.
        } finally {
          if (reader != null) {
            reader.dispose();
          }
        }
      }
    }
    return ImageIO.read(new java.io.ByteArrayInputStream(data));
  }

  private static byte[] readAll(InputStream in) throws IOException {
    int guess;
    try {
      guess = in.available();
    } catch (IOException e) {
      guess = 0;
    }
    // available() is only a size hint: a positive value gets 16 bytes of slack, while zero or a
    // failed call starts at 8192. The buffer grows as needed either way.
    ByteArrayOutputStream out = new ByteArrayOutputStream(guess > 0 ? guess + 16 : 8192);
    byte[] buf = new byte[65536];
    int n;
    while ((n = in.read(buf)) != -1) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static boolean isPng(byte[] data) {
    if (data.length < PNG_SIGNATURE.length) {
      return false;
    }
    for (int i = 0; i < PNG_SIGNATURE.length; i++) {
      if (data[i] != PNG_SIGNATURE[i]) {
        return false;
      }
    }
    return true;
  }

  private static ImageReaderSpi pngSpi() {
    if (!pngSpiResolved) {
      synchronized (FastImageRead.class) {
        if (!pngSpiResolved) {
          try {
            java.util.Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("png");
            if (it.hasNext()) {
              ImageReader r = it.next();
              pngSpi = r.getOriginatingProvider();
              r.dispose();
            }
          } catch (Throwable e) {
            // Нет SPI — пойдёт штатный путь.
          }
          // Set even when no provider was found, so the lookup is attempted only once and later
          // calls take the ImageIO path.
          pngSpiResolved = true;
        }
      }
    }
    return pngSpi;
  }
}

package com.valritix.azkserver.azkexchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class FileUtils {

   private FileUtils() {
   }

   /**
    * Copies the stream to its end through a buffer of at most maxBufferToAllocate bytes.
    *
    * @return the number of bytes copied.
    */
   public static int copy(InputStream in, OutputStream out, int maxBufferToAllocate) throws IOException {
      byte[] buffer = new byte[maxBufferToAllocate];
      int total = 0;
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
         out.write(buffer, 0, n);
         total += n;
      }
      return total;
   }
}

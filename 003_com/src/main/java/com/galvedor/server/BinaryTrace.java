/*
 * Writes a trace of the server's traffic and events to the console or to a file, as entries
 * stamped with date, session and thread. Every dump overload ends in the hex-dump method or one of
 * three text methods. Each of these writes and flushes under the class lock, then checks the file
 * size. When a size limit and two rotation names are set, an oversized file makes the trace switch
 * to the other name. Console output can be redirected into the trace, while the captured original
 * streams stay usable for direct printing.
 */
package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.codepage.CodepageMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.NumberFormat;

public class BinaryTrace {

  // trace file
  private static PrintWriter traceWriter = new PrintWriter(new OutputStreamWriter(System.out));
  private static PrintStream traceStream = System.out;
  private static File traceFile;
  private static String traceFileName;
  private static String rotationFileA;
  private static String rotationFileB;
  private static long maximumFileSize;
  /**
   * Cleared by the first file open, and only that open honours the append flag; every later open,
   * rotation included, truncates its file.
   */
  private static boolean firstOpen = true;

  // original console streams, captured before any redirection
  private static final PrintStream stdOut = System.out;
  /**
   * Captured at class initialization, so print and errPrint keep writing to those streams even
   * after System.out and System.err are redirected into the trace.
   */
  private static final PrintStream stdErr = System.err;

  /**
   * Writes a stamped header line, then 16 bytes per row: hex codes followed by the bytes mapped
   * through the EBCDIC or ANSI code page. A zero len writes only the header and a blank line, and
   * off to off+len must lie inside data.
   */
  public static void dump(SessionInfo sessionInfo, String name, byte[] data, int off, int len,
      boolean ebcdic) {

    synchronized (BinaryTrace.class) {
      traceWriter.println(formatTraceLine(sessionInfo, name));
      int column = 0;
      // Row layout is 69 chars: the hex pair for column c sits at 1+3c and 2+3c (column 15 at
      // 46-47), and its char at 53+c (column 15 at 68). The buffer is not cleared between rows
      // because a full row overwrites every slot.
      char[] buf = new char[16 * 4 + 4 + 1];
      for (int x = 0; x < buf.length; x++) {
        buf[x] = ' ';
      }
      for (int x = 0; x < len; x++) {
        byte a = data[x + off];
        // The mask removes the sign extension of the shifted byte: (byte)0xC1 is -63, -63 >> 4 is
        // -4, and -4 & 0xf is 12, giving 'C'; then 0xC1 & 0xf gives '1'.
        buf[1 + column * 3] = "0123456789ABCDEF".charAt((a >> 4) & 0xf);
        buf[1 + column * 3 + 1] = "0123456789ABCDEF".charAt(a & 0xf);
        char c = ebcdic ? CodepageMapper.convertEBCDICToChar(a) : CodepageMapper.convertAnsiToChar(a);
        if (c < ' ' || c >= (char)127) {
          c = '.';
        }
        buf[5 + 16 * 3 + column] = c;
        column++;
        column &= 0xf;
        if (column == 0) {
          traceWriter.println(buf);
        }
      }
      // A short last row, for example 20 bytes leaving column 4, has columns 4 to 15 filled with
      // dots so leftovers from the previous full row are not printed.
      if (column != 0) {
        for (int x = column; x < 16; ++x) {
          buf[1 + x * 3] = '.';
          buf[1 + x * 3 + 1] = '.';
          buf[5 + 16 * 3 + x] = '.';
        }
        traceWriter.println(buf);
      }
      traceWriter.println("");
      traceWriter.flush();
      rotateIfTooLarge();
    }
  }

  public static void dump(SessionInfo sessionInfo, String name, byte[] data, int off, int len) {
    dump(sessionInfo, name, data, off, len, false);
  }

  public static void dump(SessionInfo sessionInfo, byte[] data, int off, int len) {
    dump(sessionInfo, null, data, off, len, false);
  }

  public static void dump(SessionInfo sessionInfo, String name, byte[] data, int len) {
    dump(sessionInfo, name, data, 0, len, false);
  }

  public static void dump(SessionInfo sessionInfo, byte[] data, int len) {
    dump(sessionInfo, null, data, 0, len, false);
  }

  public static void dump(SessionInfo sessionInfo, String name, byte[] data) {
    dump(sessionInfo, name, data, 0, data.length, false);
  }

  public static void dump(SessionInfo sessionInfo, byte[] data) {
    dump(sessionInfo, null, data, 0, data.length, false);
  }

  public static void dump(SessionInfo sessionInfo, byte[] data, int len, boolean ebcdic) {
    dump(sessionInfo, null, data, 0, len, ebcdic);
  }

  public static void dump(SessionInfo sessionInfo, byte[] data, boolean ebcdic) {
    dump(sessionInfo, null, data, 0, data.length, ebcdic);
  }

  public static void dump(SessionInfo sessionInfo, byte[] data, int off, int len, boolean ebcdic) {
    dump(sessionInfo, null, data, off, len, ebcdic);
  }

  public static void dump(SessionInfo sessionInfo, String name, byte[] data, int len,
      boolean ebcdic) {
    dump(sessionInfo, name, data, 0, len, ebcdic);
  }

  public static void dump(SessionInfo sessionInfo, String name, byte[] data,
      boolean ebcdic) {
    dump(sessionInfo, name, data, 0, data.length, ebcdic);
  }

  public static void dump(SessionInfo sessionInfo, String text) {
    synchronized (BinaryTrace.class) {
      traceWriter.println(formatTraceLine(sessionInfo, text));
      traceWriter.println();
      traceWriter.flush();
      rotateIfTooLarge();
    }
  }

  /**
   * Builds the prefix every entry shares: the date, then SessionInfo's connection ID string made
   * from the session, the fixed user tag and a 32-char thread name, then the text with NUL chars
   * turned into spaces. A null session is replaced by SessionInfo.getSessionInfo().
   */
  private static String formatTraceLine(SessionInfo sessionInfo, String text) {
    String date = Utilities.formatCurrentDate();
    String user;
    if (sessionInfo == null) {
      sessionInfo = SessionInfo.getSessionInfo();
    }
    String threadId = Thread.currentThread().getName();
    int thl = threadId.length();
    // A name over 32 chars keeps its first 8 and last 22 around "..", exactly 32 in all: a 40-char
    // name keeps chars 0-7 and 18-39. Shorter names are padded with spaces to 32.
    if (thl > 32) {
      threadId = threadId.substring(0, 8) + ".." + threadId.substring(thl - 22);
    } else {
      threadId += "                                ".substring(0, 32 - thl);
    }
    user = "<System>  ";
    String ret = date + "  " + SessionInfo.getConnectionIDString(sessionInfo, user, threadId);
    if (text != null) {
      ret += "  " + text.replace('\000', ' ');
    }
    return ret;
  }

  /**
   * The first string goes on the stamped header line and the rest follow unindented; text[0] is
   * read unconditionally, so the array needs at least one element.
   */
  public static void dump(SessionInfo sessionInfo, String[] text) {
    synchronized (BinaryTrace.class) {
      traceWriter.println(formatTraceLine(sessionInfo, text[0]));
      for (int i = 1; i < text.length; i++) {
        traceWriter.println(text[i].replace('\000', ' '));
      }
      traceWriter.println();
      traceWriter.flush();
      rotateIfTooLarge();
    }
  }

  public static void dump(SessionInfo sessionInfo, String name, String[] text) {
    synchronized (BinaryTrace.class) {
      traceWriter.println(formatTraceLine(sessionInfo, name));
      for (int i = 0; i < text.length; i++) {
        traceWriter.println(" " + text[i].replace('\000', ' '));
      }
      traceWriter.println();
      traceWriter.flush();
      rotateIfTooLarge();
    }
  }

  public static void setupTraceFileNames(String fileA, String fileB) {
    rotationFileA = fileA;
    rotationFileB = fileB;
  }

  /**
   * set trace file
   * @param file filename, null for stdout trace
   * @throws IOException if error occurs (only when file != null)
   */

  public static void setTraceFileName(String file) throws IOException {
    setTraceFileName(file, false);
  }

  /**
   * Switches to a new file, or back to the console for a null or empty name, and then writes TRACE
   * STARTED to the new target. Asking for the current target returns early, with no reopen and no
   * TRACE STARTED entry.
   */
  public static void setTraceFileName(String file, boolean append) throws IOException {

    if (file != null && file.length() == 0) {
      file = null;
    }
    if (file == null && traceFileName == null) {
      return;
    }
    if (file != null && traceFileName != null && file.equals(traceFileName)) {
      return;
    }

    synchronized (BinaryTrace.class) {

      PrintWriter oldTraceWriter = traceWriter;
      PrintStream oldTraceFile = traceStream;
      File oldFile = traceFile;

      if (file == null) {
        traceFileName = null;
        traceFile = null;
        // Acts only when the trace stream is not the current System.out; it then rebuilds the
        // console writer, restores the captured System.out and System.err, and closes the old
        // writer and stream only if they belonged to a file.
        if (traceStream != System.out) {
          traceStream = System.out;
          traceWriter = new PrintWriter(new OutputStreamWriter(System.out));
          setScreenOutputRedirection(false);
          if (oldFile != null) {
            try { oldTraceWriter.close(); } catch (Exception e) {}
            try { oldTraceFile.close(); } catch (Exception e) {}
          }
        }
      } else {
        if (!firstOpen) {
          append = false;
        }
        firstOpen = false;
        traceFileName = file;
        traceFile = new File(file);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, append));
        traceWriter = new PrintWriter(bos, false);
        // The existing PrintStream2 is given the new stream rather than replaced, so an earlier
        // reference to it, such as System.out after setScreenOutputRedirection(true), is still the
        // same object.
        if (traceStream instanceof PrintStream2) {
          ((PrintStream2)traceStream).setNewOutput(bos);
        } else {
          traceStream = new PrintStream2(bos);
        }
        if (oldFile != null) {
          try { oldTraceWriter.close(); } catch (Exception e) {}
        }
      }
    }

    // Runs outside the lock, and dump takes the lock again. When reached from a rotation inside
    // dump, the lock is reentrant, and the truncated new file is well under the 100 KB minimum, so
    // this entry does not rotate again.
    dump(null, "TRACE STARTED");

  }

  public static String getTraceFileName() {
    return traceFileName;
  }

  public static long getTraceFileLength() {
    return traceFile == null ? -1 : traceFile.length();
  }

  public static boolean rotateTraceFiles() {
    if (rotationFileA == null || rotationFileB == null) {
      return false;
    }
    // Only rotationFileB switches back to A; any other current name, A or an unrelated file,
    // switches to B.
    String newFile = traceFileName.equals(rotationFileB) ? rotationFileA : rotationFileB;
    try {
      setTraceFileName(newFile);
      ILog.INFO(BinaryTrace.class, "Trace file rotation, new trace file is " + newFile);
      return true;
    } catch (IOException ioex) {
      ILog.INFO(BinaryTrace.class, "Trace file " + newFile + " rotation error", ioex);
      return false;
    }
  }

  public static boolean setMaximumFileSize(long maximumLogFileSize) {
    // 0 turns size rotation off; any other limit must be at least 102,400 bytes, so 50,000 returns
    // false and leaves the old limit in place.
    if (maximumLogFileSize != 0 && maximumLogFileSize < 100 * 1024) {
      return false;
    }
    maximumFileSize = maximumLogFileSize;
    return true;
  }

  public static long getMaximumFileSize() {
    return maximumFileSize;
  }

  private static void rotateIfTooLarge() {
    // Rotates only when tracing to a file with a non-zero limit and the file is strictly longer
    // than that limit.
    if (traceFile == null || maximumFileSize == 0 || traceFile.length() <= maximumFileSize) {
      return;
    }
    rotateTraceFiles();
  }

  public static String getThousandFormattedNumber(int number) {
    NumberFormat nf = NumberFormat.getIntegerInstance();
    return nf.format(number);
  }

  public static String getThousandFormattedNumber(long number) {
    NumberFormat nf = NumberFormat.getIntegerInstance();
    return nf.format(number);
  }

  public static void setScreenOutputRedirection(boolean traceFileStream) {
    PrintStream out;
    PrintStream err;
    // true sends both System.out and System.err into the trace stream; false, or a null trace
    // stream, restores the captured originals. A refused change is logged, not thrown.
    if (traceFileStream && traceStream != null) {
      out = traceStream;
      err = traceStream;
    } else {
      out = stdOut;
      err = stdErr;
    }
    try {
      System.setOut(out);
      System.setErr(err);
    } catch (Throwable e) {
      ILog.SEVERE(BinaryTrace.class, "Couldn't change screen output streams", e);
    }
  }

  /**
   * print to application output stream, bypassing the logging system
   * @param text text to log
   */

  public static void print(String text) {
    stdOut.print(text);
  }

  /**
   * print line to application output stream, bypassing the logging system
   * @param text text to log
   */

  public static void println(String text) {
    stdOut.println(text);
  }

  /**
   * print to application error output stream, bypassing the logging system
   * @param text text to log
   */

  public static void errPrint(String text) {
    stdErr.print(text);
  }

  /**
   * print line to application error output stream, bypassing the logging system
   * @param text text to log
   */

  public static void errPrintln(String text) {
    stdErr.println(text);
  }

}

/*
 * Copies bytes from file to file through channels, and from any stream to any stream through a
 * buffer, closing both ends when done.
 */
package ru.lormenia.web.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static void copyFile(FileInputStream inFileStream, FileOutputStream outFileStream) throws IOException {
        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = inFileStream.getChannel();
            outChannel = outFileStream.getChannel();
            long size = inChannel.size();
            // transferTo may move fewer bytes than asked for, so the loop advances by the count
            // actually moved until it reaches the input size.
            for (long position = 0; position < size; ) {
                position += inChannel.transferTo(position, size - position, outChannel);
            }
        } finally {
            // The nested finally closes the output channel even when closing the input channel
            // throws.
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
            } finally {
                if (outChannel != null) {
                    outChannel.close();
                }
            }
        }
    }
    /**
     * Takes ownership of both streams. It reads 1024 bytes at a time until read returns -1,
     * flushes the output, then closes the output and the input, closing the input even if closing
     * the output fails.
     */
    public static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
        final byte[] buffer = new byte[1024];
        int count;
        try {
            while ((count = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, count);
            }
            outStream.flush();
        } finally {
            try {
                outStream.close();
            } finally {
                inStream.close();
            }
        }
    }

}

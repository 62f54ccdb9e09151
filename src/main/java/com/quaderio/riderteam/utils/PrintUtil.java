/*
 * Writes ESC/POS command bytes and text for a 32-column receipt printer to the stream given to the
 * constructor, flushing after every write. Text is encoded with the constructor's charset, and the
 * column layout treats each encoded byte as one column, so under GBK a Chinese character takes two
 * columns. Size, alignment and QR methods each send their command bytes before any text, and
 * initPrinter sends ESC @.
 */
package com.quaderio.riderteam.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 58mm小票打印机的ESC/POS指令：每行32列，GBK下一个汉字占两列
 */
public class PrintUtil {

    private static final int LINE_WIDTH = 32;

    private final OutputStream outputStream;
    private final String charsetName;

    public PrintUtil(OutputStream outputStream, String charsetName) {
        this.outputStream = outputStream;
        this.charsetName = charsetName;
    }

    /**
     * Flushing on every write pushes each command to the printer at once, in the order the methods
     * are called.
     */
    private void write(byte... bytes) throws IOException {
        outputStream.write(bytes);
        outputStream.flush();
    }

    private void write(String text) throws IOException {
        write(text.getBytes(charsetName));
    }

    /**
     * 文本占用的打印列数
     */
    private int width(String text) throws IOException {
        // Byte count equals column count only for charsets like GBK, where half-width characters
        // are one byte and Chinese characters are two. Under UTF-8 a Chinese character would count
        // as three.
        return text.getBytes(charsetName).length;
    }

    /**
     * n个相同字符（String.repeat要到API 33才有）
     */
    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    private static String spaces(int n) {
        // At least one space is always returned, so columns never run together. When the text is
        // too wide, the line simply goes past 32 columns.
        return repeat(' ', Math.max(1, n));
    }

    /**
     * 初始化打印机 ESC @
     */
    public void initPrinter() throws IOException {
        write((byte) 0x1B, (byte) 0x40);
    }

    /**
     * 对齐方式 ESC a n
     * @param align 0左1居中2右
     */
    public void printAlignment(int align) throws IOException {
        write((byte) 0x1B, (byte) 0x61, (byte) align);
    }

    public void printText(String text) throws IOException {
        write(text);
    }

    /**
     * 打印n行分隔线
     */
    public void printLine(int n) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // For example, printLine(2) writes two lines of 32 dashes, each ending in a newline.
            sb.append(repeat('-', LINE_WIDTH)).append('\n');
        }
        write(sb.toString());
    }

    /**
     * 倍高文本
     */
    public void printMiddleText(String text) throws IOException {
        printSizeText(text, 0x01);
    }

    /**
     * 倍宽倍高文本
     */
    public void printLargeText(String text) throws IOException {
        printSizeText(text, 0x11);
    }

    /**
     * 字号 GS ! n，打印后恢复正常字号
     */
    private void printSizeText(String text, int size) throws IOException {
        // GS ! n sets the character size, and the size byte passed in picks it: 0x01 for double
        // height, 0x11 for double width and height. The trailing 0x00 restores normal size so that
        // later text is unaffected.
        write((byte) 0x1D, (byte) 0x21, (byte) size);
        write(text + "\n");
        write((byte) 0x1D, (byte) 0x21, (byte) 0x00);
    }

    /**
     * 两列：左列靠左，右列靠右
     */
    public void printTwoColumn(String left, String right) throws IOException {
        // Example under GBK: left "合计" (4 columns) and right "12.5" (4 columns) get 32 - 4 - 4 =
        // 24 spaces between them.
        write(left + spaces(LINE_WIDTH - width(left) - width(right)) + right + "\n");
    }

    /**
     * 三列：左列靠左，中列居中，右列靠右
     */
    public void printThreeColumn(String left, String middle, String right) throws IOException {
        // The middle column is centred on the whole line. For example, a width-2 middle starts at
        // (32 - 2) / 2 = 15, so a width-2 left gets 13 spaces before it.
        int middleStart = (LINE_WIDTH - width(middle)) / 2;
        write(left + spaces(middleStart - width(left)) + middle
                + spaces(LINE_WIDTH - middleStart - width(middle) - width(right)) + right + "\n");
    }

    /**
     * 二维码 GS ( k：模型、模块大小、纠错等级、存储数据、打印
     */
    public void printQRCode(String data) throws IOException {
        byte[] bytes = data.getBytes(charsetName);
        // The store command's length covers the data plus the three bytes 0x31, 0x50, 0x30 that
        // follow it. It is sent low byte first: for 10 data bytes, the length is 13, so pL = 13
        // and pH = 0.
        int length = bytes.length + 3;
        // The order follows the doc comment: model, module size and error level are set, then the
        // data is stored, and only then the stored symbol is printed.
        write((byte) 0x1D, (byte) 0x28, (byte) 0x6B, (byte) 0x04, (byte) 0x00, (byte) 0x31, (byte) 0x41, (byte) 0x32, (byte) 0x00);
        write((byte) 0x1D, (byte) 0x28, (byte) 0x6B, (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x43, (byte) 0x06);
        write((byte) 0x1D, (byte) 0x28, (byte) 0x6B, (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x45, (byte) 0x31);
        write((byte) 0x1D, (byte) 0x28, (byte) 0x6B, (byte) (length % 256), (byte) (length / 256), (byte) 0x31, (byte) 0x50, (byte) 0x30);
        write(bytes);
        write((byte) 0x1D, (byte) 0x28, (byte) 0x6B, (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x51, (byte) 0x30);
    }
}

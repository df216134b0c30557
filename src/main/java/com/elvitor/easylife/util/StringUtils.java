/*
 * Static string conversions for full-width and half-width characters, punctuation, password
 * checks, decimal padding and character escaping. nextId hands out rising ids through a lazily
 * created instance and a static AtomicLong. unescapeHexChars maps each code that escapeHexChars
 * writes back to its character.
 */
package com.elvitor.easylife.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static StringUtils instance = null;
    private StringUtils(){}

    public static StringUtils getInstance(){
        if (instance == null) {
            instance = new StringUtils();
        }
        return instance;
    }

    private static final AtomicLong lastTime = new AtomicLong();

    /**
     * Returns the current time in milliseconds, or the previous id plus 1 if that is larger.
     * Two calls in the same millisecond return different ids.
     */
    public long nextId() {
        // now is read only once. If another thread changes lastTime between get and compareAndSet,
        // the swap fails and the loop recomputes from the new value. Ids keep rising even when the
        // clock moves back: with last at 5000 and now at 4990, the result is 5001.
        long now = System.currentTimeMillis();
        while (true) {
            long last = lastTime.get();
            long next = Math.max(now, last + 1);
            if (lastTime.compareAndSet(last, next)) {
                return next;
            }
        }
    }
    /**
     * 将半角字符转换为全角，空格转换为全角空格
     * @param input String.
     * @return 全角字符串.
     */
    public static String toFullWidth(String input) {
        // Space is handled first, because adding the offset to it gives U+FF00 rather than U+3000.
        // Every other char below 127 is shifted up by 65248; for example, 'A' (65) becomes 65313,
        // 'Ａ'.
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == ' ') {
                c[i] = '\u3000';
            } else if (c[i] < '\177') {
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }

    /**
     * 将【】转变为[]，！转变为!，：转变为:，并去掉『』
     * @param str
     * @return
     */
    public static String normalizePunctuation(String str) {
        // replaceAll takes regexes, but these characters have no special regex meaning, so each is
        // replaced literally. Example: "『【A】！』" becomes "[A]!".
        String afterRepace = str.replaceAll("【", "[").replaceAll("】", "]")
                .replaceAll("！", "!").replaceAll("：", ":");
        String regEx = "[『』]"; // 清除『』
        Pattern p = Pattern.compile(regEx);
        return p.matcher(afterRepace).replaceAll("").trim();
    }
    /**
     * 密码判断
     * 最少8 最多20位，且同时包含数字和字母
     * @param password
     * @return
     */
    public static boolean isValidPassword(String password) {
        // The lookaheads reject strings made only of digits or only of letters. The class allows
        // just 8 to 20 ASCII letters and digits. Example: "abc12345" passes, while "12345678" and
        // "abcdefgh" fail.
        Pattern pattern = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$");
        Matcher matcher = pattern.matcher(password);
        boolean matchStringLength = (matcher.find() && (password.length() <= 20 && password.length() >= 8));
        return matchStringLength && ((password.trim().length()==password.length()));
    }

    /**
     * 将所有的全角数字等转换为半角
     * 一般的全角数字等不包括空格，所以这里要额外处理
     * @param input String.
     * @return 半角字符串
     */
    public static String toHalfWidth(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // U+3000 lies outside the full-width block, so it is mapped on its own. Chars from
            // U+FF01 to U+FF5E move down by 65248; for example, 'Ａ' (65313) becomes 'A' (65).
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
                c[i] = (char) (c[i] - 65248);

            }
        }
        String returnString = new String(c);

        return returnString;
    }

    /**
     *  用于判断字符串的首字符是否为数字
     * @param s
     * @return
     */
    public static boolean startsWithDigit(String s) {
        // Only ASCII '0' to '9' count. An empty string throws StringIndexOutOfBoundsException.
        int chr = s.charAt(0);
        return chr >= '0' && chr <= '9';
    }

    /**
     * 将字符串类型的小数转换为double 类型
     * @param str
     * @return
     */
    public static double parseDoubleSafe(String str) {
        double doubleStr = 0;
        // Null and empty input give 0; any other non-numeric text still throws
        // NumberFormatException.
        if (str != null && !str.equals("")) {
            doubleStr = Double.parseDouble(str);
        }
        return doubleStr;

    }
    /**
     * 小数点后面不足位数补零
     * @param str
     * @param digit   小数位数
     * @return
     */
    public static String formatDecimal(String str, int digit) {
        // temIndex is the requested digit count minus the digits already after the point. With
        // digit 2, "3" gives "3.00", "3.1" gives "3.10", and "3.14159" is cut, not rounded, to
        // "3.14".
        int index = str.indexOf(".");
        StringBuilder builder = new StringBuilder(str);
        if (index==-1) {
            builder.append(".");
            for (int i = 0; i < digit; i++) {
                builder.append("0");
            }
        }else {	//有小数点
            int temIndex = (digit - (str.length() - (index + 1)));
            if (temIndex > 0) {	//补零
                for (int i = 0; i < temIndex; i++) {
                    builder.append("0");
                }
            }else if (temIndex<0) {
                builder = new StringBuilder(str.substring(0, index+digit+1));
            }
        }
        return builder.toString();
    }

    /**
     *
     * 将特殊字符用16进制转义
     *  space	\20
     *  "		\22
     *  &		\26
     *  '		\27
     *  /		\2f
     *  :		\3a
     *  < >		\3c \3e
     *  @		\40
     *  \		\5c
     *
     */
    public static String escapeHexChars(String name) {
        // Each listed character becomes a backslash followed by the two lowercase hex digits of
        // its code, and all other characters are copied. Example: "a b/c" gives "a\20b\2fc".
        StringBuilder builder = new StringBuilder();
        for (int i = 0;i<name.length(); i++) {
            if (String.valueOf(name.charAt(i)).equals(" ")) {
                builder.append("\\20");
            }else if (String.valueOf(name.charAt(i)).equals("\"")) {
                builder.append("\\22");
            }else if (String.valueOf(name.charAt(i)).equals("&")) {
                builder.append("\\26");
            }else if (String.valueOf(name.charAt(i)).equals("'")) {
                builder.append("\\27");
            }else if (String.valueOf(name.charAt(i)).equals("/")) {
                builder.append("\\2f");
            }else if (String.valueOf(name.charAt(i)).equals(":")) {
                builder.append("\\3a");
            }else if (String.valueOf(name.charAt(i)).equals("<")) {
                builder.append("\\3c");
            }else if (String.valueOf(name.charAt(i)).equals(">")) {
                builder.append("\\3e");
            }else if (String.valueOf(name.charAt(i)).equals("@")) {
                builder.append("\\40");
            }else if (String.valueOf(name.charAt(i)).equals("\\")) {
                builder.append("\\5c");
            }else {
                builder.append(String.valueOf(name.charAt(i)));
            }
        }
        return builder.toString();
    }
    /**
     * 反解析16进制字符串
     */
    public static String unescapeHexChars(String name) {
        // The backslash code is restored last, so a backslash it produces cannot start another
        // code. For example, "\20" in the original text was escaped to "\5c20", and it returns to
        // "\20".
        return name.replace("\\20", " ")
                .replace("\\22", "\"")
                .replace("\\26", "&")
                .replace("\\27", "'")
                .replace("\\2f", "/")
                .replace("\\3a", ":")
                .replace("\\3c", "<")
                .replace("\\3e", ">")
                .replace("\\40", "@")
                .replace("\\5c", "\\");
    }
    /**
     *
     * 将特殊字符用十进制编码表示：
     *  ~!@#$%^&*()_+=-{}|":><?,./;'[]\
     *
     */
    public static String encodeSpecialCodes(String str) {
        // Each listed character is replaced by its decimal char code with no separator, and all
        // other characters are copied. Example: "a@b" gives "a64b".
        StringBuilder builder = new StringBuilder();
        String specialChar = "~!@#$%^&*()_+=-{}|\":><?,./;'[]\\";
        for (int i = 0;i<str.length(); i++) {
            if (specialChar.indexOf(String.valueOf(str.charAt(i)))!=-1) {
                builder.append((int)(str.charAt(i)));
            }else {
                builder.append(String.valueOf(str.charAt(i)));
            }
        }
        return builder.toString();
    }
}

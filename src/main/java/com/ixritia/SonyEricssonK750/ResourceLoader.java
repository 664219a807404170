/*
 * Reads a class-path resource fully into memory in 512-byte chunks and returns it as raw bytes, as
 * trimmed text, or as an array of trimmed lines, depending on mode; it also holds constant integer
 * tables grouped per prompt and menu.
 */
package com.ixritia.SonyEricssonK750;

import java.io.InputStream;

public final class ResourceLoader {

    public static String[] strings;

    /* 2 => byte[]; 1 => String; otherwise => String[] of trimmed lines */
    public static Object loadResource(String strResource, int mode) {
        InputStream in = GameMidlet.instance.getClass().getResourceAsStream(strResource);
        byte[] tmp = null;
        int res = 0;
        int c = 0;
        // Room for 128 chunks of 512 bytes, i.e. 65536 bytes in all.
        byte[][] chunks = new byte[128][];
        do {
            try {
                tmp = new byte[512];
                chunks[c] = tmp;
                res = in.read(tmp);
                // a read may stop short of the end, so the chunk is filled up before it counts
                int n = res;
                while(n > 0 && res < 512) {
                    n = in.read(tmp, res, 512 - res);
                    if(n > 0) {
                        res += n;
                    }
                }
                if(res < 0) { // end of stream reached on a chunk boundary
                    res = 0;
                }
                c++;
                // A short chunk ends the loop through the catch. For example, a 1100-byte resource
                // yields chunks of 512, 512 and 76, leaving c = 3 and res = 76.
                if(res < 512) { // EOF
                    throw new Exception("last cycle");
                }
            } catch (Exception e) {
                break;
            }
        } while(res > 0);
        try {
            in.close();
        } catch (Exception e) {
        }
        // Continuing the example, (3 - 1) * 512 + 76 = 1100. When the size is an exact multiple of
        // 512, the last chunk reads nothing, so res is 0 and it adds no bytes.
        byte[] buf = new byte[(c - 1) * 512 + res];
        for(int i = 0; i < (c - 1); i++) {
            System.arraycopy(chunks[i], 0, buf, i * 512, 512);
        }
        System.arraycopy(chunks[c - 1], 0, buf, (c - 1) * 512, res);
        if(mode == 2) {
            return buf;
        }
        
        // Bytes are decoded with the platform default charset.
        String str = new String(buf);
        str = str.trim();
        if(mode == 1) {
            return str;
        }
        // Trimming removed any leading or trailing newline, so the line count is the newline count
        // plus one. An empty resource still gets one slot, which stays null.
        int count = 1;
        int chr;
        for(int i = 0, len = str.length(); i < len; i++) {
            chr = str.charAt(i);
            if(chr == '\n') {
                count++;
            }
        }
        String[] result = new String[count];
        int index = 0;
        while(str.length() > 0) {
            chr = str.indexOf("\n");
            if(chr >= 0) {
                // Trim also strips the carriage return of CRLF line endings.
                result[index] = str.substring(0, chr).trim();
                str = str.substring(chr + 1);
            } else {
                 result[index] = str.trim();
                 str = "";
            }
            index++;
        }
        return result;
    }

    public static final int[]
    quitPrompt = new int[] { 12, 13, 14, 57, 58 },
    restartPrompt = new int[] { 15, 57, 58 },
    endHardGamePrompt = new int[] { 12, 13, 16, 57, 58 },
    leaveLevelPrompt = new int[] { 12, 13, 17, 18, 57, 58 },
    dropOutPrompt = new int[] { 12, 13, 19, 57, 58 },
    endRoundPrompt = new int[] { 12, 13, 20, 57, 58 },
    keySetH = new int[] { 12, 13, 21, 57, 58 },
    welcomeRange = new int[] { 22, 29 },
    mainMenu = new int[] { 32, 33, 34, 35, 36, 37, 38 },
    levelOptions = new int[] { 39, 40, 41, 42 },
    multiplayerOptions = new int[] { 40, 43, 44 },
    keySetM = new int[] { 82, 83 },
    turnOverMessage = new int[] { 84, 85, 83 };
}

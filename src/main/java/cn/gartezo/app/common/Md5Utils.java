/*
 * Computes MD5 digests as 32-character lowercase hex strings, either of a string's bytes or of a
 * whole file mapped into memory. Both methods print the failure and return null when the digest
 * cannot be produced.
 */
package cn.gartezo.app.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 使用MD5加密字符串
 */
public final class Md5Utils {

    /**
     * 用md5加密
     *
     * @param string 加密字符串
     * @return 加密后的字符串
     */
    public static String md5(String string) {
        byte[] hash;
        // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
        // that charset.
        hash = string.getBytes();

        char hexDigits[] = { '0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        String result = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(hash);
            byte[] byteDigest = md.digest();
            char[] chars = new char[32];
            int i = 0;

            for (byte byteDatum : byteDigest) {
                // The byte is sign-extended to int, but the mask after the shift keeps only the
                // high nibble. For example, byte 0xAB yields 'a' and then 'b'.
                chars[i++] = hexDigits[byteDatum >>> 4 & 0xf];
                chars[i++] = hexDigits[byteDatum & 0xf];
            }

            result = new String(chars);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 通过文件获得加密结果
     *
     * @param file 要加密得文件
     * @return 加密后的字符串
     */
    public static String md5OfFile(File file) {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            // Maps the whole file read-only as one region, with its length taken from
            // file.length().
            MappedByteBuffer buffer = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(buffer);
            // Signum 1 keeps the value positive. %032x restores the leading zeros that BigInteger
            // drops, so a digest starting with 0x0f still yields 32 characters.
            BigInteger bi = new BigInteger(1, md.digest());
            return String.format("%032x", bi);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

}

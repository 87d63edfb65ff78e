/*
 * Static DES-CBC helpers. The encode method turns UTF-8 text into Base64 ciphertext and the decode
 * method reverses it; both sides need the same key and IV strings. Each call rebuilds its key and
 * cipher, so the methods share no state. A separate generator produces a random 24-byte DESede key
 * plus an 8-byte IV and returns them as one hex string.
 */
package com.gardevik.field365.common.tools;

import android.annotation.SuppressLint;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CrytographyUtils {

    /*
    *  DES/CBC加密--->(key:String 加密密钥 ,keyiv:String 加密向量, data:String 待加密的数据 )
    *
    */
    public static String des3EncodeCBC(String key, String keyiv, String data) throws Exception {

        // DESKeySpec uses only the first 8 bytes of the UTF-8 key; a key shorter than 8 bytes
        // throws InvalidKeyException.
        DESKeySpec dks = new DESKeySpec(key.getBytes("UTF-8"));

        // DES in CBC mode needs an IV of exactly 8 bytes, so any other UTF-8 length makes
        // cipher.init throw.
        AlgorithmParameterSpec iv = new IvParameterSpec(keyiv.getBytes("UTF-8"));

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

        Key deskey = keyFactory.generateSecret(dks);


        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

        cipher.init(Cipher.ENCRYPT_MODE, deskey, iv);

        // Base64.DEFAULT wraps long output and ends it with a newline, so the returned text holds
        // line breaks; the decode method reads it back with the same flag.
        return android.util.Base64.encodeToString(cipher.doFinal(data.getBytes("utf-8")), android.util.Base64.DEFAULT);

    }

    /*
    * 解DES/CBC密文
    */
    public static String des3DecodeCBC(String key, String keyiv, String data) throws Exception {

        DESKeySpec dks = new DESKeySpec(key.getBytes("UTF-8"));

        AlgorithmParameterSpec iv = new IvParameterSpec(keyiv.getBytes("UTF-8"));

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

        Key deskey = keyFactory.generateSecret(dks);

        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

        cipher.init(Cipher.DECRYPT_MODE, deskey, iv);

        // A wrong key, wrong IV or altered input can make doFinal throw BadPaddingException, which
        // reaches the caller.
        byte[] pasByte = cipher.doFinal(android.util.Base64.decode(data, android.util.Base64.DEFAULT));

        return new String(pasByte, "UTF-8");

    }


    /*
        sercet ＝ Get3DESKey() ;   得到一个key以及对应的key_iv,拼接成十六进制字符串
    */
    @SuppressLint("TrulyRandom")
    public static String Get3DESKey() {
        StringBuilder sb = new StringBuilder();
        try {
            SecureRandom sr = new SecureRandom();
            // 24 random bytes, the DESede key length; the IV below takes 8 more.
            byte[] rawKeyData = sr.generateSeed(24);
            DESedeKeySpec dks = new DESedeKeySpec(rawKeyData);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            Key key = keyFactory.generateSecret(dks);


            //生成iv密码
            byte[] keyIV = sr.generateSeed(8);
            IvParameterSpec iv = new IvParameterSpec(keyIV);


            byte[] k = key.getEncoded();
            byte[] ivBA = iv.getIV();


            for (int i = 0; i < k.length; i++) {
                // Adding 0x100 keeps a leading digit, so each byte yields exactly two hex digits
                // after substring(1): 0x0a gives 266, "10a", then "0a"; -1 masks to 255, giving
                // 511, "1ff", then "ff".
                sb.append(Integer.toString((k[i] & 0xff) + 0x100, 16).substring(1));
            }

            // The IV hex follows the key hex, so 24 key bytes and 8 IV bytes give 48 + 16 = 64
            // characters.
            for (int i = 0; i < ivBA.length; i++) {
                sb.append(Integer.toString((ivBA[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (InvalidKeyException e) {
            Log.e("Field365", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("Field365", e.getMessage());
        } catch (InvalidKeySpecException e) {
            Log.e("Field365", e.getMessage());
        }

        // Every caught exception comes from the key-building lines, before anything is appended,
        // so on failure the result is an empty string.
        return sb.toString();
    }

    public static void main(String[] args) {
        System.out.println("dddddddddddddd");
    }


}

package com.quanonix.idevicecloud.icloud;

import android.os.Build;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.ByteArrayBuffer;

public class Extractor {
    final static String TAG = "Extractor";

    public static byte[] HexStringToByteArray(String data) {
        try {
            byte[] bs = new byte[data.length() / 2];
            for (int i = 0; i < data.length(); i += 2) {
                int d = Integer.parseInt(data.substring(i, i + 2), 16);
                bs[i / 2] = (byte) d;
            }
            return bs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean Decrypt(String ckey, String siv, String inputfile, String outputfile) {
        boolean ret = false;
        try {
            byte[] key = HexStringToByteArray(ckey);
            byte[] iv = HexStringToByteArray(siv);
            OutputStream out;
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

            InputStream in = new FileInputStream(inputfile);
            out = new FileOutputStream(outputfile);
            CipherOutputStream cout = new CipherOutputStream(out, cipher);
            // Explicit read/write of data
            int nRead = 0;
            byte[] buffer = new byte[65536];
            while ((nRead = in.read(buffer)) > 0) {
                cout.write(buffer, 0, nRead);
            }
            cout.close();
            out.close();
            in.close();
            ret = true;
        } catch (Exception e) {
            Logger.e(TAG, "Decrypt :" + inputfile + ", e=" + e.toString());
        }

        return ret;
    }

    public static boolean DecryptProtectedFile(byte[] finalKey, String inputfile) {
        boolean ret = false;
        try {
            byte[] ivKey = new byte[16];
            System.arraycopy(MessageDigest.getInstance("SHA-1").digest(finalKey), 0, ivKey, 0, 16);

            final byte[] ivPara = new byte[16];
            Arrays.fill(ivPara, (byte) 0x00);

            String outputfile = Utility.PathCombine(com.quanonix.idevicecloud.icloud.iCloud.downloadpath, UUID.randomUUID().toString());
            InputStream in = new FileInputStream(inputfile);
            OutputStream out = new FileOutputStream(new File(outputfile));
            int nRead = 0;

            byte[] buffer = new byte[4096];
            int nBlock = 0;
            while ((nRead = in.read(buffer)) > 0) {
                ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(16);
                long lba = (long) nBlock * 4096 & ~0L;
                for (int ii = 0; ii < 4; ++ii) {
                    if ((lba & 1) != 0)
                        lba = 0xFFFFFFFF80000061L ^ (lba >> 1);
                    else
                        lba >>= 1;
                    ByteBuffer byteBuffer = ByteBuffer.allocate(9);
                    byteBuffer.putLong(lba);
                    byte[] tArray = byteBuffer.array();
                    byte[] revArray = new byte[4];
                    revArray[0] = tArray[7];
                    revArray[1] = tArray[6];
                    revArray[2] = tArray[5];
                    revArray[3] = tArray[4];
                    byteArrayBuffer.append(revArray, 0, 4);
                }
                byte[] iv = byteArrayBuffer.buffer();
                byte[] finalIV = new byte[16];
                Cipher ivCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                ivCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ivKey, "AES"), new IvParameterSpec(ivPara));
                System.arraycopy(ivCipher.doFinal(iv), 0, finalIV, 0, 16);

                Cipher fileCipher = Cipher.getInstance("AES/CBC/NoPadding");
                fileCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(finalKey, "AES"), new IvParameterSpec(finalIV));

                out.write(fileCipher.doFinal(buffer), 0, nRead);
                ++nBlock;
            }
            out.close();
            in.close();

            File input = new File(inputfile);
            input.delete();
            Utility.copyFileUsingChannel(new File(outputfile), input);
            new File(outputfile).delete();

            ret = true;
        } catch (Exception e) {
            Logger.e(TAG, "DecryptProtectedFile :" + inputfile + ", e=" + e.toString());
        }
        Logger.d(TAG, "DecryptProtectedFile :" + inputfile + ", ret=" + ret);
        return ret;
    }

    public static byte[] getSecretKey(byte[] wpky, char[] password, byte[] salt, int iter) {
        byte[] ret = null;
        try {
            SecretKeyFactory factory = Build.VERSION.SDK_INT > 18 ? SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit") : SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec pbe = new PBEKeySpec(password, salt, iter, 256);
            SecretKey tmp = factory.generateSecret(pbe);
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AESWRAP");
            cipher.init(Cipher.UNWRAP_MODE, secret);
            SecretKey ekey = (SecretKey) cipher.unwrap(wpky, "AES/CBC/PKCS5Padding", Cipher.SECRET_KEY);
            ret = ekey.getEncoded();
        } catch (Exception e) {
            Logger.e(TAG, "getSecretKey err:" + e.toString());
            ret = null;
        }

        return ret;
    }

    public static byte[] getFinalKey(byte[] rawWrappedKey, byte[] secretKey, byte[] pbky) {
        byte[] ret = null;

        try {
            byte[] sharedSecret = new byte[32];
            byte[] dHisPublic = new byte[32];
            System.arraycopy(rawWrappedKey, 36, dHisPublic, 0, 32);
            byte[] secret = secretKey;
            secret[31] &= 0x7F;
            secret[31] |= 0x40;
            secret[0] &= 0xF8;
            Curve25519.curve(sharedSecret, secret, dHisPublic);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] preamble = new byte[4];
            preamble[3] = 1;
            md.update(preamble);
            md.update(sharedSecret);            //sharedSecret
            md.update(dHisPublic);              //dHisPublic
            md.update(pbky);
            byte[] messageDigest = new byte[32];
            System.arraycopy(md.digest(), 0, messageDigest, 0, 32);
            SecretKeySpec secretKeySpec = new SecretKeySpec(messageDigest, "AES");
            Cipher cipher = Cipher.getInstance("AESWRAP");
            cipher.init(Cipher.UNWRAP_MODE, secretKeySpec);
            byte[] wrappedKey = new byte[40];
            System.arraycopy(rawWrappedKey, 68, wrappedKey, 0, 40);

            ret = ((SecretKey) cipher.unwrap(wrappedKey, "AES/CFB/PKCS5Padding", Cipher.SECRET_KEY)).getEncoded();
        } catch (Exception e) {
            Logger.e(TAG, "getFinalKey err:" + e.toString());
            ret = null;
        }

        return ret;
    }

    public static String encryptString(String seed, String cleartext) throws Exception {
        byte[] rawKey = getRawKey(seed);
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return Utility.bytesToHex(result);
    }


    public static String decryptString(String seed, String encrypted) throws Exception {
        byte[] rawKey = getRawKey(seed);
        byte[] enc = HexStringToByteArray(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    private static byte[] getRawKey(String seed) throws Exception {
        byte[] ret = new byte[16];
        System.arraycopy(MessageDigest.getInstance("SHA-256").digest(seed.getBytes()), 0, ret, 0, 16);

        return ret;
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }
}

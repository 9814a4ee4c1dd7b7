/*
 * Checks how iCloud maps backup paths to local files, how trimFiles picks the files still to
 * download, and how Extractor unwraps class keys. setDownloadPath must run first, because it sets
 * the downloadpath and finalOutputPath fields that every mapped path is built from. The key test
 * wraps a class key with standard JCE algorithms and expects Extractor to recover it only with the
 * same password, salt and iteration count.
 */
package com.quanonix.idevicecloud.icloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quanonix.idevicecloud.Utility;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Where files land, which are left to download, and the unwrapping of class keys. */
@RunWith(RobolectricTestRunner.class)
public class ICloudRulesTest {
    /**
     * Builds a file description keyed by iCloud's property bytes, holding only the two properties
     * this test sets: the name and the content length.
     */
    private static HashMap<Byte, Object> record(String name, long size) {
        HashMap<Byte, Object> file = new HashMap<Byte, Object>();
        file.put(iCloud.FILE_PROP_NAME, name);
        file.put(iCloud.FILE_PROP_CONTENT_LENGTH, size);
        return file;
    }

    @Test
    public void pathsAndTrimmedFiles() throws Exception {
        iCloud.setDownloadPath(RuntimeEnvironment.getApplication(), Utility.STORAGE_INTERNAL_STORAGE);
        // A backup path keeps only its last component under downloadpath, so "Library/SMS/sms.db"
        // becomes downloadpath/sms.db.
        assertEquals(new File(iCloud.downloadpath, "sms.db").getPath(), iCloud.getFinalOutFilePath("Library/SMS/sms.db"));
        assertEquals(new File(iCloud.downloadpath, "wsContacts").getPath(), iCloud.getFinalOutFilePath("wsContacts"));
        // photos and videos are kept outside the working folder, which is deleted on exit
        String photo = iCloud.getFinalOutFilePath("Media/DCIM/100APPLE/IMG_0001.JPG");
        // A media path drops its leading "Media/" and keeps the remaining folders under
        // finalOutputPath.
        assertEquals(new File(iCloud.finalOutputPath, "DCIM/100APPLE/IMG_0001.JPG").getPath(), photo);
        assertEquals(false, photo.startsWith(iCloud.downloadpath));

        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[10]);
        }
        try (FileOutputStream out = new FileOutputStream(iCloud.getFinalOutFilePath("Library/SMS/sms.db"))) {
            out.write(new byte[5]);
        }
        ArrayList<HashMap<Byte, Object>> files = new ArrayList<HashMap<Byte, Object>>(List.of(
                record("Media/DCIM/100APPLE/IMG_0001.JPG", 10), record("Library/SMS/sms.db", 4096),
                record("Library/Safari/Bookmarks.db", 2048)));
        // The photo exists with 10 bytes, which matches its recorded size, so it is dropped.
        // sms.db exists with 5 bytes against a recorded 4096, so it stays. Bookmarks.db does not
        // exist, so it stays.
        ArrayList<HashMap<Byte, Object>> left = iCloud.trimFiles(files);
        assertEquals(List.of(files.get(1), files.get(2)), left);
        // trimFiles returns a new list and leaves the input list with all three records.
        assertEquals(3, files.size());
    }

    @Test
    public void classKeysUnwrapOnlyWithTheirPassword() throws Exception {
        // Security.addProvider returns -1 and changes nothing when the provider is already
        // installed, so repeated runs in one JVM do not fail.
        Security.addProvider(new BouncyCastleProvider());
        byte[] salt = "saltsaltsaltsalt".getBytes(), classKey = new byte[32];
        classKey[5] = 42;
        // PBKDF2 with HMAC-SHA1, a 16-byte salt, 100 iterations and a 256-bit length gives the AES
        // key-encryption key. AESWrap (RFC 3394) then turns the 32-byte class key into 40 bytes.
        byte[] kek = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("keybag password".toCharArray(), salt, 100, 256)).getEncoded();
        Cipher wrap = Cipher.getInstance("AESWrap");
        wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
        byte[] wrapped = wrap.wrap(new SecretKeySpec(classKey, "AES"));

        assertArrayEquals(classKey, Extractor.getSecretKey(wrapped, "keybag password".toCharArray(), salt, 100));
        // With the wrong password, the derived key fails the integrity check of the key wrap, and
        // getSecretKey reports this as null rather than throwing.
        assertNull(Extractor.getSecretKey(wrapped, "another password".toCharArray(), salt, 100));
        // a file key wrapped for another class key does not unwrap
        assertNull(Extractor.getFinalKey(new byte[108], classKey.clone(), new byte[32]));
    }
}

/*
 * Stand-in for Apple's iCloud services (backup and web services), which cannot be had here.
 * A small HTTP server on 127.0.0.1 that answers the app's client from a data folder of accounts
 * kept in text form: SQL for sqlite files, XML plists, JSON lines for the web lists and base64 for
 * photos and videos. It checks the Apple ID and password, lists the account's devices, snapshots
 * and files, and serves each file encrypted the way the client decrypts it: every file in chunks
 * under their own AES-CFB keys, sqlite files also under a per-file key wrapped for a protection
 * class of the backup's keybag.
 *
 * Data folder: <account>/account.properties (password, twoStep), <account>/ios9devices.jsonl,
 * <account>/backups/<udid>/backup.properties and files/<backup path>[.sql|.b64],
 * <account>/web/contacts.jsonl, calendars.jsonl, photos/<contactId>.b64, media/<name>.b64.
 * The system property icloudserver.delay (ms) holds back each file's content, so that a transfer
 * takes long enough to be watched, paused and canceled.
 */
package icloudserver;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds everything in memory once, in the constructor: each account folder is read, its text
 * files turned into real files and encrypted under fresh random keys, before the server starts
 * answering. Requests then only read this state, so changes to backup files need a restart, while
 * the web lists are reread on each call. A client first signs in with Apple ID and password, for a
 * dsid and token, and sends that pair with every later call. Backup replies are protobuf bytes
 * built by the field helpers, web replies JSON, configuration replies plists.
 */
public class ICloudServer {
    /**
     * Each file is cut into 64 KiB chunks, each encrypted under its own key and IV; a 150000-byte
     * file gives chunks of 65536, 65536 and 18928 bytes.
     */
    private static final int CHUNK_SIZE = 64 * 1024;
    /**
     * The only class the keybag holds: written into byte 3 of each wrapped key, field 10 of
     * protected file records and field 1 of the keys reply.
     */
    private static final int PROTECTION_CLASS = 3;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final String base;
    /**
     * Keyed by Apple ID (the folder name) for password sign-in; byDsid holds the same accounts,
     * keyed by dsid, for token checks.
     */
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> byDsid = new HashMap<String, Account>();

    /**
     * The dsid and token are made at load, so a new server start hands out new tokens and clients
     * must sign in again.
     */
    static class Account {
        String appleId, password, dsid, token;
        boolean twoStep;
        File dir;
        List<JSONObject> ios9Devices = new ArrayList<JSONObject>();
        Map<String, Backup> backups = new LinkedHashMap<String, Backup>();
    }

    /**
     * The keybag password, salt and class key pair are new random values for each Backup;
     * classPublic stays zero until loadAccount derives it.
     */
    static class Backup {
        byte[] udid;
        Properties info;
        long bID;
        // keybag: its password, salt and iterations, and the one protection class
        String password = hex(random(16));
        byte[] salt = random(20);
        int iterations = 1000;
        byte[] classPrivate = clamp(random(32));
        byte[] classPublic = new byte[32];
        Map<String, BackupFile> files = new LinkedHashMap<String, BackupFile>();
    }

    /**
     * id is the SHA-1 of the path in hex, and size the length before any encryption.
     */
    static class BackupFile {
        String id, path;
        long size, mtime;
        byte[] wrappedKey;
        List<byte[][]> chunks = new ArrayList<byte[][]>(); // {key, iv, encrypted bytes}
    }

    /** Starts the server for a data folder on 127.0.0.1, at the port given or, with 0, a free one. */
    public ICloudServer(File data, int port) throws Exception {
        // Binds only the loopback address; a backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Reads the port actually bound, so with port 0 the URLs handed out in replies still point
        // back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Built sqlite databases go to this temporary folder, one subfolder per account and
        // backup.
        File work = Files.createTempDirectory("icloud-server").toFile();
        // Every subfolder of the data folder is one account, named by its Apple ID.
        for (File dir : data.listFiles(File::isDirectory)) {
            loadAccount(dir, new File(work, dir.getName()));
        }
        server.createContext("/", this::handle);
        // A cached pool gives each request its own thread, so a response held back by the delay
        // does not stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static ICloudServer shared;

    /** How long each file's content waits before it is sent (system property icloudserver.delay, ms). */
    private static long delay() {
        // Long.getLong falls back to 0, no wait, when the property is unset or not a number.
        return Long.getLong("icloudserver.delay", 0);
    }

    /** The server of the example data where IDEVICECLOUD_SERVER points, started once in this process. */
    public static synchronized ICloudServer shared() throws Exception {
        if (shared == null) {
            // The port is taken from the URL in IDEVICECLOUD_SERVER so the client and this server
            // meet at one address; the data folder is relative to the working directory.
            shared = new ICloudServer(new File("stubs/icloud-server/data"), URI.create(System.getenv("IDEVICECLOUD_SERVER")).getPort());
        }
        return shared;
    }

    public String getUrl() {
        return base;
    }

    // ---- data ----

    private void loadAccount(File dir, File work) throws Exception {
        Account account = new Account();
        Properties props = properties(new File(dir, "account.properties"));
        account.appleId = dir.getName();
        account.password = props.getProperty("password");
        account.twoStep = Boolean.parseBoolean(props.getProperty("twoStep"));
        // The dsid is 1000 plus the number of accounts loaded before, so the third folder
        // listFiles returns gets 1002.
        account.dsid = String.valueOf(1000 + accounts.size());
        account.token = hex(random(16));
        account.dir = dir;
        File ios9 = new File(dir, "ios9devices.jsonl");
        // Without the file the device list stays empty; blank lines are skipped.
        if (ios9.exists()) {
            for (String line : Files.readAllLines(ios9.toPath())) {
                if (!line.isBlank()) {
                    account.ios9Devices.add(new JSONObject(line));
                }
            }
        }
        // A missing backups folder gives null here, treated as no backups.
        File[] backups = new File(dir, "backups").listFiles(File::isDirectory);
        for (File backupDir : backups == null ? new File[0] : backups) {
            Backup backup = new Backup();
            // The folder name is read as hex, two digits per byte: "a1b2" gives {0xa1, 0xb2}.
            backup.udid = hexBytes(backupDir.getName());
            backup.info = properties(new File(backupDir, "backup.properties"));
            // The snapshot number must parse as a long; clients must use it as the bID in backup
            // paths.
            backup.bID = Long.parseLong(backup.info.getProperty("snapshot"));
            // Must run before addFiles, since wrapFileKey wraps every sqlite file key against
            // classPublic.
            X25519.scalarMultBase(backup.classPrivate, 0, backup.classPublic, 0);
            File files = new File(backupDir, "files");
            addFiles(backup, files, files, new File(work, backupDir.getName()));
            account.backups.put(backupDir.getName(), backup);
        }
        accounts.put(account.appleId, account);
        byDsid.put(account.dsid, account);
    }

    /** Turns each text file into its real form and encrypts it. */
    private void addFiles(Backup backup, File root, File dir, File work) throws Exception {
        // Recurses with the same root, so each path is relative to the files folder:
        // files/Library/a.db.sql becomes Library/a.db.
        for (File source : dir.listFiles()) {
            if (source.isDirectory()) {
                addFiles(backup, root, source, work);
                continue;
            }
            String path = root.toPath().relativize(source.toPath()).toString();
            byte[] content;
            // The suffix decides the form: ".sql" is built into a database, ".b64" decoded,
            // anything else sent as it is; both suffixes are cut from the path.
            boolean sqlite = path.endsWith(".sql");
            if (sqlite) {
                path = path.substring(0, path.length() - 4);
                content = sqlite(source, new File(work, path));
            } else if (path.endsWith(".b64")) {
                path = path.substring(0, path.length() - 4);
                // The MIME decoder accepts base64 broken over lines.
                content = Base64.getMimeDecoder().decode(Files.readAllBytes(source.toPath()));
            } else {
                content = Files.readAllBytes(source.toPath());
            }
            BackupFile file = new BackupFile();
            // Files whose paths end up equal get the same id, and the one added later replaces the
            // earlier in the map.
            file.id = hex(MessageDigest.getInstance("SHA-1").digest(path.getBytes(StandardCharsets.UTF_8)));
            file.path = path;
            file.size = content.length;
            file.mtime = source.lastModified() / 1000;
            // Only sqlite files get a file key and the protected encryption; other files are
            // covered by the chunk keys alone.
            if (sqlite) {
                byte[] fileKey = random(32);
                file.wrappedKey = wrapFileKey(backup, fileKey);
                content = encryptProtected(fileKey, content);
            }
            // An empty file gets no chunks; the last chunk is shorter when the length is not a
            // multiple of CHUNK_SIZE.
            for (int offset = 0; offset < content.length; offset += CHUNK_SIZE) {
                byte[] key = random(16), iv = random(16);
                // CFB without padding keeps each encrypted chunk exactly as long as its plain
                // part.
                Cipher cfb = Cipher.getInstance("AES/CFB/NoPadding");
                cfb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                file.chunks.add(new byte[][] {key, iv,
                        cfb.doFinal(content, offset, Math.min(CHUNK_SIZE, content.length - offset))});
            }
            backup.files.put(file.id, file);
        }
    }

    /**
     * Deletes any earlier build so the database is made fresh, runs each statement, and returns
     * the file's bytes after close. Statements are split where ";" is followed by whitespace
     * reaching a line end, so each must end its line with a semicolon.
     */
    private static byte[] sqlite(File sql, File out) throws IOException {
        out.getParentFile().mkdirs();
        out.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(out, null);
        try {
            for (String statement : new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8).split(";\\s*\n")) {
                if (!statement.isBlank()) {
                    db.execSQL(statement);
                }
            }
        } finally {
            db.close();
        }
        return Files.readAllBytes(out.toPath());
    }

    private static Properties properties(File file) throws IOException {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    // ---- crypto: the keybag, the wrapped file keys and the protected files ----

    private static byte[] keybagKey(Backup backup) throws Exception {
        // The client gets password, salt and iterations in the keys reply, so it can derive this
        // same 256-bit key with PBKDF2-HMAC-SHA1.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return factory.generateSecret(new PBEKeySpec(backup.password.toCharArray(), backup.salt, backup.iterations, 256)).getEncoded();
    }

    private static byte[] aesWrap(byte[] kek, byte[] key) throws Exception {
        // AES key wrap adds 8 bytes, so a 32-byte key becomes the 40 bytes wrapFileKey copies.
        Cipher wrap = Cipher.getInstance("AESWrap");
        wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
        return wrap.wrap(new SecretKeySpec(key, "AES"));
    }

    /** 36 bytes of header, the ephemeral public key, then the file key wrapped (40 bytes). */
    private static byte[] wrapFileKey(Backup backup, byte[] fileKey) throws Exception {
        // Key agreement: the ephemeral scalar times classPublic gives the same shared value as
        // classPrivate times ephemeralPublic, which the client computes after unwrapping
        // classPrivate.
        byte[] ephemeral = clamp(random(32)), ephemeralPublic = new byte[32], shared = new byte[32];
        X25519.scalarMultBase(ephemeral, 0, ephemeralPublic, 0);
        X25519.scalarMult(ephemeral, 0, backup.classPublic, 0, shared, 0);
        // The wrapping key is SHA-256 over a 4-byte counter of 1, the shared value, the ephemeral
        // public key and the class public key, in this order, which the client must repeat.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(new byte[] {0, 0, 0, 1});
        sha.update(shared);
        sha.update(ephemeralPublic);
        sha.update(backup.classPublic);
        // Bytes 0 to 2 and 4 to 35 stay zero; 36 plus 32 plus 40 fills all 108.
        byte[] wrapped = new byte[108];
        wrapped[3] = PROTECTION_CLASS;
        System.arraycopy(ephemeralPublic, 0, wrapped, 36, 32);
        System.arraycopy(aesWrap(sha.digest(), fileKey), 0, wrapped, 68, 40);
        return wrapped;
    }

    /** AES-CBC per 4096-byte block, each block's IV from its offset. */
    private static byte[] encryptProtected(byte[] fileKey, byte[] content) throws Exception {
        // The IV key is the first 16 bytes of the SHA-1 of the file key.
        byte[] ivKey = new byte[16];
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(fileKey), 0, ivKey, 0, 16);
        Cipher ivCipher = Cipher.getInstance("AES/ECB/NoPadding");
        ivCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ivKey, "AES"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // CBC without padding needs each block length to be a multiple of 16, or doFinal throws;
        // only the last block may be shorter than 4096.
        for (int block = 0; block * 4096 < content.length; block++) {
            long lba = (long) block * 4096;
            byte[] iv = new byte[16];
            // Four shift-or-xor steps on the block offset give four 4-byte little-endian words;
            // for block 1 (offset 4096) they are 2048, 1024, 512 and 256, and for block 0 all
            // zero, before the ECB step turns them into the IV.
            for (int i = 0; i < 4; i++) {
                lba = (lba & 1) != 0 ? 0xFFFFFFFF80000061L ^ (lba >> 1) : lba >> 1;
                for (int b = 0; b < 4; b++) {
                    iv[i * 4 + b] = (byte) (lba >> (8 * b));
                }
            }
            // A new cipher per block starts each chain from that block's IV, so any block can be
            // decrypted on its own.
            Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
            cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(ivCipher.doFinal(iv)));
            out.write(cbc.doFinal(content, block * 4096, Math.min(4096, content.length - block * 4096)));
        }
        return out.toByteArray();
    }

    // ---- protobuf ----

    private static void varint(ByteArrayOutputStream out, long value) {
        // Seven bits per byte, lowest first, with the top bit set while more follow: 300 gives
        // 0xAC 0x02; the unsigned shift makes a negative value take 10 bytes.
        do {
            out.write((int) (value & 0x7f) | (value >>> 7 != 0 ? 0x80 : 0));
            value >>>= 7;
        } while (value != 0);
    }

    private static void field(ByteArrayOutputStream out, int number, long value) {
        // Wire type 0 is the bare tag: field 2 gives 0x10.
        varint(out, number << 3);
        varint(out, value);
    }

    private static void field(ByteArrayOutputStream out, int number, byte[] value) {
        // Wire type 2 is tag, length, then bytes: field 3 gives 0x1A.
        varint(out, number << 3 | 2);
        varint(out, value.length);
        out.write(value, 0, value.length);
    }

    private static void field(ByteArrayOutputStream out, int number, String value) {
        field(out, number, value.getBytes(StandardCharsets.UTF_8));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // "/mbs/1000/abc" splits into mbs, 1000 and abc.
            String[] parts = path.substring(1).split("/");
            // Web calls do their own sign-in checks, so they come before the session check below.
            if (path.startsWith("/ws/")) {
                web(exchange, parts, query);
            } else if (path.startsWith("/configurations/init/")) {
                send(exchange, 200, plist("<key>authenticateUrl</key><string>" + base + "/setup/authenticate</string>"
                        + "<key>settingsUrl</key><string>" + base + "/setup/settings</string>"));
            } else if (path.equals("/mobilebackup/configurations")) {
                send(exchange, 200, plist("<key>backupUrl</key><string>" + base + "/mbs</string>"));
            } else if (path.equals("/setup/authenticate")) {
                // A wrong or unknown Apple ID gives 401; a two-step account gives 409 even with
                // the right password.
                String[] credentials = credentials(exchange);
                Account account = credentials == null ? null : accounts.get(credentials[0]);
                if (account == null || !account.password.equals(credentials[1])) {
                    send(exchange, 401, new byte[0]);
                } else if (account.twoStep) {
                    send(exchange, 409, new byte[0]);
                } else {
                    send(exchange, 200, plist("<key>dsid</key><string>" + account.dsid + "</string>"
                            + "<key>mmeAuthToken</key><string>" + account.token + "</string>"));
                }
            } else {
                // Every remaining path needs Basic credentials of dsid and token.
                Account account = signedIn(exchange);
                if (account == null) {
                    send(exchange, 401, new byte[0]);
                } else if (path.equals("/setup/settings")) {
                    StringBuilder devices = new StringBuilder("<key>iOS9Devices</key><array>");
                    for (JSONObject device : account.ios9Devices) {
                        devices.append("<dict>");
                        for (java.util.Iterator<String> keys = device.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            Object value = device.get(key);
                            // Numbers become integer entries, every other value a string.
                            devices.append("<key>").append(key).append("</key>").append(value instanceof Number
                                    ? "<integer>" + value + "</integer>" : "<string>" + value + "</string>");
                        }
                        devices.append("</dict>");
                    }
                    send(exchange, 200, plist(devices.append("</array>").toString()));
                } else {
                    backup(exchange, account, parts);
                }
            }
        } catch (Exception e) {
            // Any exception ends as 500 with its text, so a non-numeric bID or chunk index gives
            // 500, not 404.
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** /mbs/<dsid>[/<udid>[/keys | /<bID>/files | /<bID>/chunk/<file id>/<n>]] */
    private void backup(HttpExchange exchange, Account account, String[] parts) throws Exception {
        // parts[1] must be the signed-in dsid, so a session reaches only its own account's
        // backups.
        if (parts.length < 2 || !parts[0].equals("mbs") || !parts[1].equals(account.dsid)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The backup list is one field 3 per backup udid.
        if (parts.length == 2) {
            for (Backup backup : account.backups.values()) {
                field(out, 3, backup.udid);
            }
            send(exchange, 200, out.toByteArray());
            return;
        }
        Backup backup = account.backups.get(parts[2]);
        // && binds tighter than ||: with a fourth part that is not "keys", it must parse as this
        // backup's bID.
        if (backup == null || parts.length > 3 && !parts[3].equals("keys") && Long.parseLong(parts[3]) != backup.bID) {
            send(exchange, 404, new byte[0]);
        } else if (parts.length == 3) {
            ByteArrayOutputStream snapshot = new ByteArrayOutputStream(), info = new ByteArrayOutputStream(),
                    device = new ByteArrayOutputStream();
            // The snapshot size is the sum of the files' unencrypted sizes.
            long size = 0;
            for (BackupFile file : backup.files.values()) {
                size += file.size;
            }
            field(info, 1, backup.info.getProperty("name"));
            field(info, 2, backup.info.getProperty("iOSVersion"));
            field(snapshot, 1, backup.bID);
            field(snapshot, 2, size);
            field(snapshot, 5, info.toByteArray());
            field(snapshot, 6, Long.parseLong(backup.info.getProperty("committed")));
            field(device, 3, backup.info.getProperty("serial"));
            field(device, 6, backup.info.getProperty("model"));
            field(out, 1, backup.udid);
            field(out, 3, snapshot.toByteArray());
            field(out, 4, device.toByteArray());
            send(exchange, 200, out.toByteArray());
        } else if (parts[3].equals("keys")) {
            ByteArrayOutputStream classKey = new ByteArrayOutputStream();
            field(classKey, 1, PROTECTION_CLASS);
            // The class private key goes out wrapped under the keybag key; with it the client can
            // unwrap each file key.
            field(classKey, 2, aesWrap(keybagKey(backup), backup.classPrivate));
            field(classKey, 3, backup.classPublic);
            field(out, 1, backup.salt);
            field(out, 2, backup.iterations);
            field(out, 3, backup.password);
            field(out, 4, classKey.toByteArray());
            send(exchange, 200, out.toByteArray());
        } else if (parts.length == 5 && parts[4].equals("files")) {
            // Chunk URLs carry the file id and index, matching the chunk branch below.
            String prefix = base + "/mbs/" + account.dsid + "/" + parts[2] + "/" + backup.bID + "/chunk/";
            for (BackupFile file : backup.files.values()) {
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                field(record, 1, file.id);
                field(record, 3, file.path);
                field(record, 5, file.size);
                field(record, 7, file.mtime);
                // Fields 9 and 10 appear only for sqlite files, the only ones with a wrapped key.
                if (file.wrappedKey != null) {
                    field(record, 9, file.wrappedKey);
                    field(record, 10, PROTECTION_CLASS);
                }
                for (int n = 0; n < file.chunks.size(); n++) {
                    ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                    field(chunk, 1, prefix + file.id + "/" + n);
                    field(chunk, 2, hex(file.chunks.get(n)[0]));
                    field(chunk, 3, hex(file.chunks.get(n)[1]));
                    field(record, 12, chunk.toByteArray());
                }
                // Records are not wrapped in a field: each is its varint length then its bytes,
                // back to back.
                varint(out, record.size());
                record.writeTo(out);
            }
            send(exchange, 200, out.toByteArray());
        } else if (parts.length == 7 && parts[4].equals("chunk") && backup.files.containsKey(parts[5])) {
            Thread.sleep(delay());
            send(exchange, 200, backup.files.get(parts[5]).chunks.get(Integer.parseInt(parts[6]))[2]);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** The web services: login, contacts and their photos, calendars, photos and videos. */
    private void web(HttpExchange exchange, String[] parts, Map<String, String> query) throws Exception {
        // "/ws/photo/..." gives "photo"; other paths join the next two parts, so
        // "/ws/contacts/all" gives "contacts/all" and "/ws/login" gives "login".
        String what = parts[1].equals("photo") ? "photo" : String.join("/", List.of(parts).subList(1, Math.min(3, parts.length)));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (what.equals("login")) {
            // Login takes the Apple ID from the query and the password as the whole body,
            // answering 401, 409 or 200 as the setup sign-in does.
            Account account = accounts.get(query.get("appleId"));
            if (account == null || !account.password.equals(body)) {
                send(exchange, 401, new byte[0]);
            } else if (account.twoStep) {
                send(exchange, 409, new byte[0]);
            } else {
                send(exchange, 200, new JSONObject().put("dsid", account.dsid).put("token", account.token));
            }
            return;
        }
        // assets are fetched by URL alone; every other call carries the session
        if (what.equals("photo") || what.equals("media/asset")) {
            // The dsid sits at /ws/photo/<dsid>/<contactId> or /ws/media/asset/<dsid>/<name>.
            Account account = byDsid.get(parts[what.equals("photo") ? 2 : 3]);
            String name = URLDecoder.decode(parts[parts.length - 1], "UTF-8");
            File file = account == null ? null : new File(account.dir, "web/" + (what.equals("photo") ? "photos/" : "media/") + name + ".b64");
            // A decoded name that leads outside the account folder gets 404, as a missing file
            // does.
            if (file == null || !file.getCanonicalPath().startsWith(account.dir.getCanonicalPath()) || !file.exists()) {
                send(exchange, 404, new byte[0]);
            } else {
                // Only media assets wait for the delay; contact photos come at once.
                Thread.sleep(what.equals("photo") ? 0 : delay());
                send(exchange, 200, Base64.getMimeDecoder().decode(Files.readAllBytes(file.toPath())));
            }
            return;
        }
        // A body not starting with "{" counts as empty, leaving the query to carry dsid and token.
        JSONObject request = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        Account account = byDsid.get(param(query, request, "dsid"));
        String token = param(query, request, "token");
        if (account == null || !account.token.equals(token)) {
            send(exchange, 401, new byte[0]);
            return;
        }
        // Both lists are read from disk on each call, so edits to these files show without a
        // restart.
        List<JSONObject> contacts = lines(account, "contacts.jsonl"), events = lines(account, "calendars.jsonl");
        if (what.equals("contacts/startup") || what.equals("contacts/all")) {
            JSONArray order = new JSONArray(), list = new JSONArray();
            for (JSONObject contact : contacts) {
                order.put(contact.getString("contactId"));
                // A photo URL is added only when that contact has a photo file.
                if (new File(account.dir, "web/photos/" + contact.getString("contactId") + ".b64").exists()) {
                    contact.put("photo", new JSONObject().put("url", base + "/ws/photo/" + account.dsid + "/" + contact.getString("contactId")));
                }
                list.put(contact);
            }
            send(exchange, 200, new JSONObject().put("contactsOrder", order).put("contacts", list)
                    .put("syncToken", account.token).put("prefToken", account.dsid));
        } else if (what.equals("calendar/startup")) {
            JSONArray list = new JSONArray();
            for (JSONObject event : events) {
                // Each calendars line holds an "Event" array whose first entry gives the ids.
                JSONObject e = event.getJSONArray("Event").getJSONObject(0);
                list.put(new JSONObject().put("pGuid", e.getString("pGuid")).put("guid", e.getString("guid")));
            }
            send(exchange, 200, new JSONObject().put("Event", list));
        } else if (what.equals("calendar/event") && parts.length == 5) {
            for (JSONObject event : events) {
                JSONObject e = event.getJSONArray("Event").getJSONObject(0);
                // The guid matches on its part before "__": "abc__1" matches "abc"; the whole
                // matching line is returned.
                if (e.getString("pGuid").equals(parts[3]) && e.getString("guid").split("__")[0].equals(parts[4])) {
                    send(exchange, 200, event);
                    return;
                }
            }
            send(exchange, 404, new byte[0]);
        } else if (what.equals("media/startup")) {
            send(exchange, 200, new JSONObject().put("syncToken", account.token));
        } else if (what.equals("media/list")) {
            JSONArray list = new JSONArray();
            File[] media = new File(account.dir, "web/media").listFiles();
            for (File file : media == null ? new File[0] : media) {
                // Every file in the folder is taken, its last four characters cut as the suffix.
                String name = file.getName().substring(0, file.getName().length() - 4);
                // The listed size is the decoded length.
                long size = Base64.getMimeDecoder().decode(Files.readAllBytes(file.toPath())).length;
                String url = base + "/ws/media/asset/" + account.dsid + "/" + URLEncoder.encode(name, "UTF-8");
                // The etag is the first 8 hex digits of the name's SHA-1, the same on every start.
                String etag = hex(MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8))).substring(0, 8);
                // The URL already holds the encoded name and is encoded again here, so it has no
                // colons to break the colon-separated string.
                list.put(new JSONObject().put("etag", etag).put("derivativeInfo", new JSONArray().put(
                        "0:0:0:" + size + ":0:0:0:0:" + URLEncoder.encode(url, "UTF-8") + ":" + name)));
            }
            send(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** A value of the query, or of the JSON body where the query has none. */
    private static String param(Map<String, String> query, JSONObject body, String name) {
        String value = query.get(name);
        // An empty query value falls back too; optString gives "" when the body lacks the name,
        // which matches no account.
        return value == null || value.isEmpty() ? body.optString(name) : value;
    }

    /**
     * A missing file gives an empty list; blank lines are skipped.
     */
    private static List<JSONObject> lines(Account account, String name) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        File file = new File(account.dir, "web/" + name);
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                if (!line.isBlank()) {
                    list.add(new JSONObject(line));
                }
            }
        }
        return list;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without "=" or with an empty name are dropped; only the value is decoded,
                // and a repeated name keeps its last value.
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    /** user and password of a Basic authorization, or null. */
    private static String[] credentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        // Splits at the first colon, so the password may hold colons; bad base64 throws and ends
        // as 500.
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private Account signedIn(HttpExchange exchange) {
        String[] credentials = credentials(exchange);
        // Here the user part is the dsid and the password part the token.
        Account account = credentials == null ? null : byDsid.get(credentials[0]);
        return account != null && account.token.equals(credentials[1]) ? account : null;
    }

    private static byte[] plist(String dictContent) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + dictContent
                + "</dict></plist>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // Length -1 tells HttpExchange there is no body; 0 would mean a chunked one.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- bytes ----

    static byte[] random(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Clears the low three bits and the top bit and sets the bit below it, changing the given
     * array and returning it.
     */
    static byte[] clamp(byte[] key) {
        key[0] &= (byte) 0xf8;
        key[31] &= 0x7f;
        key[31] |= 0x40;
        return key;
    }

    /**
     * Lowercase, two digits per byte.
     */
    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    static byte[] hexBytes(String hex) {
        // An odd-length string drops its last digit; a non-hex digit throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}

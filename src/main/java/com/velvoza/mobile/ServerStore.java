/*
 * Keeps the list of saved servers in a local SQLite table and turns its rows into ServerInfo
 * objects and back. User names and passwords are AES-encrypted with a key that is made on the
 * first construction and kept in private shared preferences. readServer decrypts with that key and
 * insertServer and updateServer encrypt with it, so all three depend on the same key. Rows whose
 * flags have bit 8 set are handled as the demo server, which ensureDemoServer inserts or refreshes
 * from resource settings. The nested helper creates the schema at version 9 and upgrades older
 * tables by chaining one step per version, and each query method returns an open cursor that the
 * caller must close.
 */
package com.velvoza.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.crypto.AesCipher;
import com.velvoza.mobile.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;

public class ServerStore {
    /**
     * Tag for the upgrade warnings; it takes the helper class's name, not this class's name.
     */
    private static final String logTag = DatabaseHelper.class.getName();

    private final String demoUserName = "DemoUser";
    private final String demoPassword = "DEMO_PASSWORD_PLACEHOLDER";
    /**
     * Built once in the constructor from resources; ensureDemoServer uses it both to test
     * reachability and as the demo entry's only address.
     */
    private final ServerAddress demoAddress;

    /**
     * Order matters: readServer reads columns by index 0 to 12 in exactly this order, so a change
     * here must be matched there.
     */
    private String[] columnNames;
    private DatabaseHelper dbHelper;
    private Context context;
    /**
     * Shared by every encrypt and decrypt call in this class; it is built in the constructor from
     * the stored key.
     */
    private AesCipher crypter;

    public ServerStore(Context ctx) {
        dbHelper = null;
        columnNames = new String[] {
                "_id", "server_name", "description", "user_name", "password", "flags",
                "filters", "udn", "connections", "alarm_filters", "notifications_flags",
                "assigned_to_recent", "ac_filters"
        };

        dbHelper = new DatabaseHelper(ctx);
        context = ctx;
        // The demo server's address is a setting.
        demoAddress = new ServerAddress(ctx.getString(R.string.demo_server_host), ctx.getResources().getInteger(R.integer.demo_server_port), -1);

        // encryption key generation and storage
        SharedPreferences pShareIstruzioni = ctx.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        // An empty result means no key has been stored yet, and the default "" lets the length
        // test below detect that.
        String kliuchBase = pShareIstruzioni.getString("KLIUCH", "");
        if (kliuchBase.length() == 0) {
            final SecureRandom secureRandom = new SecureRandom();
            // 48 fresh random bytes are made only on the first run, stored as Base64 and reused on
            // every later run, so values encrypted earlier stay decryptable; losing the preference
            // would leave stored credentials unreadable.
            final byte[] keyData = new byte[48];
            secureRandom.nextBytes(keyData);
            kliuchBase = Base64.encodeToString(keyData, Base64.DEFAULT);
            // commit writes synchronously, so the key is saved before any value is encrypted with
            // it.
            pShareIstruzioni.edit().putString("KLIUCH", kliuchBase).commit();
        }
        byte[] kliuch = Base64.decode(kliuchBase, Base64.DEFAULT);
        crypter = new AesCipher(kliuch);
    }

    public Cursor queryServers()
    {
        // Returns all rows, the demo row included. The first sort key is 0 for rows with bit 8 set
        // and 1 otherwise, so in ascending order the demo row comes first, then the other rows by
        // server_name and description.
        return openDatabase().query("servers_data", columnNames, null, null, null, null, "(flags & 8) = 0, server_name,description asc");
    }

    public Cursor queryVisibleServers()
    {
        // Uses the same columns and name order as queryServers, but leaves out rows with bit 8 set
        // in flags.
        return openDatabase().query("servers_data", columnNames, "(flags & 8) = 0", null, null, null, "server_name,description asc");
    }

    public Cursor queryUdnsWithNotifications()
    {
        // Yields one row per non-empty udn that has at least one server with bit 1 or 2 of
        // notifications_flags set. Column 0 is the udn and column 1 is how many such servers share
        // it. For example, two servers on udn "u1" with notifications_flags 2 and 0 give ("u1",
        // 1).
        String query = "select udn, count(udn)\n" +
            "  from servers_data\n" +
            "  where udn !='' AND (notifications_flags & 3)!=0 " +
            " group by udn\n" +
            "  having count(udn) > 0";

        return openDatabase().rawQuery(query, null);
    }

    /**
     * Reads the row the cursor is on without moving it, so callers position the cursor first; the
     * indexes follow columnNames.
     */
    public ServerInfo readServer(Cursor c) {
        long id = c.getLong(0);
        String serverName = c.getString(1);
        String description = c.getString(2);
        String userName = c.getString(3);
        String password;

        // Empty stored credentials are kept as empty strings and never passed to the cipher;
        // updateServer stores them that way when a server has none.
        if (userName.length() != 0) {
            userName = crypter.decrypt(userName);
        }

        password = c.getString(4);

        if (password.length() != 0) {
            password = crypter.decrypt(password);
        }

        int flags = c.getInt(5);
        String filters = c.getString(6);
        // Demo rows always show the localized name and description from resources, whatever is
        // stored. The built-in credentials are filled in only when both decrypted values are null;
        // empty strings are not null and stay as they are.
        if ((flags & 8) != 0) {
            if (userName == null && password == null) {
                userName = demoUserName;
                password = demoPassword;
            }
            
            serverName = context.getString(R.string.demo_server_name);
            description = context.getString(R.string.demo_server_description);
        }
        String udn = c.getString(7);

        String connections = c.getString(8);
        String alarmFilters = c.getString(9);
        int notificationsFlags = c.getInt(10);
        String assignedToRecent = c.getString(11);
        String acFilters = c.getString(12);
        // The constructor takes acFilters before notificationsFlags and assignedToRecent, unlike
        // the column order.
        return new ServerInfo(id, serverName, description, userName, password, flags, filters, udn, connections, alarmFilters, acFilters, notificationsFlags, assignedToRecent);
    }

    /**
     * The statement leaves out _id, so SQLite assigns the next autoincrement id, which is
     * returned; executeInsert gives -1 when the row is not inserted.
     */
    public long insertServer(ServerInfo server) {
        SQLiteStatement insertStmt = openDatabase().compileStatement("INSERT INTO servers_data" +
                "(server_name, description, user_name, password, flags, filters, udn, connections, alarm_filters, notifications_flags, assigned_to_recent, ac_filters)" +
                " VALUES" +
                "(?,?,?,?,?,?,?,?,?,?,?,?)");

        AesCipher cipher = getCipher();
        insertStmt.bindString(1, server.getName());
        insertStmt.bindString(2, server.getDescription());
        // Credentials are stored only in encrypted form, using the same key that readServer
        // decrypts with.
        insertStmt.bindString(3, cipher.encrypt(server.getUserName()));
        insertStmt.bindString(4, cipher.encrypt(server.getPassword()));
        insertStmt.bindLong(5, server.getFlags());
        insertStmt.bindString(6, server.getFilters());
        insertStmt.bindString(7, server.getServerId());
        insertStmt.bindString(8, server.getConnections());
        insertStmt.bindString(9, server.getAlarmFilters());
        insertStmt.bindLong(10, server.getNotificationsFlags());
        insertStmt.bindString(11, server.getAssignedToRecent());
        insertStmt.bindString(12, server.getAcFilters());

        long id = insertStmt.executeInsert();
        // Closing releases the compiled statement; a new one is compiled on each call.
        insertStmt.close();
		
        return id;
    }

    /**
     * Walks every row, the demo row included, and rewrites only the servers whose credentials need
     * migrating. readServer decrypts, migrateCredentials changes the credentials in memory, and
     * updateServer re-encrypts and saves them by id while the cursor is still open.
     */
    public void migrateServers() {
        Cursor cur = queryServers();

        if (cur != null) {
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                ServerInfo server = readServer(cur);

                if (server.needsMigration()) {
                    server.migrateCredentials();
                    updateServer(server);
                }

                cur.moveToNext();
            }

            cur.close();
        }
    }

    private AesCipher getCipher() {
        return crypter;
    }

    /**
     * queryServerById has already moved its cursor to the first row, so readServer reads the match
     * directly; the cursor is closed here.
     */
    public ServerInfo getServer(long id) {
        ServerInfo srv = null;

        Cursor cur = queryServerById(id);

        if (cur != null) {
            srv = readServer(cur);
            if (!cur.isClosed())
                cur.close();
        }

        return srv;
    }

    public Cursor queryServerById(long id) {
        Cursor cursor = openDatabase().query("servers_data", columnNames, "_id=?", new String[] {
            String.valueOf(id)
        }, null, null, null);

        // Positions on the single match, since ids are unique, so the cursor can be read at once;
        // with no match the cursor is past the end.
        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Several servers may share one udn; the cursor starts on the first, and the caller walks the
     * rest and closes it.
     */
    public Cursor queryServerByUdn(String udn) {
        Cursor cursor = openDatabase().query("servers_data", columnNames, "udn=?", new String[] {
            udn
        }, null, null, null);

        cursor.moveToFirst();

        return cursor;
    }
	
    public SQLiteDatabase openDatabase() {
        // getWritableDatabase opens the database on first use and runs onCreate or onUpgrade at
        // that point; later calls return the same open database until close.
        return dbHelper.getWritableDatabase();
    }
	
    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Version 9 is the schema that onCreate builds; a lower stored version makes
            // SQLiteOpenHelper call onUpgrade with it.
            super(context, "xprotectdata", null, 9);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the table at the current schema directly, so a fresh install never goes
            // through onUpgrade.
            db.execSQL("CREATE TABLE servers_data( _id integer primary key autoincrement, " + 
                    "server_name text not null, " + 
                    "description text not null, " + 
                    "user_name text not null, " + 
                    "password text not null, " + 
                    "flags integer not null, " + 
                    "filters text not null, " + 
                    "udn text not null, " +
                    "connections text not null, " + 
                    "alarm_filters text not null, " + 
                    "notifications_flags integer not null, " + 
                    "assigned_to_recent text not null, " + 
                    "ac_filters text not null  " + 
            ");");
        }

        /**
         * Each branch handles one target version and first recurses to the previous target when
         * the stored version is older, so the steps run oldest first. For example, going from 5 to
         * 9: 9 calls 8, 8 calls 7 and 7 calls 6. Step 6 does not recurse because 5 is not below 5,
         * so it adds its four columns; then 7 adds ac_filters, 8 changes nothing and 9 rebuilds
         * the table.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logWarning(logTag, "Upgrading database from version " + oldVersion + " to " + newVersion);
            String tableName = "servers_data";
            // Reached only when the chain starts below 4; it adds hashcode, which the version 9
            // rebuild later leaves out.
            if (newVersion == 4 && oldVersion < 4) {
                Logger.logWarning(logTag, "Updating the old table");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN hashcode INTEGER NOT NULL DEFAULT 0");
            } else if (newVersion == 5) {
                if (oldVersion < 4)
                    onUpgrade(db, oldVersion, 4);
                // Existing rows get '' as their udn, which queryUdnsWithNotifications skips.
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN udn TEXT NOT NULL DEFAULT ''");
            } else if (newVersion == 6) {
                if (oldVersion < 5)
                    onUpgrade(db, oldVersion, 5);


                // The four new columns and the connection fill are done together. If an exception
                // occurs it is printed, and endTransaction runs without success, rolling back this
                // step while onUpgrade carries on.
                db.beginTransaction();

                try {
                    db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN connections TEXT NOT NULL DEFAULT ''");
                    db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN alarm_filters TEXT NOT NULL DEFAULT ''");
                    db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN notifications_flags INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN assigned_to_recent TEXT NOT NULL DEFAULT ''");

                    // Each string closes the SQL literal around address, so that column's value is
                    // spliced into the JSON text; the updates also read the old table's address
                    // and port columns. Example with address "srv" and port 8081: without bit 16
                    // the result has ConnectionHost "srv", ConnectionPort "8081" and
                    // ConnectionSecurePort "-1". With bit 16 set, the port goes to
                    // ConnectionSecurePort and ConnectionPort is "-1".
                    String defaultConnectionByPort = "[ [], [{ \"ConnectionHost\": \"' || address || '\", \"ConnectionPort\": \"";
                    String defaultConnectionBySecurePort = "[ [], [{ \"ConnectionHost\": \"' || address || '\", \"ConnectionPort\": \"-1\", \"ConnectionSecurePort\": \"";
                    db.execSQL("UPDATE " + tableName + " SET connections = ('" + defaultConnectionByPort + "' || port || '\", \"ConnectionSecurePort\": \"-1\"}] ]') WHERE flags & 16 = 0");
                    db.execSQL("UPDATE " + tableName + " SET connections = ('" + defaultConnectionBySecurePort + "' || port || '\"}] ]') WHERE flags & 16 != 0");

                    db.setTransactionSuccessful();


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            } else if (newVersion == 7) {
                if (oldVersion < 6)
                    onUpgrade(db, oldVersion, 6);

                // Existing rows get '' as their ac_filters value.
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN ac_filters TEXT NOT NULL DEFAULT ''");
            } else if (newVersion == 8) {
                if (oldVersion < 7)
                    onUpgrade(db, oldVersion, 7);

                // no schema change
				
            } else if (newVersion == 9) {
                if (oldVersion < 8)
                    onUpgrade(db, oldVersion, 8);

                // rebuild the servers table with the current schema:
                // copy the rows into a temporary backup table, drop and re-create
                // the servers table, copy the rows back and drop the backup table

                db.beginTransaction();

                // The rebuild copies only the thirteen current columns, so older extra columns
                // such as hashcode, address and port are dropped from the table.
                final String serversOldTableName = "servers_data_backup";

                String colType = " integer primary key autoincrement, ";
                String table = "CREATE TEMPORARY TABLE " + serversOldTableName + "( " +
                "_id" + colType +
                "server_name text not null, " + 
                "description text not null, " + 
                "user_name text not null, " + 
                "password text not null, " + 
                "flags integer not null, " + 
                "filters text not null, " + 
                "udn text not null, " +
                "connections text not null, " + 
                "alarm_filters text not null, " + 
                "notifications_flags integer not null, " + 
                "assigned_to_recent text not null, " + 
                "ac_filters text not null  " + 
                ");";

                // If any statement fails, the exception is printed and endTransaction rolls
                // everything back, leaving the original table in place.
                try {
                    db.execSQL(table);

                    String table_columns = "_id, server_name, description, user_name, password, flags, filters, udn, connections, alarm_filters, notifications_flags, assigned_to_recent, ac_filters";

                    // Copies _id as well, so each server keeps its id after the rebuild.
                    db.execSQL("INSERT INTO " + serversOldTableName + " SELECT " + table_columns + " FROM " + tableName);
                    db.execSQL("DROP TABLE " + tableName);

                    db.execSQL("CREATE TABLE servers_data( _id integer primary key autoincrement, server_name text not null, description text not null, user_name text not null, password text not null, flags integer not null, filters text not null, udn text not null, connections text not null, alarm_filters text not null, notifications_flags integer not null, assigned_to_recent text not null, ac_filters text not null  );");

                    db.execSQL("INSERT INTO " + tableName + " SELECT " + table_columns + " FROM " + serversOldTableName);
                    db.execSQL("DROP TABLE " + serversOldTableName);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            } else {
                // Reached for target versions outside 4 to 9, or for target 4 when the old version
                // is not below 4; it discards all stored servers and recreates an empty table.
                Logger.logWarning(logTag, "Deleting the old table");
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
                onCreate(db);
            }
        }
    }

    public void close() {
        // Closes the helper's open database; a later openDatabase call reopens it.
        dbHelper.close();
    }

    /**
     * Overwrites every column of the row whose _id matches server.getId(); no row changes if that
     * id is not stored.
     */
    public void updateServer(ServerInfo server)	{
        ContentValues values = new ContentValues();
        values.put("server_name", server.getName());
        values.put("description", server.getDescription());

        // Without credentials both columns are stored empty, and readServer then returns them
        // without decrypting.
        if (server.hasCredentials()) {
            AesCipher cipher = getCipher();
            values.put("user_name", cipher.encrypt(server.getUserName()));
            values.put("password", cipher.encrypt(server.getPassword()));
        } else {
            values.put("user_name", "");
            values.put("password", "");
        }

        // Keeps only the low 12 bits; for example, flags 0x1019 are stored as 0x019.
        int flags = server.getFlags() & 0xFFF;
        values.put("flags", flags);

        values.put("filters", server.getFilters() );

        values.put("udn", server.getServerId());

        values.put("connections", server.getConnections());
        values.put("alarm_filters", server.getAlarmFilters());
        values.put("notifications_flags", server.getNotificationsFlags());

        values.put("assigned_to_recent", server.getAssignedToRecent());

        values.put("ac_filters", server.getAcFilters());

        openDatabase().update("servers_data", values, "_id=?", new String[] { String.valueOf(server.getId()) });
    }

    /** Takes the favourite mark off every server. */
    public void clearDefaultFlags() {
        // A single statement covers all rows. The mask keeps the low 12 bits except the favourite
        // bit, so bits above 0xFFF are cleared as well.
        openDatabase().execSQL("UPDATE servers_data SET flags = flags & ?", new Object[] { ~ServerInfo.FLAG_FAVORITE & 0xFFF });
    }

    public void deleteServer(long serverId) {
        // Deletes by _id; an unknown id deletes nothing.
        openDatabase().delete("servers_data", "_id=?", new String[] { String.valueOf(serverId) });
    }
	
    /**
     * Reads every row in queryServers order and keeps those that ServerInfo reports as active; it
     * returns null only when the query gives no cursor.
     */
    public Collection<ServerInfo> getActiveServers() {
        Cursor cur = queryServers();

        if (cur != null) {
            Collection<ServerInfo> results = new ArrayList<ServerInfo>();
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                ServerInfo server = readServer(cur);

                if (server.isActive()) {
                    results.add(server);
                }

                cur.moveToNext();
            }

            cur.close();
            return results;
        } else {
            return null;
        }
    }

    /** The active servers that keep their credentials, for the login at start. */
    public Collection<ServerInfo> getServersWithCredentials() {
        // Never returns null: a null from getActiveServers yields an empty collection.
        Collection<ServerInfo> results = new ArrayList<ServerInfo>();
        Collection<ServerInfo> servers = getActiveServers();
        if (servers != null) {
            for (ServerInfo server : servers) {
                if (server.hasCredentials()) {
                    results.add(server);
                }
            }
        }
        return results;
    }

    /**
     * Inserts the demo entry if none is stored, or rewrites it when its stored config differs from
     * the resource settings; does nothing when the oem_enable_demo_server resource is false.
     */
    public void ensureDemoServer() {
        if (!context.getResources().getBoolean(R.bool.oem_enable_demo_server)) {
            return;
        }

        // A non-null base URL sets bit 16 in the flags below. The flags are then 0x1d (29), or 0xd
        // (13) without it, and both values include bit 8, which marks demo rows.
        boolean isDemoIsOnline = (demoAddress.buildBaseUrl(true) != null);
        ServerInfo demoStub = new ServerInfo(
                0,
                context.getString(R.string.demo_server_name_non_localized),
                context.getString(R.string.demo_server_description_non_localized),
                demoUserName,
                demoPassword,
                (isDemoIsOnline ? 16 : 0) | 0xd,
                "",
                "",
                null,
                "",
                "",
                1,
                ""
        );

        ArrayList<ServerAddress> addrs = new ArrayList<ServerAddress>(1);
        addrs.add(demoAddress);
        demoStub.setAddresses(addrs);

        ServerInfo demo = null;
        Cursor c = queryServers();
        boolean found = false;
		
        if (c != null) {
            c.moveToFirst();
			
            // Stops at the first demo row; demo is used below only when found is true.
            while (!c.isAfterLast() && !found) {
                demo = readServer(c);
				
                if (demo.isDemoServer()) {
                    found = true;
                }
				
                c.moveToNext();
            }
			
            c.close();
        }
		
        if (!found) {
            insertServer(demoStub);
        } else if (!demoStub.equalsConfig(demo)) {
            // Keeps the stored id but takes every other field from the stub, so updateServer
            // rewrites that row with the current settings.
            demo = new ServerInfo(demo.getId(), demoStub.getName(), demoStub.getDescription(), demoStub.getUserName(), demoStub.getPassword(), demoStub.getFlags(), demoStub.getFilters(), demoStub.getServerId(), demoStub.getConnections(), demoStub.getAlarmFilters(), demoStub.getAcFilters(), demoStub.getNotificationsFlags(), demoStub.getAssignedToRecent());
            updateServer(demo);
        }
    }

    /**
     * Returns true if the cursor is null or holds two or more rows. With one row it is true only
     * if that row is not the demo server, and with none it is false.
     */
    public boolean hasUserServers() {
        Cursor c = queryServers();
        boolean found = true;

        if (c != null) {
            if (c.getCount() == 0) {
                found = false;
            } else if (c.getCount() == 1) {
                c.moveToFirst();
                ServerInfo info = readServer(c);
                found = !info.isDemoServer();
            } else {
                found = true;
            }
            c.close();
        }

        return found;
    }

    /**
     * Returns the id of the first demo row in queryServers order, or -1 when there is none or the
     * cursor is null.
     */
    public long findDemoServerId() {
        Cursor c = queryServers();
        long serverId = -1;

        if (c != null) {
            c.moveToFirst();

            while (!c.isAfterLast()) {
                ServerInfo serverInfo = readServer(c);

                if (serverInfo.isDemoServer()) {
                    serverId = serverInfo.getId();
                    break;
                }
                c.moveToNext();
            }
            c.close();
        }

        return serverId;
    }
}

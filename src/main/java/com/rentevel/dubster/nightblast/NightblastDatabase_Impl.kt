/*
 * Implements the Room database declared by NightblastDatabase. Its open delegate creates the
 * public_keys and alert_history tables on a fresh install, checks both against the expected column
 * definitions, and starts change tracking when a connection opens. A version 1 database is
 * upgraded by the single 1-to-2 migration and must then pass the same check. Creation, dropping,
 * validation, invalidation tracking and clearing all name the two tables separately, so a schema
 * change has to be repeated in each place. DAO instances are built on first use and reused for the
 * life of the database object.
 */
package com.rentevel.dubster.nightblast

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "OVERRIDE_DEPRECATION"])
public class NightblastDatabase_Impl : NightblastDatabase() {
    /**
     * Built once on the first keyDao() call, with this database passed to the DAO.
     */
    private val _keyDao: Lazy<KeyDao> = lazy { KeyDao_Impl(this) }

    private val _alertHistoryDao: Lazy<AlertHistoryDao> = lazy { AlertHistoryDao_Impl(this) }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // The first hash string is the same value written to room_master_table by createAllTables.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "7d6f32a92b04926587e6ae1f8f250378", "554b46de2849c67c6de63568f26abc05") {
            public override fun createAllTables(connection: SQLiteConnection) {
                // The verified default of 1 matches the migration's column, so fresh and upgraded
                // databases end up with the same schema.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `public_keys` (`phone_number` TEXT NOT NULL, `public_key` TEXT NOT NULL, `verified` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`phone_number`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `alert_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phone_number` TEXT NOT NULL, `priority` INTEGER NOT NULL, `message` TEXT NOT NULL, `time` INTEGER NOT NULL)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE keeps row 42 as the only stored hash, even if this runs
                // against an existing table.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7d6f32a92b04926587e6ae1f8f250378')")
            }

            // room_master_table is not dropped here, only the two entity tables.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `public_keys`")
                connection.execSQL("DROP TABLE IF EXISTS `alert_history`")
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                // Starts change tracking for the tables registered in createInvalidationTracker.
                this@NightblastDatabase_Impl.internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected shape of each table, reads the real one from the connection, and
            // returns on the first mismatch. alert_history is checked only if public_keys matches.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsKeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // Arguments are name, type, not-null, primary key position and default;
                // phone_number is the only key column, at position 1.
                _columnsKeys.put("phone_number", TableInfo.Column("phone_number", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsKeys.put("public_key", TableInfo.Column("public_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The default "1" must agree with both the CREATE TABLE text and the migration's
                // DEFAULT 1, or a migrated database fails this comparison.
                _columnsKeys.put("verified", TableInfo.Column("verified", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysKeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesKeys: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoKeys: TableInfo = TableInfo("public_keys", _columnsKeys, _foreignKeysKeys, _indicesKeys)
                val _existingKeys: TableInfo = read(connection, "public_keys")
                if (!_infoKeys.equals(_existingKeys)) {
                    // The message prints the expected and found table descriptions so a mismatch
                    // shows which column differs.
                    return RoomOpenDelegate.ValidationResult(false,
                        "public_keys(com.rentevel.dubster.nightblast.Key).\n Expected:\n" + _infoKeys + "\n Found:\n" + _existingKeys)
                }
                val _columnsAlertHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsAlertHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAlertHistory.put("phone_number", TableInfo.Column("phone_number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAlertHistory.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAlertHistory.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAlertHistory.put("time", TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysAlertHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesAlertHistory: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoAlertHistory: TableInfo = TableInfo("alert_history", _columnsAlertHistory, _foreignKeysAlertHistory, _indicesAlertHistory)
                val _existingAlertHistory: TableInfo = read(connection, "alert_history")
                if (!_infoAlertHistory.equals(_existingAlertHistory)) {
                    return RoomOpenDelegate.ValidationResult(false,
                        "alert_history(com.rentevel.dubster.nightblast.AlertHistory).\n Expected:\n" + _infoAlertHistory + "\n Found:\n" + _existingAlertHistory)
                }
                // Both tables matched, so no error message is passed.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
        // Only tables listed here produce change notifications; there are no shadow tables or
        // views.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "public_keys", "alert_history")
    }

    public override fun clearAllTables() {
        // Empties both tables by name; any table added to the schema must be listed here as well.
        super.performClear(false, "public_keys", "alert_history")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(KeyDao::class, KeyDao_Impl.getRequiredConverters())
        // Each DAO reports its own converter classes, read from its generated implementation.
        _typeConvertersMap.put(AlertHistoryDao::class, AlertHistoryDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        // Empty because the 1-to-2 migration needs no spec class.
        return _autoMigrationSpecsSet
    }

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        // The spec map is not read, since the only migration needs no spec.
        _autoMigrations.add(NightblastDatabase_AutoMigration_1_2_Impl())
        return _autoMigrations
    }

    /**
     * Returns the same lazily built DAO on every call.
     */
    public override fun keyDao(): KeyDao = _keyDao.value

    public override fun alertHistoryDao(): AlertHistoryDao = _alertHistoryDao.value
}

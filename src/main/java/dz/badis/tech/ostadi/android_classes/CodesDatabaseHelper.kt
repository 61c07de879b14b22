/*
 * Keeps one purchase-code record in a local SQLite table. The table is created both when the
 * database file is first made and on every construction of the helper. Callers use insert, which
 * stamps today's date into the shared currentDate field. It then adds a row when the table is
 * empty, or updates the row whose BayerID matches. getAllData hands back a cursor over the whole
 * table.
 */
package dz.badis.tech.ostadi.android_classes

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.text.SimpleDateFormat
import java.util.Date

class CodesDatabaseHelper(@SuppressLint("StaticFieldLeak") val context: Context?)
    : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    /**
     * Runs CREATE TABLE IF NOT EXISTS on each construction, so the table exists even when the
     * database file already existed, since onCreate only fires when the file is first created.
     */
    init {
        createTable(this.writableDatabase)
    }

    override fun onCreate(db: SQLiteDatabase?) {
        createTable(db)
    }

    private fun createTable(db: SQLiteDatabase?){
        db!!.execSQL("CREATE TABLE IF NOT EXISTS " +
                "$TABLE_NAME ($BAYER_ID LONG  PRIMARY KEY," +
                "$SELLER_ID LONG NOT NULL, $TYPE INTEGER NOT NULL, $DATE DATE NOT NULL, $ACTIVATE_CODE LONG NOT NULL) ")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db!!.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }

    /**
     * Returns true when the chosen write reports success. The emptiness check only asks whether
     * any row exists, not which BayerID that row holds.
     */
    fun insert(bayerID: Long, sellerID: Long, type: Int, activateCode: Long): Boolean{
        // Get today date
        currentDate = sdf.format(Date())
        // Check if there is any data or not
        val db = this.writableDatabase
        val check = db.rawQuery("SELECT * FROM $TABLE_NAME ", null)
        // currentDate must be set before this branch, because insertData and updateData both read
        // it instead of taking a date argument.
        return if (!check.moveToFirst()) {
            insertData(bayerID, sellerID, type, activateCode)
        } else {
            updateData(bayerID, sellerID, type, activateCode)
        }
    }

    private fun insertData(bayerID: Long, sellerID: Long, type: Int, activateCode: Long): Boolean {
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(BAYER_ID, bayerID)
        contentValues.put(SELLER_ID, sellerID)
        contentValues.put(TYPE, type)
        contentValues.put(DATE, currentDate)
        contentValues.put(ACTIVATE_CODE, activateCode)
        val result = db.insert(TABLE_NAME, null, contentValues)
        // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be inserted.
        return result != (-1).toLong()
    }

    private fun updateData(bayerID: Long, sellerID: Long, type: Int, activateCode: Long):Boolean{
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(SELLER_ID, sellerID)
        contentValues.put(TYPE, type)
        contentValues.put(DATE, currentDate)
        contentValues.put(ACTIVATE_CODE, activateCode)
        // Matches on the primary key BayerID, passed as a bound argument; the BayerID column
        // itself is left unchanged.
        val result = db.update(TABLE_NAME, contentValues , "$BAYER_ID = ?", arrayOf("$bayerID"))
        return result != -1
    }

    /**
     * The caller owns the returned cursor and has to close it.
     */
    fun getAllData(): Cursor {
        val db = this.writableDatabase
        return db.rawQuery("SELECT * FROM $TABLE_NAME ", null)
    }

    companion object{
        const val DATABASE_NAME = "Ostadhi.db"
        const val TABLE_NAME = "MyCode"
        const val BAYER_ID = "BayerID"
        const val SELLER_ID = "SellerID"
        const val TYPE = "BayType"
        const val DATE = "Date"
        /**
         * Shared by every helper instance; holds the date last set by insert, formatted as
         * dd-MM-yyyy.
         */
        var currentDate: String = ""
        const val ACTIVATE_CODE ="ActivateCode"
        @SuppressLint("SimpleDateFormat")
        val sdf = SimpleDateFormat("dd-MM-yyyy")
    }
}

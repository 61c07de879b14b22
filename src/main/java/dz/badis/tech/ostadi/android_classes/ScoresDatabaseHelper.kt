/*
 * Keeps per-day quiz results in a local SQLite table and syncs them with a Firebase Realtime
 * Database tree. Rows are matched by date, lesson and level, and insert merges a repeated result
 * into the existing row by adding its attempts and correct answers. A Loaded flag tracks sync
 * state. New or merged rows start unloaded, uploadToServer writes them under
 * reports/year/user/month/day/lesson/level and marks them loaded, and the download listeners
 * insert remote rows and then mark the whole table loaded. Dates are stored as dd-MM-yyyy strings
 * and split on "-" wherever a year, month or day is needed.
 */
package dz.badis.tech.ostadi.android_classes

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.SimpleDateFormat
import java.util.Date

@Suppress("FunctionName")
class ScoresDatabaseHelper(val context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    // Database Variable

    companion object {

        /**
         * Indexes into the list produced by splitting a dd-MM-yyyy string on "-", so the year is
         * the third piece and the day the first.
         */
        const val YEAR = 2
        const val MONTH = 1
        const val DAY = 0

        const val DATABASE_NAME = "Ostadhi.db"

        const val TABLE_NAME = "ScoresTable"
        const val TRY = "Attempts"
        const val LEVEL = "Level"
        const val DATE = "Date"
        const val CORRECT = "Correct"
        const val ID = "ID"
        const val LESSON = "lessonID"
        const val LOADED = "Loaded"


        /**
         * Shared formatter for stored dates; its day-month-year order is what the YEAR, MONTH and
         * DAY indexes assume.
         */
        @SuppressLint("SimpleDateFormat")
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        @Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
        var currentDate: String = sdf.format(Date())!!


    }

    // Create Table

    init {
        // Both create() and onCreate use IF NOT EXISTS, so running the statement on every
        // construction is harmless and also rebuilds the table after onUpgrade drops it.
        this.create()
    }

    private fun deleteOldTable(db: SQLiteDatabase) {
        try {
            val mCur = db.rawQuery("SELECT Scores FROM ScoresTable LIMIT 1", null)
            mCur.moveToFirst()
            if (mCur.getColumnIndex("Scores") != -1) {
                db.execSQL("DROP TABLE ScoresTable")
            }
        } catch (er: Exception) {
            print(er.toString())
        }
    }

    private fun create() {
        val db = writableDatabase
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_NAME (ID INTEGER PRIMARY KEY AUTOINCREMENT, $LESSON INTEGER NOT NULL, $LEVEL INTEGER NOT NULL, $DATE DATE NOT NULL, $TRY INTEGER NOT NULL, $CORRECT INTEGER NOT NULL , $LOADED BOOLEAN NOT NULL )")
    }

    // SQLiteOpenHelper Function

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_NAME (ID INTEGER PRIMARY KEY AUTOINCREMENT, $LESSON INTEGER NOT NULL, $LEVEL INTEGER NOT NULL, $DATE DATE NOT NULL, $TRY INTEGER NOT NULL, $CORRECT INTEGER NOT NULL, $LOADED BOOLEAN NOT NULL)")
    }

    /**
     * The version passed to the superclass is fixed at 1, and this only drops the table;
     * recreation happens in init on the next construction.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }
    // Crud Function

    @SuppressLint("Recycle")
    fun insert(lesson: Int, level: Int, attempts: Int, correct: Int, date: String = currentDate): Boolean {
        // The date is bound as a parameter while lesson and level are interpolated as integers. A
        // match adds the new result onto the stored row: 3 attempts and 2 correct plus a call with
        // 4 and 1 becomes 7 and 3, and updateData resets Loaded to false so the merged total is
        // uploaded again.
        var result: Boolean
        val db = writableDatabase
        val c = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $DATE = ? AND $LESSON = $lesson AND $LEVEL = $level", arrayOf(date))
        if (!c.moveToFirst()) {
            result = insertData(lesson, level, attempts, correct, date)
        } else {
            val newTry = attempts + c.getInt(c.getColumnIndex(TRY))
            val newCorrect = correct + c.getInt(c.getColumnIndex(CORRECT))
            result = updateData(c.getInt(c.getColumnIndex(ID)), lesson, level, newTry, newCorrect, date)
        }
        c.close()
        db.close()
        return result
    }

    /**
     * Returns distinct pieces of the stored dates that match a LIKE pattern. Part 0 gives years, 1
     * gives months, 2 gives days, and any other value gives whole dates, in first-seen order.
     */
    fun getAllDateForStudent(dateLike: String, part: Int = 0): ArrayList<String> {
        val db = writableDatabase
        val cursor = db.rawQuery("select $DATE from $TABLE_NAME where $DATE like ? ", arrayOf(dateLike))
        val allDate = arrayListOf<String>()
        if (cursor.moveToFirst()) {
            do {
                println("cursorData = ${cursor.getString(0)}")
                val date =
                    when (part){
                    0 -> cursor.getString(0).split("-")[2]
                    1 -> cursor.getString(0).split("-")[1]
                    2 -> cursor.getString(0).split("-")[0]
                    else -> cursor.getString(0)
                }
                if (date !in allDate) allDate.add(date)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return allDate
    }

    private fun insertData(lesson: Int, level: Int, attempts: Int, correct: Int, date: String = currentDate): Boolean {
        val db: SQLiteDatabase = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(LESSON, lesson)
        contentValues.put(LEVEL, level)
        contentValues.put(DATE, date)
        contentValues.put(TRY, attempts)
        contentValues.put(CORRECT, correct)
        contentValues.put(LOADED, false)

        val result: Long = db.insert(TABLE_NAME, null, contentValues)
        db.close()
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return result != -1L
    }

    private fun updateData(id: Int, lesson: Int, level: Int, attempts: Int, correct: Int, date: String = currentDate): Boolean {
        val db: SQLiteDatabase = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(LESSON, lesson)
        contentValues.put(LEVEL, level)
        contentValues.put(DATE, date)
        contentValues.put(TRY, attempts)
        contentValues.put(CORRECT, correct)
        contentValues.put(LOADED, false)

        val result: Int = db.update(TABLE_NAME, contentValues, "$ID = ?", arrayOf(id.toString()))
        db.close()
        // SQLiteDatabase.update returns the number of affected rows.
        return result != -1
    }


    /**
     * The cursor is returned open, so the caller must close it; getDatabaseSize does this through
     * use.
     */
    fun getAllData(): Cursor {
        val db: SQLiteDatabase = this.writableDatabase
        return db.rawQuery("SELECT * FROM $TABLE_NAME ", null)
    }

    fun getDatabaseSize(): Int {
        return getAllData().use { it.count }
    }

    fun getAllDataForDate(date: String): Cursor {
        val db: SQLiteDatabase = this.writableDatabase
        return db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $DATE = ?", arrayOf(date))
    }

    @SuppressLint("Recycle")
    fun getScores(): Int {
        val db: SQLiteDatabase = this.writableDatabase
        // Weights correct answers by level. A level-2 row with 3 correct and a level-1 row with 5
        // correct give 2*3 + 1*5 = 11.
        val cursor = db.rawQuery("SELECT SUM($LEVEL*$CORRECT) FROM $TABLE_NAME ", null)
        cursor.moveToFirst()
        val scores = cursor.getInt(0)
        cursor.close()
        db.close()
        return scores
    }

    /**
     * Marks one row by id in the named table, or every row when all is true. Because Date is NOT
     * NULL, LIKE '%' matches every row, and the all branch reports 0, so it returns true without
     * checking a row count.
     */
    fun setAsLoaded(tableName: String, id: Int, all: Boolean = false): Boolean {
        val db: SQLiteDatabase = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(LOADED, true)
        val result: Int = if (all){
            db.execSQL("update $TABLE_NAME set $LOADED = 1 where $DATE like '%'")
            0
        }else
            db.update(tableName, contentValues, "$ID = ?", arrayOf(id.toString()))

        db.close()
        return result != -1

    }

    @SuppressLint("Recycle")
    fun uploadToServer(userId: String): Boolean {
        val db = this.writableDatabase
        // Yields one date per unloaded row, so a date with several unloaded rows is visited more
        // than once. Returns false when nothing is unloaded.
        val cursorDate = db.rawQuery("SELECT $DATE FROM $TABLE_NAME WHERE NOT $LOADED", null)
        if (!cursorDate.moveToNext()) {
            cursorDate.close()
            db.close()
            return false
        }
        do {
            val date = cursorDate.getString(cursorDate.getColumnIndex(DATE))
            val dateSplit = date.split("-")

            // Fetches every row for that date, whether or not it is already loaded. Once one date
            // has rows, they are all sent and the method returns true after that date.
            val cursorData = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $DATE = ? ", arrayOf(date))
            if (cursorData.moveToFirst()) {
                Toast.makeText(context, "upload", Toast.LENGTH_LONG).show()
                database = FirebaseDatabase.getInstance().reference
                do {
                    val score = HashMap<String, Int>()
                    score[TRY] = cursorData.getInt(cursorData.getColumnIndex(TRY))
                    score[CORRECT] = cursorData.getInt(cursorData.getColumnIndex(CORRECT))

                    // Writes to reports/year/user/month/day/lesson/level. setValue replaces the
                    // node, and since local rows hold merged totals, the remote node ends up
                    // holding the latest total.
                    database.child("reports").child(dateSplit[YEAR]).child(userId)
                        .child(dateSplit[MONTH]).child(dateSplit[DAY]).child(cursorData.getInt(cursorData.getColumnIndex(LESSON)).toString())
                        .child(cursorData.getInt(cursorData.getColumnIndex(LEVEL)).toString()).setValue(score)

                    // setAsLoaded closes the database this method opened.
                    setAsLoaded(TABLE_NAME, cursorData.getInt(cursorData.getColumnIndex(ID)))
                    Toast.makeText(context, "uploaded data $score", Toast.LENGTH_LONG).show()

                } while (cursorData.moveToNext())
                cursorData.close()
                cursorDate.close()
                return true
            }
        } while (cursorDate.moveToNext())

        cursorDate.close()
        db.close()
        return true

    }

    private fun getMaxDate(): String{
        val db = writableDatabase
        val cursor = db.rawQuery("select max(Date) from ScoresTable",null)
        cursor.moveToFirst()
        if (!cursor.isNull(0)){
            return cursor.getString(cursor.getColumnIndex("max(Date)")).also { cursor.close() }
        }
        cursor.close()
        // An empty table downloads everything from this first date on.
        return "01-01-2020"
    }

    /**
     * Only acts when the local table is empty, so getMaxDate always returns its fallback start
     * date here. If the current year is later, the method recurses with the year reduced by one
     * until it reaches the start year, subscribing to each later year's whole node on the way
     * back. Otherwise it falls through to the month or day comparison.
     */
    fun downloadLessonScore(currentDate: String = sdf.format(Date()) , studentId: String){

        if (getDatabaseSize() < 1){
            val currentDateSplit = currentDate.split("-")
            val maxDate = getMaxDate().split("-")
            database = FirebaseDatabase.getInstance().reference
            if (currentDateSplit[YEAR].toInt() > maxDate[YEAR].toInt()){
                // The rebuilt date keeps the day and month and only lowers the year, so the
                // recursion ends once the years are equal.
                downloadLessonScore(currentDateSplit[0]+"-"+currentDateSplit[1]+"-"+(currentDateSplit[YEAR].toInt()-1), studentId)
                database.child("reports").child(currentDateSplit[YEAR]).child(studentId).addListenerForSingleValueEvent(yearEventListener)
            } else if (currentDateSplit[MONTH].toInt() > maxDate[MONTH].toInt()){
                for (month in maxDate[MONTH].toInt()..12)
                    // Pads the month to two digits to match the keys written from dd-MM-yyyy
                    // dates.
                    database.child("reports").child(currentDateSplit[YEAR]).child(studentId).child(if (month < 10) "0$month" else "$month").addListenerForSingleValueEvent(monthEventListener)

            } else if (currentDateSplit[DAY].toInt() > maxDate[DAY].toInt()){
                for (day in maxDate[MONTH].toInt()..31)
                    database.child("reports").child(currentDateSplit[YEAR]).child(studentId).child(currentDateSplit[MONTH]).child(if (day < 10) "0$day" else "$day").addListenerForSingleValueEvent(dayEventListener)
            }
        }
    }

    /**
     * Assigned in uploadToServer and downloadLessonScore before each use.
     */
    private lateinit var database: DatabaseReference
    /**
     * Handles one day node whose children are lessons and then levels. The year sits three parents
     * up because the user and month keys lie between it and the day.
     */
    private val dayEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {

            val year = dataSnapshot.ref.parent!!.parent!!.parent!!.key
            val month = dataSnapshot.ref.parent!!.key
            val day = dataSnapshot.key

            for (i in dataSnapshot.children){
                val lessonId = i.key
                for (j in i.children){
                    // Goes through insert, so a downloaded result whose date, lesson and level
                    // already exist locally is added to that row.
                    insert(lessonId!!.toInt(), j.key!!.toInt(), j.child("Attempts").getValue(Int::class.java)!!, j.child("Correct").getValue(Int::class.java)!!, "$day-$month-$year")
                }
            }
            // The id is ignored when all is true. Every row, including the ones just inserted as
            // unloaded, is marked loaded so downloaded data is not uploaded back.
            setAsLoaded(TABLE_NAME, 1, true)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            println("loadPost:onCancelled ${databaseError.toException()}")
        }
    }

    /**
     * Handles one month node whose children are days, then lessons, then levels, inserting each
     * level entry under the rebuilt dd-MM-yyyy date.
     */
    private val monthEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {

            val year = dataSnapshot.ref.parent!!.parent!!.key
            val month = dataSnapshot.key

            for (i in dataSnapshot.children){
                val day = i.key
                for (j in i.children){
                    val lessonId = j.key
                    for (k in j.children){
                        insert(lessonId!!.toInt(), k.key!!.toInt(), k.child("Attempts").getValue(Int::class.java)!!, k.child("Correct").getValue(Int::class.java)!!, "$day-$month-$year")
                    }
                }
            }
            setAsLoaded(TABLE_NAME, 1, true)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            println("loadPost:onCancelled ${databaseError.toException()}")
        }
    }

    /**
     * Handles a whole year node nested as month, day, lesson and level. The year key is one parent
     * up, above the student key.
     */
    private val yearEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {

            val year = dataSnapshot.ref.parent!!.key

            for (i in dataSnapshot.children){
                val month = i.key
                for (j in i.children){
                    val day = j.key
                    for (k in j.children){
                        val lessonId = k.key
                        for (l in k.children){
                            insert(lessonId!!.toInt(), l.key!!.toInt(), l.child("Attempts").getValue(Int::class.java)!!, l.child("Correct").getValue(Int::class.java)!!, "$day-$month-$year")
                        }
                    }
                }
            }
            setAsLoaded(TABLE_NAME, 1, true)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            println("loadPost:onCancelled ${databaseError.toException()}")
        }
    }



}

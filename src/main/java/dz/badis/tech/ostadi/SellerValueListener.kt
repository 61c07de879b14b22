/*
 * When the snapshot arrives, reads a String id from it and writes "month" or "year" as the type
 * under Sellers/<that id>/<date parts in reverse order>/<id>. The date comes from
 * ScoresDatabaseHelper.sdf split on '-', and the shared currentDate is updated along the way. A
 * cancelled read writes nothing.
 */
package dz.badis.tech.ostadi

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import dz.badis.tech.ostadi.android_classes.ScoresDatabaseHelper
import java.util.Date

class SellerValueListener(private val id: Long, private val qrContent: List<String>) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val PayerId = dataSnapshot.getValue<String>(String::class.java)
        val fd: FirebaseDatabase = FirebaseDatabase.getInstance()
        val dr1 = fd.getReference("Sellers/$PayerId")
        // Side effect: the shared currentDate is refreshed for other users of
        // ScoresDatabaseHelper.
        ScoresDatabaseHelper.currentDate =
            ScoresDatabaseHelper.sdf.format(Date())
        // The path needs at least three '-'-separated parts in the formatted date.
        val dt = ScoresDatabaseHelper.currentDate.split('-')
        // The thousands digit of qrContent[1] decides the type: "2100" gives 2, which is even, so
        // "month"; "3500" gives 3, so "year".
        val ty: String = if (qrContent[1].toInt() / 1000 % 2 == 0) "month" else "year"
        dr1.child(dt[2]).child(dt[1]).child(dt[0]).child(id.toString()).child("type").setValue(ty)
    }

    override fun onCancelled(databaseError: DatabaseError) {

    }
}

/*
 * Shows a dialog where the user enters a name and a class, stored in Firebase under users/ and
 * keyed by the device's ANDROID_ID. On create it lays out the form and subscribes to that user's
 * remote node, which fills the fields and mirrors them into local Paper storage. It also wires the
 * save button to saveData. Saving writes the pair locally as one class;name string and remotely as
 * a map, then hides the dialog.
 */
package dz.badis.tech.ostadi.android_classes

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import dz.badis.tech.ostadi.R

import io.paperdb.Paper

@SuppressLint("InflateParams")
class EditNameDialog(private var activity: Activity) : Dialog(activity) {
    private var database: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * ANDROID_ID identifies the device, so each device reads and writes its own users entry.
     */
    private var userId: String = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
    val view: View by lazy { LayoutInflater.from(activity).inflate(R.layout.edit_name, null) }

    fun saveData(){
        val user: HashMap<String, String> = HashMap()
        user["Name"] = findViewById<EditText>(R.id.nameEditText).text.toString()
        user["Class"] = findViewById<EditText>(R.id.classEditText).text.toString()
        Paper.init(context)
        // Class comes first, so class 3A and name B give the string 3A;B, the same layout
        // onDataChange writes.
        Paper.book().write("user", user["Class"] + ";" + user["Name"])
        database.child("users").child(userId).setValue(user)
        // hide keeps the dialog instance, so it can be shown again without being rebuilt.
        hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.edit_name)
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("MissingSuperCall")
    override fun create() {
        setContentView(R.layout.edit_name)
        // super.create is only reached on Lollipop and later; the listener and button wiring below
        // run on every version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            super.create()
        // The listener stays registered, so every remote change that holds a name and a class
        // rewrites the local copy and replaces the text of the fields.
        database.child("users").child(userId).addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val name = dataSnapshot.child("Name").getValue(String::class.java)
                val clas = dataSnapshot.child("Class").getValue(String::class.java)
                // Both values must be present; a node missing either one leaves the fields and the
                // local copy as they were.
                if(name != null && clas != null) {
                    Paper.book().write("user", clas + ";" + name)
                    findViewById<EditText>(R.id.nameEditText).setText(name)
                    findViewById<EditText>(R.id.classEditText).setText(clas)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        findViewById<Button>(R.id.saveName).setOnClickListener { saveData() }
    }
}
